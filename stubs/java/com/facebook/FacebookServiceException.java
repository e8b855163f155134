// Stand-in for the Facebook SDK 3: an exception that carries the service's FacebookRequestError.
package com.facebook;

public class FacebookServiceException extends RuntimeException {
    private final FacebookRequestError _error;

    public FacebookServiceException(FacebookRequestError error, String message) {
        super(message);
        _error = error;
    }

    public FacebookRequestError getRequestError() {
        return _error;
    }
}
