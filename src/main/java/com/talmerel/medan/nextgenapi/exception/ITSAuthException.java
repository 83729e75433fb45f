/*
 * Checked exception for authentication failures, delivered through
 * ITSTokenRetrievalListener.onTokenRetrievalError; its four constructors mirror those of
 * Exception.
 */
package com.talmerel.medan.nextgenapi.exception;

public class ITSAuthException extends Exception {
    public ITSAuthException() {
    }

    public ITSAuthException(String message) {
        super(message);
    }

    public ITSAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public ITSAuthException(Throwable cause) {
        super(cause);
    }
}
