/*
 * Holds one part of a physical ID scan: credential part, mode and file data go up to
 * ScanPartModel, while format, selection and extraction settings stay here. By default, extraction
 * is a one-element list holding mode, and subExtraction is an empty map that keeps insertion
 * order.
 */
package com.ixrerex.core.models

import util.CollectionUtil
import com.ixrerex.commons.PersistWith
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.core.data.ScanMode
import com.ixrerex.core.data.document.DocumentFormat
import com.ixrerex.core.util.FileData
import com.ixrerex.sdk.enums.IxrerexCredentialPart

@PersistWith("PhysicalIdScanPartModel")
class PhysicalIdScanPartModel(
    credentialPart: IxrerexCredentialPart,
    mode: ScanMode,
    val format: DocumentFormat,
    val selectionModel: PhysicalSelectionModel,
    fileData: FileData = ImageData(),
    val extraction: List<ScanMode> = CollectionUtil.toList(arrayOf(mode)),
    val subExtraction: Map<ScanMode, ScanMode> = linkedMapOf(),
) : ScanPartModel(credentialPart, mode, fileData) {
    /**
     * Starts null and is never set in this class, so readers must handle the unset case.
     */
    var documentData: DocumentDataModel? = null
}
