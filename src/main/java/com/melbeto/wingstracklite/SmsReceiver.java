/*
 * Handles an incoming SMS: it joins the parts into one body, records sender, body and the alarm
 * flag in MainActivity statics, loops the default alarm sound on the shared player, then brings
 * MainActivity forward.
 */
package com.melbeto.wingstracklite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) { body.append(part.getMessageBody()); }

        // The sender is taken from the first part alone.
        MainActivity.alertNum = parts[0].getOriginatingAddress();
        MainActivity.stringMessage = body.toString();
        MainActivity.alarmState = true;

        try
        {
            // reset returns the shared player to idle, the only state that accepts setDataSource,
            // even if an earlier alarm is still playing.
            MainActivity.player.reset();
            MainActivity.player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            MainActivity.player.setLooping(true);
            MainActivity.player.prepare();
            MainActivity.player.start();
        }
        catch (Exception e) { }

        // NEW_TASK is needed because a receiver's context is not an activity.
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
