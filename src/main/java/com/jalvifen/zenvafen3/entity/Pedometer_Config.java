/*
 * Holds the daily step goal as a serializable settings object that starts at zero.
 */
package com.jalvifen.zenvafen3.entity;

import java.io.Serializable;

public class Pedometer_Config implements Serializable {
    /**
     * 今日目标步数 (int型)
     */
    public int Task_steps_today = 0;
}
