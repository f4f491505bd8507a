package com.jallelor.sdk.session2

import com.jallelor.sdk.telemetry.InternalRoot

/**
 * Exposes methods you can use to control behaviour of sessions.
 */
object SessionController {

    /**
     * Sets log level used during sessions.
     *
     * @param level Log level.
     */
    fun setLevel(level: Int) {
        // Throws NullPointerException if InternalRoot.observer has not been set; the level is not
        // range-checked.
        InternalRoot.observer!!.logger.level = level
    }
}
