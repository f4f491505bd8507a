package com.jallelor.sdk.claim

/** The kind of check a session runs: liveness (LA) or genuine presence (GPA). */
enum class AssuranceType { LIVENESS, GENUINE_PRESENCE_ASSURANCE }
