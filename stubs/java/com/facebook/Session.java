// Stand-in for the Facebook SDK 3 (com.facebook.Session), a sign-in service that is not reachable
// here. Opening with login UI allowed "logs in" the stand-in account (see StandInAccount and
// setStandInAccount): the session goes OPENING -> OPENED with that account's access token, which is
// kept in the stand-in's SharedPreferences like the SDK's token cache, so a later start finds the
// session in CREATED_TOKEN_LOADED and can reopen it without UI. A null stand-in account makes the
// login fail as if the user cancelled it. Status callbacks run on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    private static final String TAG = "FacebookStandIn";
    private static final String TOKEN_CACHE = "com.facebook.standin.TokenCache";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static volatile StandInAccount sStandInAccount = StandInAccount.DEFAULT;
    private static Session sActiveSession;
    // Callbacks that follow whichever session is active (registered by a resumed UiLifecycleHelper).
    private static final List<StatusCallback> sActiveSessionCallbacks = new CopyOnWriteArrayList<StatusCallback>();

    private final Context _context;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> _callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private volatile SessionState _state;
    private volatile String _accessToken;
    private volatile StandInAccount _account;

    public Session(Context context) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences cache = tokenCache();
        String token = cache.getString("token", null);
        if (token != null) {
            _accessToken = token;
            _account = new StandInAccount(cache.getString("id", null), cache.getString("first_name", null),
                    cache.getString("last_name", null), cache.getString("email", null),
                    cache.getString("gender", null), token);
            _state = SessionState.CREATED_TOKEN_LOADED;
        }
        else {
            _state = SessionState.CREATED;
        }
    }

    // ---- Stand-in controls (not part of the SDK) ----

    /** Sets the account that a login with UI opens; null makes the next login fail as cancelled. */
    public static void setStandInAccount(StandInAccount account) {
        sStandInAccount = account;
    }

    /** Forgets the active session and the stand-in account choice (back to the default account). */
    public static synchronized void resetStandIn() {
        sActiveSession = null;
        sActiveSessionCallbacks.clear();
        sStandInAccount = StandInAccount.DEFAULT;
    }

    /** The account this session was opened with (or loaded from the token cache), else null. */
    public StandInAccount getStandInSessionAccount() {
        return _account;
    }

    // ---- What the app calls ----

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * The previous active session is left as it is here; the SDK's setActiveSession closes it.
     */
    public static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Opens a new active session. With allowLoginUI the stand-in account logs in; without it only a
     * session whose token is already cached is reopened, otherwise nothing happens and null is
     * returned.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        Session session = new Session(activity);
        if (session.getState() == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
            setActiveSession(session);
            session.open(callback, permissions);
            return session;
        }
        return null;
    }

    public final SessionState getState() {
        return _state;
    }

    public final String getAccessToken() {
        return _accessToken;
    }

    public final void closeAndClearTokenInformation() {
        tokenCache().edit().clear().commit();
        _accessToken = null;
        _account = null;
        if (!_state.isClosed()) {
            changeState(SessionState.CLOSED, null);
        }
    }

    /** No login activity is started by the stand-in, so there is never a result to take. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    boolean belongsTo(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return application == _context;
    }

    void addCallback(StatusCallback callback) {
        if (callback != null && !_callbacks.contains(callback)) {
            _callbacks.add(callback);
        }
    }

    static void addActiveSessionCallback(StatusCallback callback) {
        if (callback != null && !sActiveSessionCallbacks.contains(callback)) {
            sActiveSessionCallbacks.add(callback);
        }
    }

    static void removeActiveSessionCallback(StatusCallback callback) {
        sActiveSessionCallbacks.remove(callback);
    }

    static void removeAllActiveSessionCallbacks() {
        sActiveSessionCallbacks.clear();
    }

    // ---- Internals ----

    private void open(StatusCallback callback, List<String> permissions) {
        addCallback(callback);
        if (_state == SessionState.CREATED_TOKEN_LOADED) {
            Log.i(TAG, "Reopening the cached session of " + _account.id);
            changeState(SessionState.OPENED, null);
        }
        else if (_state == SessionState.CREATED) {
            changeState(SessionState.OPENING, null);
            final StandInAccount account = sStandInAccount;
            // The permissions are only logged here; the SDK asks the user for them at login.
            Log.i(TAG, "Login with permissions " + permissions + " as " + (account != null ? account.id : null));
            // The login dialog answers after the caller has returned, as the SDK's login activity does.
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_state != SessionState.OPENING) {
                        return;
                    }
                    if (account == null) {
                        changeState(SessionState.CLOSED_LOGIN_FAILED,
                                new FacebookOperationCanceledException("Log in attempt was cancelled (no stand-in account)."));
                        return;
                    }
                    String token = account.accessToken;
                    _account = account;
                    _accessToken = token;
                    tokenCache().edit()
                            .putString("token", token)
                            .putString("id", account.id)
                            .putString("first_name", account.firstName)
                            .putString("last_name", account.lastName)
                            .putString("email", account.email)
                            .putString("gender", account.gender)
                            .commit();
                    changeState(SessionState.OPENED, null);
                }
            });
        }
        else {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session in state " + _state);
        }
    }

    private void changeState(final SessionState state, final Exception exception) {
        _state = state;
        Log.i(TAG, "Session state " + state + (exception != null ? " (" + exception.getMessage() + ")" : ""));
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<StatusCallback> callbacks = new ArrayList<StatusCallback>(_callbacks);
                if (getActiveSession() == Session.this) {
                    for (StatusCallback callback : sActiveSessionCallbacks) {
                        if (!callbacks.contains(callback)) {
                            callbacks.add(callback);
                        }
                    }
                }
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    private SharedPreferences tokenCache() {
        return _context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }
}
