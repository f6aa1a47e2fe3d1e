/*
 * Concrete subclass that pins ResultCallback's type argument to a list of greeting card templates.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.GreetingCardTemplate

class GreetingCardTemplateListType : ResultCallback<List<GreetingCardTemplate>>()
