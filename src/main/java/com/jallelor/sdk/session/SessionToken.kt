/*
 * Wraps a session token string; the network options are only a constructor parameter.
 */
package com.jallelor.sdk.session

import com.jallelor.sdk.scanner.ClientOptions

internal class SessionToken(val token: String, options: ClientOptions.NetworkOptions)
