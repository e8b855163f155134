// Stand-in for the Facebook SDK 3: an exception that carries the service's FacebookRequestError.
// The stand-in never throws it, so nothing can make one; the app only checks for it.
package com.facebook;

public class FacebookServiceException extends RuntimeException {
    private final FacebookRequestError _error;

    /**
     * This constructor is private here, unlike the SDK's public one.
     */
    private FacebookServiceException(FacebookRequestError error, String message) {
        super(message);
        _error = error;
    }

    public FacebookRequestError getRequestError() {
        return _error;
    }
}
