/*
 * Stand-in for the memory-leak fixer library's @Keep (com.lorrerel.java.memoryleakfixer.Keep):
 * marks members that are reached by reflection so that a shrinker keeps them.
 */
package com.lorrerel.java.memoryleakfixer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface Keep {
}
