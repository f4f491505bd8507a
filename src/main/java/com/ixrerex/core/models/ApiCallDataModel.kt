package com.ixrerex.core.models

import com.ixrerex.core.network.ApiCall

/** One backend call: its class and the data it was started with. */
class ApiCallDataModel<T>(val call: Class<out ApiCall<T>>, val data: Map<String, Any?> = emptyMap())
