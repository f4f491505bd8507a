package com.jallelor.sdk.cameray

/** Which camera a session asks for. */
enum class CameraOptions { FRONT, EXTERNAL, BACK }
