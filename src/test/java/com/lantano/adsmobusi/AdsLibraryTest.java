/*
 * Robolectric tests of the library. setUp starts a fresh StubAdServer on a free port, points
 * AdService at it, grants INTERNET and ACCESS_NETWORK_STATE and clears the shared NetworkMonitor,
 * so no state leaks from one test into the next. Tests drive each task through run, which waits
 * for its background work and idles the main looper so the results have reached Callbacks before
 * the assertions. The requests the server records show what was sent. Tests that need an
 * advertising id add ShadowAdvertisingIdClient; without it the real Play services client fails,
 * and adAndAdListFailWithoutGooglePlayServices relies on that.
 */
package com.lantano.adsmobusi;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.ViewGroup;

import com.lantano.adsmobusi.exceptions.LantanoRuntimeException;
import com.lantano.adsmobusi.utils.ConnectionType;
import com.lantano.adsmobusi.utils.ConnectivityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubs.ShadowAdvertisingIdClient;
import stubs.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class AdsLibraryTest {

    /** A 4x3 red GIF with no Graphics Control Extension. */
    private static final byte[] PLAIN_GIF = HexFormat.of().parseHex("47494638376104000300810000ff0000000000000000"
            + "0000002c00000000040003000008080001081c48506040003b");
    /**
     * Opaque red in the 0xAARRGGBB form that Bitmap.getPixel returns.
     */
    private static final int RED = 0xFFFF0000;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test, so result and failures start at null and 0
     * every time.
     */
    private final Callbacks callbacks = new Callbacks();
    private StubAdServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubAdServer(0);
        // baseUrl is static, so each test resets it to its own server; tests that change it rely
        // on this reset.
        AdService.baseUrl = server.getBaseUrl();
        shadowOf(context).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        // Clears the singleton so a connection type left by an earlier test cannot satisfy or
        // break an assertion.
        NetworkMonitor.getInstance().updateConnectionType(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    public void fetchesTheAdForAnApp() throws Exception {
        // The server answers /ad/<appId> with the ad listed for that app, here ad-2, and joins its
        // tracking path to the server's own base URL.
        run(new AdInfoTask(context, "com.example.game", callbacks));
        AdInfo ad = (AdInfo) callbacks.result;
        assertEquals("ad-2", ad.getId());
        assertEquals(server.getBaseUrl() + "/track/ad-2", ad.getTrackingUrl());
        // Index 0 is the fetch itself, so AdInfoTask sends nothing to the server before it.
        StubAdServer.Request request = server.getRequests().get(0);
        assertEquals("/ad/com.example.game", request.path());
        assertTrue(request.query().contains("advId=" + ShadowAdvertisingIdClient.ADVERTISING_ID));
        // Checks that AdInfoTask sends WebView's default user agent, the value
        // ConnectivityUtils.getUserAgent returns.
        assertEquals(ConnectivityUtils.getUserAgent(context), request.userAgent());
    }

    @Test
    public void fetchesTheAdsOfAPlacement() throws Exception {
        // Written synchronously so the task finds the company when it builds its query.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("company", "Acme").commit();
        run(new AdInfosTask(context, "banner", callbacks));
        assertEquals(List.of("ad-1", "ad-2"), ids(Arrays.asList((AdInfo[]) callbacks.result)));
        // Checks the parameter order AdService builds and that width is the display width in
        // pixels.
        assertEquals("placement=banner&company=Acme&width=" + context.getResources().getDisplayMetrics().widthPixels,
                server.getRequests().get(0).query());
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    @SuppressWarnings("unchecked")
    public void fetchesAnAdForEachSlotInSlotOrder() throws Exception {
        run(new AdListTask(context, new AdSlot[] {new AdSlot("interstitial"), new AdSlot("banner")}, callbacks));
        // The answer follows slot order, not the order of the ads: ad-3 for interstitial comes
        // before ad-1 for banner.
        assertEquals(List.of("ad-3", "ad-1"), ids((List<AdInfo>) callbacks.result));
        assertEquals("advId=" + ShadowAdvertisingIdClient.ADVERTISING_ID + "&slot=interstitial&slot=banner",
                server.getRequests().get(0).query());
    }

    @Test
    public void checksTheConnection() throws Exception {
        // No advertising-id shadow is needed here; Robolectric's default active network is a
        // connected mobile one, hence MOBILE below.
        run(new ConnectionCheckTask(), (Object[]) new Context[] {context});
        assertEquals(ConnectionType.MOBILE, NetworkMonitor.getInstance().getConnectionType());
        assertEquals("/ping", server.getRequests().get(0).path());
    }

    @Test
    public void reportsAnEventToItsTrackingUrl() throws Exception {
        // The full URL is passed unchanged, so the recorded path is exactly the tracking path.
        run(new EventReportTask(server.getBaseUrl() + "/track/ad-3"));
        assertEquals("/track/ad-3", server.getRequests().get(0).path());
    }

    @Test
    public void reportsAPair() throws Exception {
        run(new PairReportTask("level", "3"));
        assertEquals("/pair", server.getRequests().get(0).path());
        // Name comes before value in the query, in the order reportPair adds them.
        assertEquals("name=level&value=3", server.getRequests().get(0).query());
    }

    @Test
    public void showsTheFramesOfAnAnimatedGifAndStopsWhenRemoved() throws Exception {
        // Attached to an activity's window so that removing it later detaches it; the test expects
        // that detach to end the animation thread.
        GifImageView view = new GifImageView(context);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // creative.gif is a test resource; the assertions below expect it to be 4x3 with red,
        // green and blue frames.
        try (InputStream in = getClass().getResourceAsStream("/creative.gif")) {
            view.setGifData(in.readAllBytes());
        }
        view.startAnimation();
        assertEquals(4, view.getGifWidth());
        assertEquals(3, view.getGifHeight());
        Set<Integer> shown = new HashSet<>();
        // At most 300 polls 10 ms apart (about three seconds) until three different colours
        // appear; each idle runs the frame updates posted by the animation thread.
        for (int i = 0; i < 300 && shown.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (view.getDrawable() != null) {
                shown.add(pixel(view));
            }
        }
        // Set equality, so neither the order of frames nor repeats matter.
        assertEquals(Set.of(RED, 0xFF00FF00, 0xFF0000FF), shown);

        // Captured before removal so the join below waits on the thread that was actually running.
        Thread animation = view.animationThread;
        ((ViewGroup) view.getParent()).removeView(view);
        // Waits at most two seconds; isAlive then tells whether detaching stopped the thread, not
        // merely that the join timed out.
        animation.join(2000);
        assertFalse(animation.isAlive());
        // Marks the view recycled and calls run on the test thread, then idles the looper; the
        // test expects this path to release the decoder.
        view.recycled = true;
        view.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.decoder);
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    public void buildsTheRequestParametersWithoutNullValues() {
        // Expected order and values: appId is the package name, option is sdk_ips, connection is
        // mobile from Robolectric's default network and carrierCode is present but empty, while
        // lat and long are absent because fine-location permission is not granted.
        assertEquals(List.of("appId=" + context.getPackageName(), "option=sdk_ips",
                        "advId=" + ShadowAdvertisingIdClient.ADVERTISING_ID, "connection=mobile", "carrierCode="),
                pairs(new RequestParams(context).buildRequestParams()));
    }

    @Test
    public void adAndAdListFailWithoutGooglePlayServices() throws Exception {
        // Without the advertising-id shadow the real client fails, so both tasks report failure
        // before any request is sent.
        run(new AdInfoTask(context, "com.example.news", callbacks));
        run(new AdListTask(context, new AdSlot[] {new AdSlot("banner")}, callbacks));
        assertEquals(2, callbacks.failures);
        // Empty log: nothing reached the server, so the failure came before the HTTP call.
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    public void unknownIdsBadAnswersAndNoServerEndInFailure() throws Exception {
        // An unknown app id makes the server answer 404; the video placement has no ads, which
        // gives an empty answer and also a 404.
        run(new AdInfoTask(context, "com.example.unknown", callbacks));
        run(new AdInfosTask(context, "video", callbacks));
        // One unknown slot turns the whole list into a 404, so no partial list comes back.
        run(new AdListTask(context, new AdSlot[] {new AdSlot("banner"), new AdSlot("video")}, callbacks));
        // Prefixing /track turns the request into /track/ads, which the server answers 200 with
        // the non-JSON body ok, so parsing fails with JSONException.
        AdService.baseUrl = server.getBaseUrl() + "/track";
        run(new AdInfosTask(context, "banner", callbacks));
        // With the server stopped the request cannot connect, which is an IOException.
        server.stop();
        AdService.baseUrl = server.getBaseUrl();
        run(new AdInfosTask(context, "banner", callbacks));
        // The ping fails too, so the connection type stays null although the network is connected.
        run(new ConnectionCheckTask(), (Object[]) new Context[] {context});
        // One failure for each task above except the connection check, which reports through
        // NetworkMonitor instead of a callback.
        assertEquals(5, callbacks.failures);
        assertNull(callbacks.result);
        assertNull(NetworkMonitor.getInstance().getConnectionType());
    }

    @Test
    public void aBlankPairSendsNothing() throws Exception {
        // AdService.reportPair would send a blank name as an ordinary request, so an empty log
        // shows that the task drops such pairs before calling it.
        run(new PairReportTask(" ", "3"));
        run(new PairReportTask("level", null));
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void requestParamsNeedBothPermissionsAndFineLocationForLatLong() {
        // Each required permission is missing in turn, and each gap alone must make the
        // constructor throw.
        shadowOf(context).denyPermissions(ACCESS_NETWORK_STATE);
        assertThrows(LantanoRuntimeException.class, () -> new RequestParams(context));
        shadowOf(context).denyPermissions(INTERNET);
        shadowOf(context).grantPermissions(ACCESS_NETWORK_STATE);
        assertThrows(LantanoRuntimeException.class, () -> new RequestParams(context));
        // Restores INTERNET so the location part runs with both required permissions granted.
        shadowOf(context).grantPermissions(INTERNET);

        // A last known location on the passive provider, with values that print exactly, so
        // lat=48.5 and long=2.25 can be matched as strings.
        Location location = new Location("passive");
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled("passive", true);
        shadowOf(locationManager).setLastKnownLocation("passive", location);
        // With only the two base permissions granted, the location must not be reported.
        assertFalse(pairs(new RequestParams(context).buildRequestParams()).contains("lat=48.5"));
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION);
        List<String> params = pairs(new RequestParams(context).buildRequestParams());
        assertTrue(params.contains("lat=48.5"));
        assertTrue(params.contains("long=2.25"));
    }

    @Test
    public void connectionTypeFollowsTheActiveNetwork() {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network info with subtype 0 that is marked available.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectionType.WIFI, ConnectivityUtils.getConnectionWirelessType(context));
        // With no active network the type is null and checkConnection returns false without
        // pinging, as the empty request log confirms.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertNull(ConnectivityUtils.getConnectionWirelessType(context));
        assertFalse(AdService.checkConnection(context));
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void aGifWithoutControlExtensionShowsAndNoGifLeavesNoDecoder() throws Exception {
        GifImageView view = new GifImageView(context);
        // Bytes that are not a GIF at all must leave no decoder.
        view.setGifData("no gif".getBytes());
        assertNull(view.decoder);
        // A short byte string the decoder is expected to reject, again leaving no decoder.
        view.setGifData(HexFormat.of().parseHex("474946383961040003000000003b"));
        assertNull(view.decoder);

        view.setGifData(PLAIN_GIF);
        view.startAnimation();
        // Polls for up to about three seconds until the first frame has been set.
        for (int i = 0; i < 300 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(RED, pixel(view));
        // After a pause, counts the tasks queued on the main looper, capped at 100; fewer than
        // five shows the animation thread is not posting frame updates in a tight loop when the
        // GIF sets no delay.
        Thread.sleep(50);
        int posts = 0;
        while (!shadowOf(Looper.getMainLooper()).isIdle() && posts < 100) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            posts++;
        }
        assertTrue(posts < 5);
        Thread animation = view.animationThread;
        // Runs RecycleTask on this thread, then gives the animation thread up to two seconds to
        // end so it does not outlive the test.
        new RecycleTask(view).run();
        animation.join(2000);
    }

    /**
     * Same steps as Example.run: execute, wait up to ten seconds with get, then idle the main
     * looper so callbacks have run before the assertions.
     */
    private static void run(AsyncTask task, Object... params) throws Exception {
        task.execute(params);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Top-left ARGB pixel of the bitmap on show; a drawable that is not a BitmapDrawable throws
     * ClassCastException here.
     */
    private static int pixel(GifImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static List<String> ids(List<AdInfo> adList) {
        return adList.stream().map(AdInfo::getId).toList();
    }

    /**
     * Flattens params to name=value strings for order-sensitive comparison; a null value would
     * print as null.
     */
    private static List<String> pairs(ArrayList<Pair<String, String>> params) {
        return params.stream().map(pair -> pair.first + "=" + pair.second).toList();
    }

    /** Keeps what the tasks hand back. */
    private static final class Callbacks implements AdInfoCallback, AdInfosCallback, AdListCallback {
        /**
         * The last success of any kind, cast by each test to the type it expects; stays null while
         * every call fails.
         */
        Object result;
        /**
         * Counts failure callbacks from all three interfaces together.
         */
        int failures;

        @Override
        public void onAdInfoReceived(AdInfo adInfo) {
            result = adInfo;
        }

        @Override
        public void onAdInfoFailed() {
            failures++;
        }

        @Override
        public void onAdInfosReceived(AdInfo[] adInfos) {
            result = adInfos;
        }

        @Override
        public void onAdInfosFailed() {
            failures++;
        }

        @Override
        public void onAdListReceived(ArrayList<AdInfo> adList) {
            result = adList;
        }

        @Override
        public void onAdListFailed() {
            failures++;
        }
    }
}
