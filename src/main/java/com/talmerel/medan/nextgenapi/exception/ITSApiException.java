/*
 * Checked exception passed to ITSApiResponseListener.onError when a token cannot be obtained or an
 * endpoint request fails; constructors mirror Exception's.
 */
package com.talmerel.medan.nextgenapi.exception;

public class ITSApiException extends Exception {
    public ITSApiException() {
    }

    public ITSApiException(String message) {
        super(message);
    }

    public ITSApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ITSApiException(Throwable cause) {
        super(cause);
    }
}
