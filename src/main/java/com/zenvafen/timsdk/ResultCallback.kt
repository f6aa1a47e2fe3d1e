/*
 * Receives the outcome of one MQTT request and turns it into a typed result for the subclass. The
 * result type R is read by reflection from the subclass's generic superclass. handleResult parses
 * the server reply into Response of R, and onSendStateChanged reacts to send-state codes. Both
 * route through onResult, which runs the registered handlers in order and then posts
 * onResultOnUiThread to the main handler. isConresumed makes sure a result is delivered only once.
 */
package com.zenvafen.timsdk

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import androidx.annotation.Keep
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class ResultCallback<R>() {

    /**
     * Handlers are chained: each receives the value the previous one returned.
     */
    private val resultHandlerList = arrayListOf<ResultHandler<R>>()

    interface ResultHandler<R> {

        fun handle(errorCode: Int, o: R?): R?
    }

    @Keep
    var jsonData: JsonElement? = null

    @Keep
    var msgId = ""

    @Keep
    var cmd = ""


    /**
     * 20 * 1000 gives 20000.
     */
    @Keep
    var timeout = 20 * 1000

    @Keep
    var requestTime: Long = 0


    /**
     * Set to true right before the first result is delivered; later replies and send-state changes
     * see it and do nothing.
     */
    @Keep
    var isConresumed = false

    /**
     * 数据发出后是否立即返回成功，不等待服务器结果
     *
     */
    var isQuickHandlerResultIfMqttDataSent = false

    internal var resultType: Type? = null;

    /**
     * 设为 true 后，不会在主线程调用 onResultOnUiThread
     */
    var disableHandleResultOnUiThread = false;
    open fun getGson(): Gson {
        return PushMessageHandler.gson
    }

    /** The Gson subclasses parse with (getGson). */
    val gson: Gson
        @JvmName("gsonValue") get() = getGson()

    /**
     * Works only when a subclass is created with a concrete type argument, such as an anonymous
     * object of ResultCallback of String. Otherwise resultType stays null, and handleResult then
     * fails at resultType!!, which is caught and reported as -5.
     */
    init {
        val superClass = javaClass.genericSuperclass
        if (superClass is ParameterizedType) {
            resultType = superClass.actualTypeArguments[0]
        }
    }

    open fun addResultHandler(resultHandler: ResultHandler<R>) {
        resultHandlerList.add(resultHandler)

    }

    /**
     * The UI-thread callback receives the original o, not the value returned by the handler chain.
     */
    open fun onResult(errorCode: Int = 0, o: R? = null) {
        TimSdkLog.logger.info(msg = "onResult msgId = ${msgId}  errorCode = $errorCode ${if (errorCode == 10000) "" else o}")

        var result = o
        for (resultHandler in resultHandlerList) {
            result = resultHandler.handle(errorCode, result)
        }

        if (!disableHandleResultOnUiThread) {
            TimSdk.getMainHandler().post {
                try {
                    onResultOnUiThread(errorCode, o)

                } catch (e: Exception) {
                    TimSdkLog.logger.error(msg = "onResultOnUiThread Error", throwable = e)
                }

            }
        }

    }

    /**
     * -3 means the data was sent. It delivers 10000 only when quick completion is requested. -2 is
     * ignored, and any other code is delivered once as an error on the worker executor.
     */
    open fun onSendStateChanged(errorCode: Int) {

        if (errorCode == ResponseCode.Result_Sent) {
            if (isQuickHandlerResultIfMqttDataSent) {
                TimSdkLog.logger.warn(msg = "onSendStateChanged msgId: ${msgId}  isQuickHandlerResultIfMqttDataSent: ${isQuickHandlerResultIfMqttDataSent}")
                TimSdk.getWorkerExecutor().execute {
                    synchronized(this) {
                        if (!isConresumed) {
                            isConresumed = true
                            onResult(ResponseCode.Result_OK, null)
                        }
                    }
                }
            }
        } else if (errorCode != ResponseCode.Result_Sending) {
            TimSdk.getWorkerExecutor().execute {
                synchronized(this) {
                    if (!isConresumed) {
                        isConresumed = true
                        onResult(errorCode, null)
                    }
                }
            }
        }
    }

    /**
     * Runs under the object's lock, so two replies racing on different threads still produce a
     * single onResult.
     */
    open fun handleResult(errorCode: Int = ResponseCode.Result_OK, msg: MqttCustomMessage?) {
        synchronized(this) {
            if (isConresumed) {
                //调用过了
                return
            }
            isConresumed = true


            // Transport errors are reported before the payload is looked at.
            if (errorCode != ResponseCode.Result_OK) {
                onResult(errorCode, null)
                return
            }

            if (msg == null) {
                onResult(ResponseCode.Result_Unknown_Error, null)
                return
            }
            try {
                // Callers typed on MqttCustomMessage get the raw message with no JSON parsing.
                if (resultType == MqttCustomMessage::class.java) {
                    onResult(errorCode, msg as R)
                    return
                }

                val jsonObject = JsonParser.parseString(msg.data).asJsonObject
                // Keeps the raw result_data element so subclasses can read fields that are not
                // mapped to R.
                jsonData = jsonObject.get("result_data")

                var type = resultType!!
                val superClass = resultType
                // Gson needs a concrete collection class, so List of Foo is rebuilt as ArrayList
                // of Foo, Set of Foo as HashSet of Foo, and other abstract collections keep their
                // declared type.
                if (superClass is ParameterizedType) {
                    var rawType = superClass.rawType
                    var rawTypeClass: Class<*>? = null
                    if (rawType is Class<*>) {
                        rawTypeClass = rawType as Class<*>
                    }
                    if (Collection::class.java.isAssignableFrom(rawTypeClass)) {
                        var impl: Class<*>? = rawTypeClass
                        if (impl!!.isInterface || Modifier.isAbstract(impl.modifiers)) {
                            if (MutableList::class.java.isAssignableFrom(impl) || impl == Collection::class.java) {
                                impl = ArrayList::class.java
                            } else if (MutableSet::class.java.isAssignableFrom(impl)) {
                                impl = HashSet::class.java
                            } else {
                                impl = null
                            }
                        }
                        if (impl != null) {
                            type = TypeToken.getParameterized(impl, *superClass.actualTypeArguments).type
                        }
                    }
                }

                // Wraps the target type as Response of type so that the whole reply object is
                // parsed in one pass.
                val resultModule = TypeToken.getParameterized(Response::class.java, type).type
                val response = getGson().fromJson<Response<R>>(jsonObject, resultModule)
                var resultId = response.responseResult?.resultId
                // A reply without a result id falls back to errorCode, which is 10000 here, so it
                // counts as success.
                if (resultId == null) {
                    resultId = errorCode
                }
                if (resultId == ResponseCode.Result_OK) {
                    onResult(ResponseCode.Result_OK, response.resultData)
                } else {
                    onResult(resultId, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onResult(ResponseCode.Result_Unknown_Error, null)
            }
        }
    }



    protected open fun onResultOnUiThread(errorCode: Int = 0, o: R? = null) {

    }
}

typealias RequestCallback<R> = ResultCallback<R>
