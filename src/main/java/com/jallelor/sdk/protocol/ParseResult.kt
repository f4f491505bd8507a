/*
 * Parses the reply text in one call and folds JSON and argument errors into Failure, so a caller
 * branches on the result instead of catching those exceptions.
 */
package com.jallelor.sdk.protocol

import android.content.Context
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.ServerException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import org.json.JSONException
import org.json.JSONObject

/** The client-start reply read as a [Claim], or the error it stands for. */
sealed class ParseResult {
    class Success(val claim: Claim) : ParseResult()
    class Failure(val error: JalleLorException) : ParseResult()

    companion object {
        fun parse(context: Context, data: String): ParseResult = try {
            val json = JSONObject(data)
            // An "error" key wins: its text becomes a ServerException even when other fields are
            // present.
            if (json.has("error")) Failure(ServerException(context, json.getString("error")))
            else Success(Claim(json))
        } catch (e: JSONException) {
            // Malformed text ends here as an unexpected error, with the JSONException as its
            // cause.
            Failure(UnexpectedErrorException(context, e))
        } catch (e: IllegalArgumentException) {
            Failure(UnexpectedErrorException(context, e))
        }
    }
}
