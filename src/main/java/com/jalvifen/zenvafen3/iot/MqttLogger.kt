/*
 * Adapts Paho MQTT's Logger interface to Android logging through LogUtil, under a single tag.
 * Every level method in its three overloads forwards to log or trace, which map the Paho level to
 * an Android priority and call logInternal. logInternal discards everything unless the
 * companion-wide debugEnabled flag is on. It treats all-digit messages as keys into the catalog
 * given to initialise and formats them with their inserts. It then prefixes the resource name and
 * the shortened class and method, and writes the line at the mapped priority.
 */
package com.jalvifen.zenvafen3.iot

import android.util.Log
import com.jalvifen.zenvafen3.utils.LogUtil
import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle
import org.eclipse.paho.client.mqttv3.logging.Logger

class MqttLogger : Logger {

    /**
     * Read only by formatMessage; initialise points it at the same bundle as messageCatalog.
     */
    private var logMessageCatalog: ResourceBundle? = null
    /**
     * Catalog that log and trace pass to logInternal for resolving numeric message keys; null
     * until initialise runs.
     */
    private var messageCatalog: ResourceBundle? = null
    /**
     * Printed at the start of every line, so it shows as "null:" before initialise or
     * setResourceName sets it.
     */
    private var resourceName: String? = null
    /**
     * Holds the catalog's entry "0", set in initialise.
     */
    private var sourceId: String? = null

    /**
     * A missing key falls back to the key itself, so an unknown id is logged as the bare number.
     */
    private fun lookupMessage(bundle: ResourceBundle, key: String): String {
        return try {
            bundle.getString(key)
        } catch (_: MissingResourceException) {
            key
        }
    }

    private fun logInternal(
        level: Int,
        sourceClass: String?,
        sourceMethod: String?,
        sourceResourceName: String?,
        bundle: ResourceBundle?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        // Off by default, so nothing is written until setDebugEnabled(true) is called on the
        // companion.
        if (!debugEnabled) return

        var resolvedMessage = message
        // Only messages made of digits alone are looked up; for example "204" is resolved through
        // the catalog, while free text passes through unchanged.
        if (!message.isNullOrEmpty()
            && !message.contains("=====")
            && message.matches(Regex("[0-9]+"))
        ) {
            try {
                // With no catalog the non-null assertion throws, the catch below absorbs it, and
                // the raw number is logged.
                val pattern = lookupMessage(bundle!!, message)
                // MessageFormat fills {0}, {1} and so on from the inserts; for example the pattern
                // "Client {0}" with inserts ["c1"] becomes "Client c1". Without inserts an empty
                // array is still passed, so quote and brace rules of MessageFormat apply to every
                // pattern.
                resolvedMessage = if (inserts != null) {
                    MessageFormat.format(pattern, *inserts)
                } else {
                    MessageFormat.format(pattern, *arrayOf<Any>())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Builds "<resourceName>:[<class>:<method>]  <message>", with the Paho package prefix
        // removed from the class; "org.eclipse.paho.client.mqttv3.internal.ClientComms" and
        // "connect" become "[internal.ClientComms:connect]". A null class or method prints as
        // "null".
        val logMessage = StringBuilder()
            .append("$resourceName:")
            .append("[${sourceClass?.removePrefix("org.eclipse.paho.client.mqttv3.")}:$sourceMethod]")
            .append("  $resolvedMessage")
            .toString()

        // Level 0, produced for unknown Paho levels, matches no branch, so such messages are
        // dropped silently.
        when (level) {
            Log.ERROR -> LogUtil.errorWithThrowable(LOG_TAG, logMessage, thrown)
            Log.WARN -> LogUtil.warnWithThrowable(LOG_TAG, logMessage, thrown)
            Log.INFO -> LogUtil.infoWithThrowable(LOG_TAG, logMessage, thrown)
            Log.DEBUG -> LogUtil.debugWithThrowable(LOG_TAG, logMessage, thrown)
            Log.VERBOSE -> LogUtil.verbose(LOG_TAG, logMessage, thrown)
        }
    }

    /**
     * CONFIG maps to DEBUG, and the three FINE levels collapse into VERBOSE, so they cannot be
     * told apart in the Android log.
     */
    private fun toAndroidLevel(level: Int): Int {
        return when (level) {
            Logger.SEVERE -> Log.ERROR
            Logger.WARNING -> Log.WARN
            Logger.INFO -> Log.INFO
            Logger.CONFIG -> Log.DEBUG
            Logger.FINE,
            Logger.FINER,
            Logger.FINEST -> Log.VERBOSE
            // unknown levels map to no Android level and are not logged
            else -> 0
        }
    }

    /**
     * SEVERE, WARNING, INFO and CONFIG go through log, while the FINE family goes through trace;
     * both reach logInternal with the same arguments, so the route does not change the output.
     */
    override fun config(sourceClass: String?, sourceMethod: String?, message: String?) {
        log(Logger.CONFIG, sourceClass, sourceMethod, message, null, null)
    }

    override fun fine(sourceClass: String?, sourceMethod: String?, message: String?) {
        trace(Logger.FINE, sourceClass, sourceMethod, message, null, null)
    }

    override fun finer(sourceClass: String?, sourceMethod: String?, message: String?) {
        trace(Logger.FINER, sourceClass, sourceMethod, message, null, null)
    }

    override fun finest(sourceClass: String?, sourceMethod: String?, message: String?) {
        trace(Logger.FINEST, sourceClass, sourceMethod, message, null, null)
    }

    /**
     * Returns the catalog text for the key without applying the inserts, unlike logInternal; a key
     * missing from the catalog yields the message itself. It needs initialise to have supplied a
     * catalog first.
     */
    override fun formatMessage(message: String?, inserts: Array<Any?>?): String? {
        return try {
            logMessageCatalog!!.getString(message)
        } catch (_: MissingResourceException) {
            message!!
        }
    }

    override fun info(sourceClass: String?, sourceMethod: String?, message: String?) {
        log(Logger.INFO, sourceClass, sourceMethod, message, null, null)
    }

    override fun initialise(
        messageCatalog: ResourceBundle?,
        loggerID: String?,
        resourceName: String?
    ) {
        this.messageCatalog = this.logMessageCatalog
        // After these assignments both catalog fields refer to the bundle passed in, or both are
        // null.
        this.resourceName = resourceName
        this.messageCatalog = messageCatalog
        this.logMessageCatalog = messageCatalog
        // ResourceBundle.getString throws MissingResourceException when the key is absent, so a
        // catalog passed here must contain the entry "0".
        this.sourceId = messageCatalog?.getString("0")
    }

    /**
     * Reports every level as loggable, so Paho always builds its messages; filtering happens only
     * through debugEnabled in logInternal.
     */
    override fun isLoggable(level: Int): Boolean {
        return true
    }

    override fun log(
        level: Int,
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        logInternal(toAndroidLevel(level), sourceClass, sourceMethod, this.sourceId, this.messageCatalog, message, inserts, thrown)
    }

    /**
     * Replaces the prefix that initialise set; it takes effect from the next line logged.
     */
    override fun setResourceName(logContext: String?) {
        resourceName = logContext
    }

    override fun severe(sourceClass: String?, sourceMethod: String?, message: String?) {
        log(Logger.SEVERE, sourceClass, sourceMethod, message, null, null)
    }

    override fun trace(
        traceType: Int,
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        logInternal(toAndroidLevel(traceType), sourceClass, sourceMethod, sourceId, messageCatalog, message, inserts, thrown)
    }

    override fun warning(sourceClass: String?, sourceMethod: String?, message: String?) {
        log(Logger.WARNING, sourceClass, sourceMethod, message, null, null)
    }

    /**
     * The overloads with inserts forward them so numeric keys can be formatted; the overloads that
     * also take a Throwable pass it on to LogUtil with the line.
     */
    override fun config(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?
    ) {
        log(Logger.CONFIG, sourceClass, sourceMethod, message, inserts, null)
    }

    override fun fine(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?
    ) {
        trace(Logger.FINE, sourceClass, sourceMethod, message, inserts, null)
    }

    override fun finer(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?
    ) {
        trace(Logger.FINER, sourceClass, sourceMethod, message, inserts, null)
    }

    override fun finest(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?
    ) {
        trace(Logger.FINEST, sourceClass, sourceMethod, message, inserts, null)
    }

    override fun info(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?
    ) {
        log(Logger.INFO, sourceClass, sourceMethod, message, inserts, null)
    }

    override fun severe(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?
    ) {
        log(Logger.SEVERE, sourceClass, sourceMethod, message, inserts, null)
    }

    override fun warning(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?
    ) {
        log(Logger.WARNING, sourceClass, sourceMethod, message, inserts, null)
    }

    /**
     * Same routing as the shorter overloads, now carrying the throwable through log or trace into
     * logInternal.
     */
    override fun config(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        log(Logger.CONFIG, sourceClass, sourceMethod, message, inserts, thrown)
    }

    override fun fine(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        trace(Logger.FINE, sourceClass, sourceMethod, message, inserts, thrown)
    }

    override fun finer(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        trace(Logger.FINER, sourceClass, sourceMethod, message, inserts, thrown)
    }

    override fun finest(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        trace(Logger.FINEST, sourceClass, sourceMethod, message, inserts, thrown)
    }

    override fun info(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        log(Logger.INFO, sourceClass, sourceMethod, message, inserts, thrown)
    }

    override fun severe(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        log(Logger.SEVERE, sourceClass, sourceMethod, message, inserts, thrown)
    }

    override fun warning(
        sourceClass: String?,
        sourceMethod: String?,
        message: String?,
        inserts: Array<Any?>?,
        thrown: Throwable?
    ) {
        log(Logger.WARNING, sourceClass, sourceMethod, message, inserts, thrown)
    }

    /**
     * State here is shared by every MqttLogger instance, so setDebugEnabled switches output on or
     * off for all of them at once.
     */
    companion object {
        private const val LOG_TAG = "TimSdk-Mqtt"

        private var debugEnabled: Boolean = false

        fun setDebugEnabled(enabled: Boolean) {
            debugEnabled = enabled
        }
    }

    /**
     * Lines are written as they arrive and nothing is buffered, so there is nothing to dump.
     */
    override fun dumpTrace() {
    }
}
