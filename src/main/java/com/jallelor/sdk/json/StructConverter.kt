/*
 * Converts org.json objects to protobuf Struct trees and back, recursing through nested objects
 * and arrays. It also builds a few small payloads: an AckMessage, a headers object, a crop
 * rectangle array and lux data via LuxDataWriter. jsonToStruct and structToJson mirror each other
 * and share private per-kind helpers, but numbers pass through double in both directions.
 */
package com.jallelor.sdk.json

import android.content.Context
import android.graphics.RectF
import com.google.protobuf.ListValue
import com.google.protobuf.NullValue
import com.google.protobuf.Struct
import com.google.protobuf.Value
import com.jallelor.sdk.headers.HeaderBuilder
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.network.model.proto.AckMessageOuterClass.AckMessage
import com.jallelor.sdk.quality.LuxData
import org.json.JSONArray
import org.json.JSONObject

object StructConverter {

    /**
     * The JSONObject constructor throws JSONException if the string is not a JSON object. Keys
     * whose value has any type not listed below are left out of the Struct.
     */
    fun jsonToStruct(jsonString: String): Struct {
        val structBuilder = Struct.newBuilder()
        val jsonObject = JSONObject(jsonString)

        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Every Number becomes a double, so integers above 2^53 lose precision; for example,
            // 9007199254740993 is stored as 9007199254740992.
            when (val value = jsonObject[key]) {
                is Number -> structBuilder.putFields(key, numberToValue(value))
                is Boolean -> structBuilder.putFields(key, booleanToValue(value))
                is String -> structBuilder.putFields(key, stringToValue(value))
                is JSONObject -> structBuilder.putFields(key, jsonObjectToValue(value))
                is JSONArray -> structBuilder.putFields(key, jsonArrayToValue(value))
                // org.json represents JSON null with the JSONObject.NULL sentinel, which this
                // branch matches by equality.
                JSONObject.NULL -> structBuilder.putFields(key, nullToValue())
                else -> { /* Skip unknown types */ }
            }
        }
        return structBuilder.build()
    }

    fun luxDataToJson(luxData: LuxData): JSONObject = JSONObject().apply {
        LuxDataWriter.putLuxData(this, luxData)
    }

    /**
     * The timestamp is stored as a double under the key received; a value such as 1234567890123
     * stays exact because it is below 2^53.
     */
    fun createAckMessage(receivedTimestamp: Long, sequence: Int): AckMessage {
        val content = Struct.newBuilder()
            .putFields("received", Value.newBuilder().setNumberValue(receivedTimestamp.toDouble()).build())
            .build()

        return AckMessage.newBuilder()
            .setSequence(sequence)
            .setContent(Value.newBuilder().setStructValue(content).build())
            .build()
    }

    fun structToJson(struct: Struct): JSONObject = JSONObject().apply {
        struct.fieldsMap.forEach { (key, value) ->
            when (value.kindCase) {
                Value.KindCase.NULL_VALUE -> put(key, JSONObject.NULL)
                Value.KindCase.NUMBER_VALUE -> put(key, value.numberValue)
                Value.KindCase.STRING_VALUE -> put(key, value.stringValue)
                Value.KindCase.BOOL_VALUE -> put(key, value.boolValue)
                Value.KindCase.STRUCT_VALUE -> put(key, structToJson(value.structValue))
                Value.KindCase.LIST_VALUE -> put(key, listValueToJsonArray(value.listValue))
                // A Value with no kind set is written as JSON null, the same as an explicit
                // NULL_VALUE.
                Value.KindCase.KIND_NOT_SET -> put(key, JSONObject.NULL)
            }
        }
    }

    fun buildHeadersJson(applicationContext: Context, token: String, internalOptions: InternalOptions): JSONObject {
        val headers = HeaderBuilder.buildHeaders(applicationContext, token, internalOptions)
        // The non-null assertion throws NullPointerException if HeaderBuilder returns null.
        return JSONObject(headers!!)
    }

    /**
     * Writes left, top, width and height, not right and bottom. RectF(0.1, 0.2, 0.5, 0.6) gives
     * roughly [0.1, 0.2, 0.4, 0.4], and float widening makes 0.1f appear as 0.10000000149011612.
     */
    fun rectToJsonArray(cropRectFNormalised: RectF): JSONArray = JSONArray().apply {
        put(cropRectFNormalised.left.toDouble())
        put(cropRectFNormalised.top.toDouble())
        put(cropRectFNormalised.width().toDouble())
        put(cropRectFNormalised.height().toDouble())
    }

    private fun numberToValue(number: Number): Value =
        Value.newBuilder().setNumberValue(number.toDouble()).build()

    private fun booleanToValue(value: Boolean): Value =
        Value.newBuilder().setBoolValue(value).build()

    private fun stringToValue(value: String): Value =
        Value.newBuilder().setStringValue(value).build()

    private fun nullToValue(): Value =
        Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build()

    /**
     * Nested objects are serialised back to a string and reparsed by jsonToStruct, so an object
     * nested three levels deep is parsed three times in total.
     */
    private fun jsonObjectToValue(jsonObject: JSONObject): Value =
        Value.newBuilder().setStructValue(jsonToStruct(jsonObject.toString())).build()

    private fun jsonArrayToValue(array: JSONArray): Value {
        val values = mutableListOf<Value>()
        for (i in 0 until array.length()) {
            val value = when (val item = array[i]) {
                is Number -> numberToValue(item)
                is Boolean -> booleanToValue(item)
                is String -> stringToValue(item)
                is JSONObject -> jsonObjectToValue(item)
                is JSONArray -> jsonArrayToValue(item)
                JSONObject.NULL -> nullToValue()
                else -> null
            }
            // Elements of unlisted types are dropped rather than nulled, so the list can come out
            // shorter and later elements shift to lower indices.
            value?.let { values.add(it) }
        }
        return Value.newBuilder()
            .setListValue(ListValue.newBuilder().addAllValues(values))
            .build()
    }

    /**
     * Inverse of jsonArrayToValue, recursing through structToJson and itself for nested values.
     */
    private fun listValueToJsonArray(listValue: ListValue): JSONArray {
        val jsonArray = JSONArray()
        // Every element is read as its own kind
        listValue.valuesList.forEach { value ->
            when (value.kindCase) {
                Value.KindCase.NULL_VALUE -> jsonArray.put(JSONObject.NULL)
                Value.KindCase.NUMBER_VALUE -> jsonArray.put(value.numberValue)
                Value.KindCase.STRING_VALUE -> jsonArray.put(value.stringValue)
                Value.KindCase.BOOL_VALUE -> jsonArray.put(value.boolValue)
                Value.KindCase.STRUCT_VALUE -> jsonArray.put(structToJson(value.structValue))
                Value.KindCase.LIST_VALUE -> jsonArray.put(listValueToJsonArray(value.listValue))
                Value.KindCase.KIND_NOT_SET -> jsonArray.put(JSONObject.NULL)
            }
        }
        return jsonArray
    }
}
