/*
 * Handles each incoming push message: it reads the counts in the data payload, broadcasts an
 * in-app action for each kind of new item, then posts a notification that opens the splash screen,
 * vibrates and plays the default notification sound. Counts arrive as strings under the "cp" and
 * "total" keys, and the gap between them is taken as the non-coupon count. The vibrator handle is
 * cached in a field so later messages handled by the same service instance reuse it.
 */
package jp.co.melsalor.salonapps.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.deploygate.sdk.DeployGate;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.SplashActivity;

// プッシュ受信時に件数をブロードキャストし、通知・バイブレーション・通知音を出す
public class MyFirebaseMessagingService extends FirebaseMessagingService{

    /**
     * Used as both the notification id and the PendingIntent request code, so each push replaces
     * the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0;
    /**
     * Fetched on the first message and kept for later ones.
     */
    private Vibrator vibrator;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        Log.d("FCM Received", remoteMessage.getData().toString());
        DeployGate.logDebug("(Log by Kimura) Received : " + remoteMessage.getData().toString());

        // プッシュ通知 本文取得
        Map<String, String> dataMap = remoteMessage.getData();

        // Any key may be absent; a null body just leaves the notification without content text.
        String body = dataMap.get("body");
        String cp = dataMap.get("cp");
        String total = dataMap.get("total");
        // Missing or empty counts default to 0; a non-numeric value makes parseInt throw
        // NumberFormatException, which leaves the method before any broadcast or notification.
        int cpNum = 0;
        int totalNum = 0;

        if(cp != null && !cp.isEmpty()){
            cpNum = Integer.parseInt(cp);
        }

        if(total != null && !total.isEmpty()){
            totalNum = Integer.parseInt(total);
        }

        // For example, total "5" with cp "2" gives 3, so both broadcasts fire; total "2" with cp
        // "2" gives 0, so only the coupon broadcast fires.
        int newsNum = totalNum - cpNum;

        // Each action is sent at most once per message whatever the count, and receivers must
        // register for these exact action strings.
        if (newsNum > 0){
            Intent intent = new Intent();
            intent.setAction("news_push");
            getBaseContext().sendBroadcast(intent);
        }
        if(cpNum > 0){
            Intent intent = new Intent();
            intent.setAction("copupon_push");
            getBaseContext().sendBroadcast(intent);
        }

        // With flags 0, a later message gets back the existing PendingIntent for the same request
        // code and intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, SplashActivity.class), 0);
        // From 8.0 a notification must name an existing channel, so the channel is created on
        // every message before notify.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android 8.0以上ならnew
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // 通知チャンネルの設定例（重要度を中に設定）
            NotificationChannel mChannel = new NotificationChannel("channel_1", "PushInfo",NotificationManager.IMPORTANCE_DEFAULT);
            // チャンネルに通知ランプつける設定
            mChannel.setLightColor(Color.GREEN);
            // ロック画面での通知設定
            mChannel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE);
            // 通知チャンネルの作成
            notificationManager.createNotificationChannel(mChannel);

            // This channel id must equal the one created above, or the notification is not shown.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel_1");
            notificationBuilder.setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.drawable.push_icon)
                    .setContentIntent(contentIntent);

            // 通知の発行
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        } else {
            // Below 8.0 there are no channels, so the builder takes only a context.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.drawable.push_icon)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);

            NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
            manager.notify(NOTIFICATION_ID, builder.build());
        }
        // バイブレーション
        if(vibrator == null) {
            vibrator = (Vibrator) this.getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        }
        // Vibrates for 500 milliseconds on every message, apart from any channel setting.
        vibrator.vibrate(500);

        // A failure here, including a null Ringtone from getRingtone, is caught and printed, so it
        // does not propagate after the notification is already posted.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
