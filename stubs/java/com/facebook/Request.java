// Stand-in for the Facebook SDK 3 (com.facebook.Request): the Graph "me" request. It answers, on the
// main thread, with the profile (id, first_name, last_name, email, gender) of the stand-in account
// the session was opened with; a session that is not open gets an error response instead.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.Map;

public class Request {
    private static final String TAG = "FacebookStandIn";

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session _session;
    private final GraphUserCallback _callback;

    private Request(Session session, GraphUserCallback callback) {
        _session = session;
        _callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * This returns void; the SDK's executeAsync returns a RequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response;
                GraphUser user = null;
                FacebookRequestError error = null;
                if (_session != null && _session.getState().isOpened() && _session.getStandInSessionAccount() != null) {
                    user = new StandInGraphUser(_session.getStandInSessionAccount().toGraphProfile());
                    response = new Response(user, null);
                }
                else {
                    error = new FacebookRequestError(
                            FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION, "The session is not open", false);
                    response = new Response(null, error);
                }
                Log.i(TAG, "Graph /me answered: " + (user != null ? user : error.getErrorMessage()));
                if (_callback != null) {
                    _callback.onCompleted(user, response);
                }
            }
        });
    }

    private static class StandInGraphUser implements GraphUser {
        private final Map<String, Object> _properties;

        StandInGraphUser(Map<String, Object> properties) {
            _properties = Collections.unmodifiableMap(properties);
        }

        @Override
        public Object getProperty(String propertyName) {
            return _properties.get(propertyName);
        }

        @Override
        public String toString() {
            return "GraphUser" + _properties;
        }
    }
}
