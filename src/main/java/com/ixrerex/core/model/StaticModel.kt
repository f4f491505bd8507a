package com.ixrerex.core.model

/** A model the DataManager keeps once per session. */
interface StaticModel
