/*
 * Declares how a frame request is encoded to bytes at a given quality and how such bytes are
 * decoded into a result.
 */
package com.jallelor.sdk.private_;

import com.google.protobuf.InvalidProtocolBufferException;
import com.jallelor.sdk.protocol.DecodedResult;
import com.jallelor.sdk.protocol.EncodeRequest;

import org.json.JSONException;

public interface FrameCodec {
    byte[] encode(EncodeRequest frame, int quality) throws Exception;

    DecodedResult decode(byte[] encoded) throws InvalidProtocolBufferException, JSONException;

}
