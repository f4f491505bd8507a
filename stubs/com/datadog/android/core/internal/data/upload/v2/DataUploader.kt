// Stand-in for the Datadog SDK core's DataUploader (an AAR): only the type is used.
package com.datadog.android.core.internal.data.upload.v2

internal interface DataUploader
