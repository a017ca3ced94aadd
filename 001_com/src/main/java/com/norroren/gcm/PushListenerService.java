/*
 * Receives Firebase Cloud Messaging messages and writes the sender and data payload to the debug
 * log, leaving subclasses to supply getActivityClass. It extends
 * RegistrationIntentService.IDRefreshListenerService, so both kinds of callback share one service
 * class.
 */
package com.norroren.gcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The base only logs incoming messages. Subclasses name the activity class through
 * getActivityClass.
 */
public abstract class PushListenerService extends RegistrationIntentService.IDRefreshListenerService {
    private static final String TAG = "PushListenerService";
    private static final AtomicInteger _lastId = new AtomicInteger(1000);

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A null message is dropped before any of its fields is read.
        if (message == null)
            return;

        Log.d(TAG, "From: " + message.getFrom());
        Log.d(TAG, "Message data payload: " + message.getData());
    }

    protected abstract Class<?> getActivityClass();
}
