/*
 * Robolectric tests that start MainActivity and reach its JavaScript bridge through the WebView
 * with id 100. They check page loading and window flags, the background start, reading number
 * files, and preferences written by the bridge and by PushService. They also follow the SMS alarm
 * from broadcast to stop.
 */
package com.melbeto.wingstracklite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Telephony;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * setup takes the activity through create, start and resume, so the WebView and bridge exist
     * before a test reads them.
     */
    private static MainActivity start(Intent intent)
    {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity.WebAppInterface bridge(MainActivity activity)
    {
        // Returns the object registered under the name Android on that WebView.
        return (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(100)).getJavascriptInterface("Android");
    }

    @Test
    public void startLoadsPageWithBridgeOverLockScreen()
    {
        MainActivity activity = start(null);
        assertEquals("https://localhost/index.html", shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        int flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON;
        // Masking with both flags checks that each is set, whatever other flags the window has.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(activity.getPackageName(), bridge(activity).getAppId());
        assertNotNull(bridge(activity).getToken());
    }

    @Test
    public void startInBackgroundLoadsPageAndMovesTaskBack()
    {
        // The cdvStartInBackground extra still loads the page but is expected to send the task
        // back.
        MainActivity activity = start(new Intent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertNotNull(shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
    }

    @Test
    public void readSmsGivesTheNumbersCount() throws Exception
    {
        MainActivity.WebAppInterface bridge = bridge(start(null));
        // Number files are expected as <number>.txt in a .armoron folder under public DCIM.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".armoron");
        // With no file the call gives 150 and creates 501.txt.
        assertEquals(150, bridge.readSMS("501"));
        assertTrue(new File(folder, "501.txt").exists());
        try (PrintWriter pw = new PrintWriter(new File(folder, "502.txt"))) { pw.print("4\n2\n"); }
        assertEquals(42, bridge.readSMS("502"));
        try (PrintWriter pw = new PrintWriter(new File(folder, "503.txt"))) { pw.print("none"); }
        assertEquals(0, bridge.readSMS("503"));
        // Non-numeric content, and a name reaching outside the folder with ../, both give 0.
        assertEquals(0, bridge.readSMS("../504"));
    }

    @Test
    public void watchModeAndPushMessageAreKeptInRegPref()
    {
        MainActivity activity = start(null);
        bridge(activity).setWatchModeData("on");
        assertEquals("on", activity.getSharedPreferences("regPref", 0).getString("watchmode", null));

        assertEquals("", bridge(activity).getPushNotification());
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // Checks that the manifest routes the Firebase messaging action to PushService.
        assertEquals(PushService.class.getName(), activity.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        Bundle data = new Bundle();
        data.putString("title", "Alert");
        data.putString("body", "Gate");
        // Building and creating the service gives it a context, so getSharedPreferences works in
        // onMessageReceived.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(data));
        String kept = bridge(activity).getPushNotification();
        // Pairs are checked separately because key order in JSON built from a map is not fixed.
        assertTrue(kept.contains("\"title\":\"Alert\"") && kept.contains("\"body\":\"Gate\""));
    }

    // An SMS-DELIVER PDU from +15551234567 in UCS-2, part `part` of two.
    private static byte[] pdu(int part, String text) throws Exception
    {
        // The computed byte grows by two per character, matching the UTF-16BE body appended below;
        // for "gate" it is 6 + 8 = 14.
        byte[] head = {0, 0x44, 11, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0, 8, 0x62, 0x21, (byte) 0x81, 0x21, 0, 0, 0,
            (byte) (6 + 2 * text.length()), 5, 0, 3, 1, 2, (byte) part};
        byte[] body = text.getBytes("UTF-16BE");
        byte[] pdu = java.util.Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return pdu;
    }

    @Test
    public void smsRaisesAlarmThatThePageEnds() throws Exception
    {
        MainActivity activity = start(null);
        MainActivity.WebAppInterface bridge = bridge(activity);
        // Without media info for the alarm URI, the shadow player rejects the data source and the
        // receiver's catch leaves it silent.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            new ShadowMediaPlayer.MediaInfo());
        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", new Object[] {pdu(1, "Alarm at "), pdu(2, "gate")}).putExtra("format", "3gpp"));
        // Idling the main looper delivers the broadcast to SmsReceiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("+15551234567", bridge.getAlertSimNum());
        assertEquals("Alarm at gate", bridge.getMessageBody());
        assertTrue(bridge.getEntryState() && MainActivity.player.isPlaying());
        Intent alert = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), alert.getComponent().getClassName());
        assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        bridge.stopMediaPlayer();
        // Sound and alarm flag are cleared by separate calls, so both are needed before the final
        // check.
        bridge.replaceAlarmState();
        assertFalse(bridge.getEntryState() || MainActivity.player.isPlaying());
    }
}
