/*
 * Drives the app once, end to end, under Robolectric and prints what it sees instead of asserting.
 * It starts a point API stub on a free port from stubs/points.csv and redirects SOAP requests to
 * it. It then opens the launcher activity, hands the push service a data payload, and prints the
 * resulting broadcasts and first notification. Finally it prints card 1001's full and latest point
 * history before stopping the stub.
 */
package jp.co.melsalor.salonapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import jp.co.melsalor.salonapps.activity.SplashActivity;
import jp.co.melsalor.salonapps.model.PointHistorySearch;
import jp.co.melsalor.salonapps.service.MyFirebaseMessagingService;
import jp.co.melsalor.salonapps.service.PointHistorySearchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pointapi.PointApiStub;

/** Starts the app under Robolectric, as the host would: mvn -q test -Dtest=AppExample */
@RunWith(RobolectricTestRunner.class)
public class AppExample
{
    @Test
    public void run() throws Exception
    {
        HttpServer server = PointApiStub.start(0, Paths.get("stubs/points.csv"));
        // SoapHelper.sendRequest reads this property on every request and swaps it in for the
        // scheme, host and port of its target URL, keeping only the path. The service's calls
        // therefore land on the local stub, and the property must be set before the history calls
        // below.
        System.setProperty("salonapps.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
        Application app = RuntimeEnvironment.getApplication();

        // The intent comes from the manifest's launcher entry, so the activity opens with the same
        // intent the home screen would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Started " + Robolectric.buildActivity(SplashActivity.class, launch).setup().get().getLocalClassName());

        // Play services hands the service a push's data payload.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("body", "2 new coupons and 3 news").addData("cp", "2").addData("total", "5").build());
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("Broadcast: " + broadcast.getAction());
        }
        // Id 0 is the id the service's notification is read back under;
        // MyFirebaseMessagingServiceTest reads it the same way.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        System.out.println("Notification 0 on " + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                + n.extras.getString(Notification.EXTRA_TEXT) + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());

        PointHistorySearchService service = new PointHistorySearchService();
        print("Point history of card 1001", service.getPointHistorySearch(app, 1001, 1));
        print("Latest point entry of card 1001", service.getLatestPointHistorySearch(app, 1001, 1));
        server.stop(0);
    }

    private static void print(String title, PointHistorySearch result)
    {
        System.out.println(title + " (rownum " + result.getRownum() + "):");
        for (PointHistorySearch.Record r : result.getRecords()) {
            System.out.println("  " + r.getKaiageDt() + " " + r.getTenpoNa() + " " + r.getReason() + " +" + r.getAddpointQt() + " (register " + r.getRejiNb() + ")");
        }
    }
}
