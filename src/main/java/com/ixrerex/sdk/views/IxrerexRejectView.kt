package com.ixrerex.sdk.views

import android.content.Context
import android.widget.FrameLayout
import com.ixrerex.sdk.enums.IxrerexCredentialPart

/** The view the host gives for one rejected part; the reject handler renders the part into it. */
open class IxrerexRejectView(context: Context) : FrameLayout(context) {
    var credentialPart: IxrerexCredentialPart? = null
}
