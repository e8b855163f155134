/*
 * Drives DataLoader against the shared backend server from TestSupport and checks what it leaves
 * behind: preferences, archived files, broadcasts, refresh timers and analytics timing hits.
 * Config is always fetched first through config(), which waits for authUrl; authenticate() then
 * sends a login and blocks on the main looper until the callback fires. setUp clears recorded
 * analytics hits and registers this instance for three broadcast names, counting each delivery.
 * tearDown removes that observer and restores the server's active versions and the custom
 * dimension map, so no test inherits another's state. serveOnce gives a one-shot raw HTTP socket
 * for answers the backend server does not give.
 */
package com.galvarex.cottonon.dataloader;

import static org.junit.Assert.*;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.backend.BackendServer;
import com.galvarex.cottonon.ga.GATrackerHelper;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.handy.BroadcastCenter;
import com.galvarex.cottonon.handy.ByteArrayRequestOperation;
import com.galvarex.cottonon.handy.DownloadOperation;
import com.galvarex.cottonon.model.ContentItemList;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.android.volley.Request;
import com.android.volley.TimeoutError;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {
    /**
     * Deliveries per broadcast name since setUp; a missing key means that name has not arrived
     * yet.
     */
    private final Map<String, Integer> broadcasts = new HashMap<>();

    /**
     * Starts a config download with no callbacks and treats an authUrl in preferences as the sign
     * that config was stored.
     */
    static void config() {
        TestSupport.pointAtBackend();
        DataLoader.downloadConfigData(null, null);
        TestSupport.waitFor("config", () -> App.getSharedPreferences().getString("authUrl", null) != null);
    }

    /**
     * Returns the callback's flags in the order success, exists, authenticated; waitFor fails the
     * test if the callback has not fired within 20 seconds.
     */
    static boolean[] authenticate() {
        Map<String, String> user = new HashMap<>();
        user.put("loginType", "fb");
        user.put("accessToken", "standin-fb-token-100009876543210");
        // Arrays because the lambda can only capture effectively final locals, while their cells
        // can still be written.
        final boolean[] result = new boolean[3];
        final boolean[] done = {false};
        DataLoader.loadData(user, null, (success, exists, authenticated) -> {
            result[0] = success; result[1] = exists; result[2] = authenticated;
            done[0] = true;
        });
        TestSupport.waitFor("auth", () -> done[0]);
        return result;
    }

    @Before
    public void setUp() {
        // Only hits from this test are left for timing() to find.
        GoogleAnalytics.clearStandInHits();
        // Observers are keyed by this instance, which is the key removeObserver(this) in tearDown
        // drops.
        for (String name : Arrays.asList("ContentRefreshed", "StoresRefreshed", "VersionInactive"))
            BroadcastCenter.getInstance().addObserver(this, name, b -> broadcasts.merge(b.getName(), 1, Integer::sum));
    }

    @After
    public void tearDown() {
        BroadcastCenter.getInstance().removeObserver(this);
        // The cast passes null as the varargs array itself; without it the null could be wrapped
        // as a one-element array.
        TestSupport.SERVER.setActiveVersions((String[]) null);
        // A fresh map drops dimension 3 set by the first test, so it cannot reach later hits.
        TestSupport.setStatic(GATrackerHelper.class, "CUSTOM_DIMENSIONS", new HashMap<Integer, String>());
    }

    @Test
    public void loginDownloadsContentMd5CheckedAndRefreshesOnItsTimer() throws Exception {
        // Dimension 3 is expected to appear as "&cd3" on every API timing hit checked below.
        GATrackerHelper.setCustom(3, "Summer");
        // The chained assignment zeroes both fire dates, so the values checked next must come from
        // this run.
        DataLoader.configRefreshTimerFireDate = DataLoader.contentRefreshTimerFireDate = 0;
        config();
        long now = System.currentTimeMillis();
        // One hour ahead is now + 3600000 ms; the 10000 ms tolerance covers the time the config
        // request took.
        assertEquals(now + 3600000, DataLoader.configRefreshTimerFireDate, 10000);
        // Index 2 is the authenticated flag.
        assertTrue(authenticate()[2]);
        assertEquals(now + 3600000, DataLoader.contentRefreshTimerFireDate, 10000);
        // Stores are waited for, and ContentRefreshed is expected to have been posted by then
        // already.
        TestSupport.waitFor("stores", () -> broadcasts.containsKey("StoresRefreshed"));
        assertTrue(broadcasts.containsKey("ContentRefreshed"));

        // View icons, PDFs and the AR data set are in the archive, as served.
        for (String name : Arrays.asList("icon_inspire_off.png", "icon_more_on.png", "catalogue.pdf"))
            assertTrue(name, new File(Archiver.getArchivePath() + name).exists());
        // Kept in a variable because it is overwritten with one byte below to break its md5.
        File dat = new File(Archiver.getArchivePath() + "ar_targets.dat");
        assertArrayEquals(served("ar/targets.dat"), Files.readAllBytes(dat.toPath()));
        assertArrayEquals(served("ar/targets.xml"), Files.readAllBytes(new File(Archiver.getArchivePath() + "ar_targets.xml").toPath()));
        // The AR config path is stored as a file name relative to the archive.
        assertEquals("ar_targets.xml", App.getSharedPreferences().getString("ARConfigPath", null));

        // Timings of the API requests, each with the dimension set before.
        for (String[] timing : new String[][] {{"Config", "Request succeed"}, {"Auth", "Auth succeed"}, {"Stores", "Succeed"}})
            assertEquals("Summer", timing(timing[0], timing[1]).get("&cd3"));

        // The content again: a file whose md5 matches stays, a wrong one is fetched anew.
        try (FileOutputStream out = new FileOutputStream(dat)) { out.write('x'); }
        // Counts taken before the second login, so the checks below see only what that login
        // fetched.
        int datRequests = requests("ar/targets.dat"), xmlRequests = requests("ar/targets.xml"), iconRequests = requests("icons/icon_inspire_off.png");
        // A period of "0.3" schedules the next content refresh 0.3 s ahead, which the timer check
        // below waits for.
        App.getSharedPreferences().edit().putFloat("AuthLastUpdatedStamp", 0).putString("contentRefreshPeriod", "0.3").commit();
        // Unboxing would throw here if ContentRefreshed had never been counted.
        int refreshed = broadcasts.get("ContentRefreshed");
        assertTrue(authenticate()[2]);
        assertTrue(broadcasts.get("ContentRefreshed") > refreshed);
        // Only the corrupted dat file is fetched again, one more request; the xml and the icon
        // still match their md5 and are not requested.
        assertEquals(datRequests + 1, requests("ar/targets.dat"));
        assertEquals(xmlRequests, requests("ar/targets.xml"));
        assertEquals(iconRequests, requests("icons/icon_inspire_off.png"));
        // The corrupted file now holds the served bytes again.
        assertArrayEquals(served("ar/targets.dat"), Files.readAllBytes(dat.toPath()));

        // 0.3 s on, the content refresh timer refreshes the content by itself.
        int auths = TestSupport.SERVER.getRequests(BackendServer.AUTH_PATH).size();
        // A new auth request with no call from the test can only come from the content refresh
        // timer.
        TestSupport.waitFor("timed refresh", () -> TestSupport.SERVER.getRequests(BackendServer.AUTH_PATH).size() > auths);
        // With the period back at 3600 s, a fire date more than 600000 ms (10 minutes) ahead shows
        // the timer was planned from the new period rather than 0.3 s.
        App.getSharedPreferences().edit().putString("contentRefreshPeriod", "3600").commit();
        TestSupport.waitFor("next refresh planned", () -> DataLoader.contentRefreshTimerFireDate > System.currentTimeMillis() + 600000);
    }

    @Test
    public void inactiveVersionIsAnnounced() {
        config();
        // With only "0.9" active, the test expects the app's own version to be refused.
        TestSupport.SERVER.setActiveVersions("0.9");
        final boolean[] failed = {false};
        // The second argument is the callback the test expects when the config is refused.
        DataLoader.downloadConfigData(null, () -> failed[0] = true);
        TestSupport.waitFor("config refused", () -> failed[0]);
        // Unboxing a null count throws, so this also asserts VersionInactive was posted.
        int announced = broadcasts.get("VersionInactive");
        // timing() throws when no such hit exists, so this call alone is the check.
        timing("Config", "Version inactive");

        // All three flags are expected false for an inactive version.
        assertArrayEquals(new boolean[3], authenticate());
        assertTrue(broadcasts.get("VersionInactive") > announced);
        timing("Auth", "Version inactive");
    }

    @Test
    public void changedContentWithoutItsContentPackStillCompletesTheLogin() throws Exception {
        config();
        // A content change announced with nothing to download for it.
        String body = "{\"versionExists\":\"success\",\"userExists\":true,\"auth\":\"success\",\"ms\":{},\"contentChanged\":true}";
        // authUrl is pointed at the one-shot socket so this auth answer bypasses the backend
        // server; body.length() equals its byte count because the body is ASCII.
        App.getSharedPreferences().edit().putString("authUrl", serveOnce("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body)).commit();
        assertArrayEquals(new boolean[] {true, true, true}, authenticate());

        // An overlay item without its thumbnails drops that module only; the rest is kept.
        ContentItemList.updateModules(new JSONArray("[{\"ContentID\":\"900\",\"ModuleType\":\"Overlay Gallery\",\"ModuleData\":[{\"OverlayImage\":{\"URL\":\"o.png\"}}]},"
                + "{\"ContentID\":\"901\",\"ModuleType\":\"HTML\",\"ModuleData\":\"<p>Hi</p>\"}]"));
        // Module 900 is dropped, while 901 from the same array is kept with its data.
        assertNull(ContentItemList.getModuleByID("900"));
        assertEquals("<p>Hi</p>", ContentItemList.getModuleByID("901").moduleData);
    }

    @Test
    public void aTimedOutRequestLeavesTheNextOneItsOwnRetry() throws Exception {
        // Null listeners are enough because the request is never sent; only its retry policy is
        // read.
        Request<byte[]> first = new ByteArrayRequestOperation(Request.Method.GET, "http://127.0.0.1/a", null, null, null);
        // Simulates a timeout on the first request, which advances that request's retry count and
        // timeout.
        first.getRetryPolicy().retry(new TimeoutError());
        Request<byte[]> next = new ByteArrayRequestOperation(Request.Method.GET, "http://127.0.0.1/b", null, null, null);
        // A fresh count and the 60000 ms timeout on the next request show the first one's retry
        // state did not carry over.
        assertEquals(0, next.getRetryPolicy().getCurrentRetryCount());
        assertEquals(60000, next.getTimeoutMs());
    }

    @Test
    public void aDownloadCutOffMidwayLeavesNoPartFile() throws Exception {
        // The part file the download writes before it is moved to cut.png.
        File temp = new File(Archiver.getArchivePath() + "cut.png.temp");
        // The chunk header "a" announces 10 bytes, "0123456789" delivers them, and the socket
        // closes without the final zero-size chunk, so the body ends midway.
        DownloadOperation operation = new DownloadOperation(App.CONTEXT, serveOnce("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n"),
                temp.getPath(), Archiver.getArchivePath() + "cut.png");
        operation.execute();
        TestSupport.waitFor("download", operation::isFinished);
        assertFalse(temp.exists());
    }

    @Test
    public void removedObserversHearNoMore() {
        // Clears every observer, including the ones this test added in setUp.
        BroadcastCenter.getInstance().removeAllObservers();
        BroadcastCenter.getInstance().postBroadcast("ContentRefreshed", null);
        // 100 ms on the main looper gives any queued delivery time to run before the check.
        TestSupport.idleFor(100);
        assertFalse(broadcasts.containsKey("ContentRefreshed"));
    }

    /** Answers one request with the given response, then closes the connection. */
    private static String serveOnce(String response) throws Exception {
        // Port 0 lets the system choose a free port, which the returned URL uses.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // Both sockets are closed after one exchange, so a second request to the URL cannot
            // connect.
            try (ServerSocket closing = server; Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                int length = 0;
                // Reads header lines up to the blank line, taking the number after
                // "content-length:", whose 15 characters the substring skips.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                // Consumes the request body before the reply is written.
                in.skip(length);
                // The response is sent as given, status line and headers included, so the caller
                // controls the framing.
                socket.getOutputStream().write(response.getBytes());
            } catch (Exception ignored) {
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /**
     * The bytes the server serves for a path under its files directory.
     */
    private static byte[] served(String path) throws Exception {
        return Files.readAllBytes(new File(TestSupport.SERVER.getDataDir(), "files/" + path).toPath());
    }

    /**
     * Requests the server recorded for a path under FILES_PATH.
     */
    private static int requests(String path) {
        return TestSupport.SERVER.getRequests(BackendServer.FILES_PATH + path).size();
    }

    /**
     * Matches hit type "timing", category "API Requests" and the given variable and label by their
     * Measurement Protocol keys, and returns the first such hit.
     */
    private static Map<String, String> timing(String variable, String label) {
        for (Map<String, String> hit : GoogleAnalytics.getStandInHits())
            if ("timing".equals(hit.get("&t")) && "API Requests".equals(hit.get("&utc")) && variable.equals(hit.get("&utv")) && label.equals(hit.get("&utl")))
                return hit;
        // The message lists every recorded hit to show what did arrive.
        throw new AssertionError("no timing " + variable + " " + label + " in " + GoogleAnalytics.getStandInHits());
    }
}
