// Stand-in for the Facebook SDK 3: an error answered by the Graph service, with its category.
package com.facebook;

public class FacebookRequestError {
    /**
     * The SDK's Category has more values, such as PERMISSION.
     */
    public enum Category {
        AUTHENTICATION_REOPEN_SESSION
    }

    private final Category _category;
    private final String _errorMessage;
    private final boolean _shouldNotifyUser;

    public FacebookRequestError(Category category, String errorMessage, boolean shouldNotifyUser) {
        _category = category;
        _errorMessage = errorMessage;
        _shouldNotifyUser = shouldNotifyUser;
    }

    public Category getCategory() {
        return _category;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public boolean shouldNotifyUser() {
        return _shouldNotifyUser;
    }
}
