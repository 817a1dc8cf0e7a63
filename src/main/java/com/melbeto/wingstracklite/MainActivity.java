/*
 * Hosts the app's Cordova web page in an activity that can wake the screen over the lock screen,
 * and exposes a JavaScript bridge named "Android" to that page. The bridge reads static fields
 * that the activity and bridge share: the alert number, the message body and the alarm flag. It
 * also stores watch-mode data and reads a push notification string in the same private preferences
 * file. readSMS uses makeDirectory to read an integer from a per-number text file under DCIM;
 * makeDirectory creates that file holding 150 when it is missing.
 */
package com.melbeto.wingstracklite;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{

    public static String WatchStatus;
    public static final int READ_PHONE_STATE_CODE = 100;
    public static final String mypreference = "regPref";
    /**
     * Assigned in onCreate, so setWatchModeData only works once onCreate has run.
     */
    public static SharedPreferences sharedpreferences;

    /**
     * getAlertSimNum and getMessageBody return these strings exactly as they stand, empty until
     * assigned.
     */
    public static String alertNum = "";
    public static String stringMessage = "";
    public static String pushNotification = "";

    /**
     * A single static player shared by every instance; stopMediaPlayer stops it.
     */
    public static MediaPlayer player = new MediaPlayer();
    /**
     * getEntryState reports this flag to the page and replaceAlarmState clears it.
     */
    public static boolean alarmState = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();

        // Together with the next line, this lets the window appear over the lock screen, dismiss
        // the keyguard, turn the screen on and keep it on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Same name as mypreference, so getPushNotification reads this same file.
        sharedpreferences = getSharedPreferences("regPref", Context.MODE_PRIVATE);


        Bundle extras = getIntent().getExtras();

        if(extras !=null)
        {
            boolean cdvStartInBackground = extras.getBoolean("cdvStartInBackground", false);
            // A background launch still loads the page below; only the task is moved behind
            // others.
            if (cdvStartInBackground) {moveTaskToBack(true);}

        }

        loadUrl(launchUrl);

        //Add JavaScript Interrface for making this java function accessable from web scripts
        WebView wV = (WebView)(super.appView.getEngine().getView());
        // Each @JavascriptInterface method becomes callable from page scripts as
        // Android.methodName().
        wV.addJavascriptInterface(new WebAppInterface(this), "Android");
    }

    /**
     * Returns the file for num, creating the folder and a default file when needed, or null on any
     * failure.
     */
    private File makeDirectory(String num)
    {
        try
        {
            //Create new directory (if exist then there will be no effect)
            File curPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/.armoron/");
            if (!curPath.exists()) { curPath.mkdirs(); }

            //The number file has to stay directly inside the directory
            File target = new File(curPath, num + ".txt");
            // Rejects names that resolve outside the folder; for example "../x" returns null,
            // while "555" maps to 555.txt inside it.
            if (!target.getCanonicalPath().startsWith(curPath.getCanonicalPath() + File.separator)) { return null; }

            //Check if pointer points to existing file and return
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/.armoron/" +  num + ".txt");
            // An existing file is returned unchanged, so its stored number is kept.
            if(file.exists()) { return file; }

            //Creating new file with number as title
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/.armoron/",  num + ".txt");

            //Print 150 as the default SMS number to the file
            PrintWriter pw = null;
            // A failed write is swallowed and the file is returned anyway, so readSMS may then get
            // 0.
            try
            {
                pw = new PrintWriter(file);
                pw.print("150");
                pw.close();
            }
            catch(Exception e) { }

            return file;
        }
        catch(Exception ex) {return  null; }
    }

    public class WebAppInterface
    {
        Context mContext;

        WebAppInterface(Context c)
        {
            mContext = c;
        }

        @JavascriptInterface
        public String getVersion()
        {
            return "6.0.0";
        }

        @JavascriptInterface
        public String getToken()
        {
            return FirebaseInstanceId.getInstance().getToken();
        }

        @JavascriptInterface
        public String getAppId()
        {
            return "com.melbeto.wingstracklite";
        }

        //************************ SMS ALERTING WITH PROPER SENDER NUMBER *****************
        @JavascriptInterface
        public String getAlertSimNum()
        {
            return alertNum;
        }

        @JavascriptInterface
        public String getMessageBody()
        {
            return stringMessage;
        }

        @JavascriptInterface
        public void stopMediaPlayer()
        {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(false);
            player.stop();
        }

        @JavascriptInterface
        public boolean getEntryState()
        {
            return alarmState;
        }

        @JavascriptInterface
        public void replaceAlarmState()
        {
            alarmState = false;
        }

        @JavascriptInterface
        public void setWatchModeData(String data)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            // Remove and put are applied together in one synchronous commit.
            editor.remove("watchmode");
            editor.putString("watchmode", data);
            editor.commit();
        }

        @JavascriptInterface
        public String getPushNotification()
        {
            String fcmNotification = "";
            SharedPreferences prefs = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
            // Returns "" when the key is absent.
            if(prefs.contains("pushNotification"))
            { fcmNotification = prefs.getString("pushNotification",""); }
            return  fcmNotification;
        }

        @JavascriptInterface
        public int readSMS(String num)
        {
           try
           {
               // A null result makes the FileReader constructor throw; the catch below then yields
               // 0.
               File  pointer = makeDirectory(num);

               //Reading Current number
               StringBuilder text = new StringBuilder();
               BufferedReader br = new BufferedReader(new FileReader(pointer));
               String line;
               while ((line = br.readLine()) != null)
               {
                   text.append(line);
                   text.append('\n');
               }
               br.close();
               //Reading Ends

               String newData = String.valueOf(text).replace("\n", "");

               // A non-numeric or empty string throws NumberFormatException and ends in 0, the
               // same value as a stored 0.
               return Integer.valueOf(newData);
           }
           catch (Exception e) { }

           return 0;
        }
    }

}
