package com.ixrerex.sdk.handler

import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.views.IxrerexRejectView

/** The parts the user is asked to review after a reject, each rendered into a reject view. */
class IxrerexRejectHandler(val parts: List<IxrerexCredentialPart>) {

    fun renderPart(credentialPart: IxrerexCredentialPart, rejectView: IxrerexRejectView) {
        rejectView.credentialPart = credentialPart
        rejectView.contentDescription = credentialPart.name
    }
}
