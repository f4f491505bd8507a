/*
 * Subclasses supply the address, the request body and the parser; execute ties them together in
 * one blocking HTTP POST and returns the parsed answer. BackendManager runs it on its worker
 * thread.
 */
package com.ixrerex.core.network

import com.ixrerex.core.models.ApiCallDataModel
import ixrerex.core.ApiCallSettings
import ixrerex.core.ErrorCodeException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** One backend call: its address, its request body and how its answer is read. */
abstract class ApiCall<T>(protected val apiCallSettings: ApiCallSettings, protected val apiCallDataModel: ApiCallDataModel<*>) {

    protected val TAG: String = javaClass.simpleName

    abstract fun getUri(): String

    abstract fun getRequest(): String

    abstract fun parseResponse(plainTextAnswer: String): T?

    /** Posts the request with the session's token; an answer other than 2xx throws ErrorCodeException. */
    fun execute(): T? {
        val connection = URL(getUri()).openConnection() as HttpURLConnection
        try {
            if (connection is HttpsURLConnection) {
                // Only HTTPS connections get the settings' socket factory; a plain HTTP address is
                // posted without it.
                connection.sslSocketFactory = apiCallSettings.socketFactory
            }
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer " + apiCallSettings.authorizationModel.token)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", apiCallSettings.userAgent)
            connection.outputStream.use { it.write(getRequest().toByteArray()) }
            val code = connection.responseCode
            // The error stream holds the body of a failed answer; a missing stream gives an empty
            // body.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { String(it.readBytes()) } ?: ""
            if (code !in 200..299) {
                // For example, a 404 throws with its code and body, and parseResponse is not
                // called.
                throw ErrorCodeException(code, body)
            }
            return parseResponse(body)
        } finally {
            // Runs on success and on every throw, so no connection is left open.
            connection.disconnect()
        }
    }
}
