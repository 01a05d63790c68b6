/*
 * Runs PointHistorySearchService against a PointApiStub that each test starts on a free port with
 * its own temporary CSV. Dates in the data are computed from today, so the rows inside or outside
 * the three-year window stay the same whatever day the tests run. startStub sets the redirect
 * property that SoapHelper reads. stopStub stops the server, clears that property and deletes the
 * file, so no test sees another's data.
 */
package jp.co.melsalor.salonapps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import jp.co.melsalor.salonapps.model.PointHistorySearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pointapi.PointApiStub;

@RunWith(RobolectricTestRunner.class)
public class PointHistorySearchServiceTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Path data;

    private static String yyyyMMdd(LocalDate date)
    {
        // BASIC_ISO_DATE formats a LocalDate as eight digits, yyyyMMdd, with no separators: the
        // same shape the data rows use and the reply's kaiageDt carries.
        return date.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    @Before
    public void startStub() throws Exception
    {
        LocalDate today = LocalDate.now();
        data = Files.createTempFile("points", ".csv");
        // Card 7 gets rows from a year ago, from today, and from three years and one day ago, the
        // last falling just outside the window. Card 8 gets a point count of x.
        Files.write(data, String.join("\n",
                "7,1," + yyyyMMdd(today.minusYears(1)) + ",Shinjuku,Color,300,1",
                "7,1," + yyyyMMdd(today) + ",Shibuya,Cut,120,2",
                "7,1," + yyyyMMdd(today.minusYears(3).minusDays(1)) + ",Ikebukuro,Cut,100,1",
                "8,1," + yyyyMMdd(today) + ",Shibuya,Cut,x,2").getBytes());
        server = PointApiStub.start(0, data);
        System.setProperty("salonapps.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopStub() throws Exception
    {
        server.stop(0);
        System.clearProperty("salonapps.api.url");
        Files.delete(data);
    }

    @Test
    public void fullHistoryIsTheThreeYearWindowNewestFirst()
    {
        PointHistorySearch result = new PointHistorySearchService().getPointHistorySearch(context, 7, 1);

        assertEquals(2, result.getRecords().size());
        PointHistorySearch.Record newest = result.getRecords().get(0);
        assertEquals(Integer.parseInt(yyyyMMdd(LocalDate.now())), newest.getKaiageDt());
        assertEquals("Shibuya", newest.getTenpoNa());
        assertEquals("Cut", newest.getReason());
        assertEquals(120, newest.getAddpointQt());
        assertEquals(2, newest.getRejiNb());
        // Shinjuku, a year old, comes second after today's Shibuya row, which shows the
        // newest-first order, and the Ikebukuro row outside the window is absent.
        assertEquals("Shinjuku", result.getRecords().get(1).getTenpoNa());
        assertNull(result.getErrCd());
    }

    @Test
    public void latestIsOneRecord()
    {
        PointHistorySearch result = new PointHistorySearchService().getLatestPointHistorySearch(context, 7, 1);

        assertEquals(1, result.getRecords().size());
        assertEquals("Shibuya", result.getRecords().get(0).getTenpoNa());
    }

    @Test
    public void unknownCardUnreadableReplyAndNoServer()
    {
        PointHistorySearch unknown = new PointHistorySearchService().getPointHistorySearch(context, 9, 1);
        assertEquals("E001", unknown.getErrCd());
        assertTrue(unknown.getErrMes().contains("9"));
        assertTrue(unknown.getRecords().isEmpty());

        // A non-numeric point count makes the whole reply unreadable.
        assertNull(new PointHistorySearchService().getPointHistorySearch(context, 8, 1));

        server.stop(0);
        // With the stub stopped the request fails, SoapHelper returns an empty text, and the
        // service's result is null rather than an empty record list.
        assertNull(new PointHistorySearchService().getPointHistorySearch(context, 7, 1));
    }
}
