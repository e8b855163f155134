// Stand-in for the Facebook SDK 3 (com.facebook.UiLifecycleHelper): ties the active Session to an
// activity's lifecycle. onCreate makes an active session if there is none (loading a cached token),
// and while the activity is resumed its StatusCallback hears every state change of the active session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity _activity;
    private final Session.StatusCallback _callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        _activity = activity;
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session active = Session.getActiveSession();
        // A session belongs to the application object it was made in; a new one (a new process, or
        // a new Robolectric test) starts from the token cache again.
        if (active == null || !active.belongsTo(_activity)) {
            if (active != null) {
                Session.removeAllActiveSessionCallbacks(); // those of the old application's helpers
            }
            Session.setActiveSession(new Session(_activity));
        }
    }

    public void onResume() {
        Session.addActiveSessionCallback(_callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(_activity, requestCode, resultCode, data);
        }
    }

    /**
     * Saves nothing in this stub, unlike the SDK's helper, which stores the active session in
     * outState.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        Session.removeActiveSessionCallback(_callback);
    }

    public void onDestroy() {
        Session.removeActiveSessionCallback(_callback);
    }
}
