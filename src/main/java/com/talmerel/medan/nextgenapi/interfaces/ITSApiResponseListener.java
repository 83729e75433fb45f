/*
 * Receives either the parsed model or the wrapped failure of an API call.
 */
package com.talmerel.medan.nextgenapi.interfaces;

import com.talmerel.medan.nextgenapi.exception.ITSApiException;

public interface ITSApiResponseListener<T> {
    void onError(ITSApiException error);

    void onResponse(T response);
}
