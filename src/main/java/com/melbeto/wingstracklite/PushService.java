/*
 * Turns each push message's data map into a JSON string and keeps it both in a MainActivity static
 * and in shared preferences, where the page bridge reads it.
 */
package com.melbeto.wingstracklite;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        MainActivity.pushNotification = new JSONObject(message.getData()).toString();
        // commit writes synchronously, so the value is stored before the method returns.
        getSharedPreferences(MainActivity.mypreference, Context.MODE_PRIVATE).edit()
            .putString("pushNotification", MainActivity.pushNotification).commit();
    }
}
