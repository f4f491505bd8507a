package com.jallelor.sdk.encoding

import org.json.JSONObject

/** The server's per-frame streaming options from the claim's media config, sent back with each frame. */
class ExtraOptions(val json: JSONObject)
