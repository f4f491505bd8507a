package com.ixrerex.sdk.credentials

import com.ixrerex.sdk.enums.IxrerexCredentialPart

/** A credential the user is asked for, made of parts that scan parts capture. */
open class IxrerexCredential(val parts: List<IxrerexCredentialPart>)

/** An identity document credential (physical or digital). */
class IxrerexIDCredential(parts: List<IxrerexCredentialPart>) : IxrerexCredential(parts)
