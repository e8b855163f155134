/*
 * Publish/subscribe inside the app on top of LocalBroadcastManager. addObserver wraps a listener
 * in a receiver registered for one action name and records it in a list along with its owning
 * object. postBroadcast sends an intent carrying a Serializable extra, and each matching receiver
 * unwraps it into a Broadcast for its listener. Owners are held weakly, and removeObserver(owner)
 * unregisters every receiver of that owner.
 */
package com.galvarex.cottonon.handy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.galvarex.cottonon.App;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BroadcastCenter {
    // Mirrors the LocalBroadcastManager registrations so receivers can later be found by owner and
    // unregistered.
    private final ArrayList<BroadcastObserver> _observers = new ArrayList<>();

    private BroadcastCenter() { }

    public static BroadcastCenter getInstance() {
        return BroadcastCenterHolder.INSTANCE;
    }

    // Adding the same owner and name twice registers two receivers, so the listener runs twice per
    // broadcast.
    public void addObserver(Object object, String name, OnReceiveListener listener) {
        BroadcastObserver observer = new BroadcastObserver(object, name, listener);
        _observers.add(observer);
        LocalBroadcastManager.getInstance(App.CONTEXT).registerReceiver(observer, new IntentFilter(name));
    }

    // Compares owners by identity. The i-- keeps the scan correct after a removal: removing index
    // 2 shifts the old index 3 into slot 2, which is then checked again. Passing null matches
    // every observer whose owner has been collected.
    public void removeObserver(Object object) {
        for (int i = 0; i < _observers.size(); i++) {
            BroadcastObserver observer = _observers.get(i);
            if (observer.getObject() == object) {
                _observers.remove(observer);
                LocalBroadcastManager.getInstance(App.CONTEXT).unregisterReceiver(observer);
                i--;
            }
        }
    }

    public void removeAllObservers() {
        // Every receiver is unregistered from LocalBroadcastManager before the list is cleared.
        for (BroadcastObserver observer : _observers)
            LocalBroadcastManager.getInstance(App.CONTEXT).unregisterReceiver(observer);
        _observers.clear();
    }

    // LocalBroadcastManager queues the intent for its receivers rather than calling them inside
    // this method.
    public void postBroadcast(String name, Serializable object) {
        LocalBroadcastManager.getInstance(App.CONTEXT).sendBroadcast(new BroadcastIntent(name, object));
    }

    public interface OnReceiveListener {
        public void onReceive(Broadcast broadcast);
    }

    // The holder class is initialised only on the first getInstance call, and JVM class
    // initialisation builds INSTANCE exactly once.
    private static class BroadcastCenterHolder {
        public static final BroadcastCenter INSTANCE = new BroadcastCenter();
    }

    private class BroadcastObserver extends BroadcastReceiver {
        /**
         * The observer is held weakly so this center does not keep it alive; after collection,
         * the next broadcast it gets removes the registrations of collected objects.
         */
        private WeakReference observingObject;
        private OnReceiveListener listener;
        private String name;

        public BroadcastObserver(Object object, String name, OnReceiveListener listener) {
            observingObject = new WeakReference(object);
            this.name = name;
            this.listener = listener;
        }

        public Object getObject() {
            return observingObject.get();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast relies on LocalBroadcastManager handing receivers the same intent object
            // that postBroadcast built as a BroadcastIntent.
            BroadcastIntent wrapper = (BroadcastIntent) intent;

            boolean callListener = true;

            Object actualObservingObject = observingObject.get();
            if (actualObservingObject != null) {
                if (actualObservingObject instanceof Fragment) {
                    Fragment observingFragment = (Fragment) actualObservingObject;
                    // A Fragment with no activity is skipped for this broadcast but stays
                    // registered for later ones.
                    if (observingFragment.getActivity() == null) {
                        callListener = false;
                    }
                }

                if (callListener) {
                    listener.onReceive(new Broadcast(wrapper.getAction(), wrapper.getObject()));
                }
            } else {
                removeObserver(null);
            }
        }
    }

    private class BroadcastIntent extends Intent {
        public static final String OBJECT_KEY = "BroadcastIntentObject";
        
        public BroadcastIntent(String action, Serializable object) {
            super(action);
            // The extra key is the package name followed by ".BroadcastIntentObject", and
            // getObject reads back the same key.
            putExtra(App.CONTEXT.getPackageName() + "." + OBJECT_KEY, object);
        }

        public Serializable getObject() {
            return getSerializableExtra(App.CONTEXT.getPackageName() + "." + OBJECT_KEY);
        }
    }
}
