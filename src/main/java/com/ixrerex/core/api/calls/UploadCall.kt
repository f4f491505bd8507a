/*
 * Builds the upload request for one scan-part file. It reads the file's bytes from disk as stored,
 * Base64-encodes them, and sends them in JSON with the part name, MIME type and file type.
 */
package com.ixrerex.core.api.calls

import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.util.FileData
import ixrerex.core.ApiCallSettings
import ixrerex.core.ServerEndpoint
import org.json.JSONObject
import java.io.File
import java.util.Base64

/** Uploads the file of a scan part (as it lies at rest) with the part's name; answers the backend's receipt. */
class UploadCall(apiCallSettings: ApiCallSettings, apiCallDataModel: ApiCallDataModel<*>) :
    ApiCall<JSONObject>(apiCallSettings, apiCallDataModel) {

    override fun getUri() = ServerEndpoint.getBaseUrl() + "upload"

    override fun getRequest(): String {
        // The cast throws if DATA_FILE is absent or is not a FileData.
        val fileData = apiCallDataModel.data["DATA_FILE"] as FileData
        // A FileData without a path uploads empty data, but a missing file on disk makes readBytes
        // throw.
        val bytes = fileData.path?.let { File(it).readBytes() } ?: ByteArray(0)
        // A missing DATA_PART becomes the text "null", not an omitted field.
        return JSONObject()
            .put("part", apiCallDataModel.data["DATA_PART"].toString())
            .put("mimeType", fileData.mimeType)
            .put("fileType", fileData.fileType)
            .put("data", Base64.getEncoder().encodeToString(bytes))
            .toString()
    }

    override fun parseResponse(plainTextAnswer: String) = JSONObject(plainTextAnswer)
}
