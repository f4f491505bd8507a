/*
 * Turns outgoing requests into binary packets and incoming packets into results. encode builds one
 * org.json object per request kind, parses its text into a protobuf Struct and writes that as
 * bytes. decode reverses the path and picks the result by the packet's "type" field.
 */
package com.jallelor.sdk.codec

import com.google.protobuf.Struct
import com.jallelor.sdk.encoder.stats.PlatformUtils
import com.jallelor.sdk.json.StructConverter
import com.jallelor.sdk.private_.FrameCodec
import com.jallelor.sdk.protocol.DecodedResult
import com.jallelor.sdk.protocol.EncodeRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The wire format: every packet is one binary frame holding a google.protobuf.Struct with the
 * packet "type", the request "id" and the packet's fields.
 */
internal class PacketParser : FrameCodec {

    override fun encode(frame: EncodeRequest, quality: Int): ByteArray {
        // The quality argument is what becomes the packet's "id"; each request kind then adds its
        // "type" and fields to this same object.
        val json = JSONObject().put("id", quality)
        when (frame) {
            is EncodeRequest.Text -> json.put("type", "text").put("text", frame.text)
            is EncodeRequest.ClientStart -> {
                val assurance = frame.assurance
                // A missing public key or assurance info is written as JSON null, because
                // org.json's put drops a key when given a Kotlin null; the lists become JSON
                // arrays.
                json.put("type", "client_start")
                    .put("assuranceTypes", JSONArray(assurance.assuranceType.map { it.name }))
                    .put("hardwareKeyLevel", assurance.hardwareKeyAssuranceLevel)
                    .put("encoders", JSONArray(assurance.getSupportedEncoders().toList()))
                    .put("publicKey", assurance.getPublicKey() ?: JSONObject.NULL)
                    .put("assuranceInfo", assurance.getAssuranceInfo() ?: JSONObject.NULL)
                    .put("flags", JSONArray(assurance.getAssuranceFlags().toList()))
                    .put("headers", frame.headers)
            }
            is EncodeRequest.VideoFrame -> json.put("type", "video_frame")
                .put("token", frame.token)
                .put("retryLimit", frame.retryLimit)
                .put("lensFacing", frame.lensFacing.name)
                .put("rotation", frame.rotation)
                .put("extraOptions", frame.extraOptions.json)
                .put("frameNumber", frame.frameNumber)
                .put("sendFull", frame.sendFull)
                .put("sensorSamples", JSONArray().apply {
                    // No samples give an empty array rather than a missing key; each sample
                    // becomes an object with its id, its first and last timestamps and its data.
                    frame.sensorSamples?.forEach { sample ->
                        put(JSONObject().put("id", sample.id)
                            .put("first", sample.firstTimeStampMs)
                            .put("last", sample.lastTimeStampMs)
                            .put("data", JSONObject().apply {
                                // Each sensor type's key is its toString text, and its values are
                                // widened to doubles so each reading is a JSON number.
                                sample.sensorData.forEach { (type, event) ->
                                    put(type.toString(), JSONArray(event.getValues().map { it.toDouble() }))
                                }
                            }))
                    }
                })
                .put("frameType", frame.frameType.name)
                .put("faceRect", frame.faceRect?.let { StructConverter.rectToJsonArray(it) } ?: JSONObject.NULL)
                .put("frameIndex", frame.frameIndex ?: JSONObject.NULL)
                .put("signature", frame.signature ?: JSONObject.NULL)
                .put("data", PlatformUtils.toBase64(frame.data))
            is EncodeRequest.Telemetry -> json.put("type", "telemetry")
                .put("telemetry", frame.telemetry.toJson().getJSONObject("telemetry"))
            is EncodeRequest.Lux -> json.put("type", "lux").put("lux", StructConverter.luxDataToJson(frame.luxData))
            is EncodeRequest.Ack -> {
                // The ack's content is a Struct, turned back into JSON so that it nests in this
                // packet beside the ack's sequence.
                val ack = StructConverter.createAckMessage(frame.timestamp, frame.requestId)
                json.put("type", "ack").put("sequence", ack.sequence)
                    .put("content", StructConverter.structToJson(ack.content.structValue))
            }
        }
        // A google.protobuf.Struct keeps every number as a double, so integer fields such as "id"
        // go out as doubles.
        return StructConverter.jsonToStruct(json.toString()).toByteArray()
    }

    override fun decode(encoded: ByteArray): DecodedResult {
        // Struct.parseFrom throws InvalidProtocolBufferException on bytes that are not a Struct,
        // and that exception reaches the caller.
        val json = StructConverter.structToJson(Struct.parseFrom(encoded))
        // A missing "type" reads as "" and, like any other unknown type, gives Unhandled; a known
        // type missing a required field throws JSONException, and a missing "ack" reads as 0.
        return when (val type = json.optString("type")) {
            "response" -> DecodedResult.Response(json.getInt("id"), json.get("data").toString(), json.optLong("ack"))
            "progress" -> DecodedResult.Progress(json.getInt("percent"))
            "result" -> DecodedResult.Result(json.get("payload").toString(), json.getString("status"), json.getInt("requestId"))
            "error" -> DecodedResult.ErrorPacket(json.getString("message"))
            else -> DecodedResult.Unhandled(type)
        }
    }
}
