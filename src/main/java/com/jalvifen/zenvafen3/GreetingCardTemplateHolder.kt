/*
 * Declares a callback type for requests that return a list of greeting card templates.
 */
package com.jalvifen.zenvafen3

import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.entity.GreetingCardTemplate

class GreetingCardTemplateHolder : RequestCallback<List<GreetingCardTemplate>>()
