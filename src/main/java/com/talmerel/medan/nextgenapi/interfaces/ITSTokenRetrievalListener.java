/*
 * Callback told whether token retrieval succeeded or failed with an ITSAuthException.
 */
package com.talmerel.medan.nextgenapi.interfaces;

import com.talmerel.medan.nextgenapi.exception.ITSAuthException;

public interface ITSTokenRetrievalListener {
    void onTokenRetrievalError(ITSAuthException exception);

    void onTokenRetrieved();
}
