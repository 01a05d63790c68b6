/*
 * Checks the push service through Robolectric by posing as Play services. push builds a data
 * message from body, cp and an optional total, delivers it to a newly set-up
 * MyFirebaseMessagingService, and returns the actions of the broadcasts that call sent. The tests
 * compare those actions for different cp and total values, inspect the single notification left
 * after two pushes, and confirm that SplashActivity is the launcher entry and stays open.
 */
package jp.co.melsalor.salonapps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push to the service that the manifest registers; returns the actions it broadcast. */
    private List<String> push(String body, String cp, String total)
    {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Fails the test unless the manifest maps the MESSAGING_EVENT action to this service. With
        // no match, resolveService gives null and reading serviceInfo throws.
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Intents broadcast earlier in the same test stay in the list, so the index taken here
        // marks where this push's broadcasts begin.
        int before = broadcasts.size();
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("body", body).addData("cp", cp);
        // A null total leaves the key out of the payload entirely, which differs from sending an
        // empty value as cp does in the second case below.
        if (total != null) message.addData("total", total);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        return broadcasts.subList(before, broadcasts.size()).stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void pushBroadcastsNewsAndCouponCounts()
    {
        // With both fields set, news_push goes out before copupon_push. An empty cp with total "1"
        // sends only news_push. A cp of "1" with no total sends only copupon_push.
        assertEquals(List.of("news_push", "copupon_push"), push("hello", "2", "5"));
        assertEquals(List.of("news_push"), push("hello", "", "1"));
        assertEquals(List.of("copupon_push"), push("hello", "1", null));
    }

    @Test
    public void pushShowsNotificationThatOpensSplash()
    {
        push("first", "2", "5");
        push("Coupon arrived", "2", "5");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two pushes leave a single notification, so the second replaced the first; the text
        // asserted below comes from the second push.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("PushInfo", manager.getNotificationChannel(notification.getChannelId()).getName());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coupon arrived", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void splashIsTheLauncherAndOpens()
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(SplashActivity.class, launch).setup().get().isFinishing());
    }
}
