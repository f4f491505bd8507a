package com.ixrerex.core.network;

import com.ixrerex.core.models.ApiCallDataModel;

/** Receives the results of the backend calls whose classes it names. */
public interface ApiBinding {
    Class<? extends ApiCall<?>>[] getBindingClasses();

    void onResult(ApiCallDataModel<?> apiCallDataModel, Object result);

    void onError(ApiCallDataModel<?> apiCallDataModel, Throwable throwable);
}
