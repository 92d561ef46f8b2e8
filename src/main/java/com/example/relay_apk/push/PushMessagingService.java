package com.example.relay_apk.push;

import androidx.annotation.NonNull;

import app.session.Account;
import app.session.SessionManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import push.RemotePushManager;

/** Receives remote pushes and new tokens from Firebase Cloud Messaging. */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A push carries only its id and a one-time nonce; the content is fetched by the worker.
        String pushId = data.get("push_id");
        String nonce = data.get("nonce");
        if (pushId != null && nonce != null) {
            PushReceiveWorker.enqueue(getApplicationContext(), pushId, nonce);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Account account = Account.current(new SessionManager(getApplicationContext()));
        RemotePushManager.syncToken(getApplicationContext(), token, null, account);
    }
}
