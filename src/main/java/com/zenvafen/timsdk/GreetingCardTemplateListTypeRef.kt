/*
 * Concrete subclass that fixes ResultCallback's type argument to a greeting card template list.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.GreetingCardTemplate

class GreetingCardTemplateListTypeRef : ResultCallback<List<GreetingCardTemplate>>()
