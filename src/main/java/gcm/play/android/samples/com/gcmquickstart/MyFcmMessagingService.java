/*
 * Turns FCM data messages into an on-screen dialog and reports refreshed FCM tokens to the server.
 * onMessageReceived reads "message", "sp" and "sound" from the payload, keeps message and sp in
 * instance fields, and posts a what==0 Message to MyHandler. MyHandler then calls showNotification
 * with the message and sound. showNotification vibrates or starts an alarm prompt depending on the
 * ringer mode, and checks the overlay permission before showing the dialog as an overlay window.
 * onNewToken reports the token, records the outcome under "sentTokenToServer" in the default
 * SharedPreferences, and broadcasts "registrationComplete" locally.
 */
package gcm.play.android.samples.com.gcmquickstart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melnevik.config.ConstantValue;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.ShowNotificationActivity;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smarthome1.R;

import java.lang.ref.WeakReference;
import java.util.Map;

import tsvClient.pkg.clientJNI;

public class MyFcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFcmMessagingService";
    /**
     * Set in onCreate and never cleared, so getInstance returns null only before the first
     * onCreate.
     */
    static MyFcmMessagingService instance;
    public static MyFcmMessagingService getInstance(){return instance;}
    /**
     * Created lazily on the first showNotification and reused afterwards, so each new message
     * overwrites its content, title and listener.
     */
    private MyNoticeDialog notice=null;
    MyHandler handler=null;


    @Override
    public void onCreate() {
        super.onCreate();
        if(handler==null){
            // A plain Handler binds to the looper of the thread running onCreate, which for a
            // service is the main thread; the dialog is therefore shown from there.
            handler=new MyHandler(this);
        }
        instance=this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String,String> data=remoteMessage.getData();

        String from = remoteMessage.getFrom();
        // m_message and m_specialpush are fields read later by the OK listener, so a message
        // arriving before OK is pressed replaces what that listener uses.
        m_message= data.get("message");
        // A nonzero "sp" value makes the OK button open ShowNotificationActivity; none is 0.
        try {
            // Integer.parseInt also throws NumberFormatException for a null string, so a missing
            // "sp" key falls into the catch as well.
            m_specialpush=Integer.parseInt(data.get("sp"));
        } catch (NumberFormatException e) {
            m_specialpush=0;
        }
        String sound=data.get("sound");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + m_message);

        // Topic messages and direct messages are handled alike; both branches are empty.
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        // Hand the message over to the main thread to show the dialog.
        Message msg=new Message();
        Bundle b=new Bundle();
        b.putString("message", m_message);
        b.putString("sound",sound);
        msg.setData(b);
        msg.what=0;
        // If handler is null the message is dropped without a dialog.
        if(handler!=null)handler.sendMessage(msg);
    }

    /**
     * Called when a new FCM token is generated; reports it to the server.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        Log.i("iwtac", "RegistrationIntentService onHandleIntent");
        try {
                Log.i("iwtac", "RegistrationIntentService instanceID.getToken received");
                Log.i(TAG, "GCM Registration Token received");
                // The flag becomes true whenever this call returns without throwing, including
                // when sendRegistrationToServer skipped reporting.
                sendRegistrationToServer(token);
                // Remember whether the token has been sent to the server.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {
            Log.i("iwtac", "RegistrationIntentService Exception="+ e);
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent after both success and failure, so receivers must read "sentTokenToServer" to tell
        // them apart.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }

    /**
     * Reports the token to the server when logged in.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer(String token) {
        Log.i(TAG,"Report GCM TOKEN");
        // Reports only while logged in (nonzero hLoginId) and when the language is not Chinese.
        if(MyAppContext.getInstance().hLoginId!=0 && MyAppContext.getInstance().getLanguageCode()!=ConstantValue.language.e_language_zh_Hans)
        {
            // Passes the login handle, the Android FCM phone type and the current language code
            // together with the token.
            clientJNI.TSV_C_ReportToken(MyAppContext.getInstance().hLoginId,Constant.PHONE_TYPE_ANDROID_FCM, MyAppContext.getInstance().getLanguageCode(),0x03,token,0);
        }
    }

    private static class MyHandler extends Handler {

        /**
         * A weak reference, so a queued message does not keep a destroyed service alive;
         * handleMessage drops messages once it has been collected.
         */
        WeakReference<MyFcmMessagingService> mService;
        MyHandler(MyFcmMessagingService service)
        {
            mService=new WeakReference<MyFcmMessagingService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            MyFcmMessagingService service=mService.get();
            if(service==null)return;
            if(msg.what==0){
                service.showNotification(msg.getData().getString("message"), msg.getData().getString("sound"));
            }
        }
    }
    int m_specialpush = 0;
    String m_message=null;
    private void showNotification(String body,String  sound){
        if(notice ==null){
            notice =new MyNoticeDialog(getApplicationContext());

        }
        notice.setContent(body);
        notice.setOnlyOkButton();
        notice.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
            @Override
            public void onOkClicked() {
                // Example: sp "2" gives m_specialpush 2, and OK opens ShowNotificationActivity
                // with specialtype 2; with no sp the value is 0, and OK only stops the voice
                // prompt.
                if(m_specialpush!=0){
                    Intent intent = new Intent(MyFcmMessagingService.this, ShowNotificationActivity.class);
                    intent.putExtra("specialtype",m_specialpush);
                    intent.putExtra("message",m_message);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NEW_TASK is required because the activity is started from a service context.
                    startActivity(intent);
                }

                if(Alarmservice.getInstance()!=null)Alarmservice.getInstance().stopVoicePrompt();

            }

            @Override
            public void onCancelClicked() {

            }

            @Override
            public void onMiddleClicked() {

            }
        });
        int ringerMode= ((AudioManager)getSystemService(AUDIO_SERVICE)).getRingerMode();
        // In silent or vibrate mode the phone vibrates for 5000 ms and no title is set, so the
        // dialog keeps any title from an earlier message.
        if(ringerMode==AudioManager.RINGER_MODE_SILENT || ringerMode==AudioManager.RINGER_MODE_VIBRATE){
            Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(5000);
        }else{


            if(Alarmservice.getInstance()!=null) {
                // With sound "alarm.mp3" the alarm title is used and R.raw.alarm is played through
                // Alarmservice; any other sound gets the notice title. If Alarmservice has no
                // instance the title is left unchanged.
                if ("alarm.mp3".equals(sound)) {
                    notice.setTitle(getString(R.string.alarm));
                    Alarmservice.getInstance().voicePrompt(R.raw.alarm, 10000);
                } else {
                    notice.setTitle(getString(R.string.notice));
                }
            }
        }


        // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY; without the permission
        // the settings screen is opened and the method returns, so this message is never shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try{startActivity(intent);} catch (Exception e){}
                return;
            }else {
                notice.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }

        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&!Settings.canDrawOverlays(this)) {
            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{startActivity(intent);} catch (Exception e){}
            // As in the branch above, returning here means the dialog for this message is not
            // shown after the permission is granted.
            return;
        }
        else {
            // Below API 23 no runtime overlay permission is checked, and the dialog uses
            // TYPE_SYSTEM_ALERT.
            notice.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        try {
            // Errors from show are only printed, so a dialog that fails to attach is dropped.
            notice.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
