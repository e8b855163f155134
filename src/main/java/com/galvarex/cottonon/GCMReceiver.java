/*
 * Handles a push broadcast in two steps: the extras are stored globally first, then a notification
 * is posted, so the payload is in place before the user can open CanvasActivity from it.
 */
package com.galvarex.cottonon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Receives push messages: keeps the payload in App.GCM_DIC, where CanvasActivity acts on it, and
 * posts a notification that opens CanvasActivity (onNewIntent when it is already running).
 */
public class GCMReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A null or empty bundle stores nothing, posts nothing and leaves the previous payload in
        // place.
        if (extras == null || extras.isEmpty())
            return;

        // Each push overwrites the last one, so only the newest payload is kept.
        App.GCM_DIC = extras;

        Intent canvasIntent = new Intent(context, CanvasActivity.class);
        canvasIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intent carries no extras; CanvasActivity reads the payload from App.GCM_DIC.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, canvasIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does nothing, so repeating this on each push
            // is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, App.getName(), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // A payload without a "message" key shows empty text.
        builder.setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(App.getName())
                .setContentText(extras.getString("message", ""))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The fixed id 0 replaces any earlier push notification instead of stacking them.
        manager.notify(0, builder.build());
    }
}
