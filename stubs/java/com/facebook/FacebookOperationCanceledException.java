// Stand-in for the Facebook SDK 3: reported when the user cancels the (stand-in) login.
package com.facebook;

/**
 * This extends RuntimeException directly; in the SDK it is a FacebookException.
 */
public class FacebookOperationCanceledException extends RuntimeException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
