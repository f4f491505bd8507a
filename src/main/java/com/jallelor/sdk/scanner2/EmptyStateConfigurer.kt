package com.jallelor.sdk.scanner2

import pa.a_2

internal object EmptyStateConfigurer {
    /**
     * Registers nothing on config, so this state has no event handlers here.
     */
    fun configureEmpty(config: a_2.c_2.a_3) {
    }
}
