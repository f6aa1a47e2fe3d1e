package com.zenvafen.timsdk

internal class EmptyResultCallback : RequestCallback<Any>() {

}
