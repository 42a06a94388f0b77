/*
 * Runs each background task of the library once, in order, against a local stub ad server with
 * Robolectric as the Android host, and prints what the callbacks, the network monitor, the request
 * builder and the server report. Every task goes through run, which waits for its background work
 * and then drains the main looper, so the callback has fired before the next step starts.
 * onAdInfoReceived keeps the ad in received, and the event report uses its tracking URL, so
 * AdInfoTask must come first and must succeed. The GIF part then polls the main looper for the
 * frames that the animation thread posts.
 */
package com.lantano.adsmobusi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubs.ShadowAdvertisingIdClient;
import stubs.StubAdServer;

/**
 * The README's example: runs each of the library's jobs once against the stub ad server, with Robolectric as the
 * Android host. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class)
public class Example implements AdInfoCallback, AdInfosCallback, AdListCallback {

    /**
     * Set only by onAdInfoReceived; if the app ad fetch fails it stays null and the event report
     * step throws NullPointerException.
     */
    private AdInfo received;

    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer(0);
        // AdService reads this static URL on every call, so it must point at the server before any
        // task runs; port 0 lets the system choose a free port.
        AdService.baseUrl = server.getBaseUrl();
        Application context = RuntimeEnvironment.getApplication();
        // RequestParams throws without both of these permissions, as AdsLibraryTest checks, so
        // they are granted before any task builds it.
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        // The cast passes the Context array itself as the varargs array, so the task receives the
        // context as its first parameter, and it avoids the inexact-argument warning.
        run(new ConnectionCheckTask(), (Object[]) new Context[] {context});
        System.out.println("connection type: " + NetworkMonitor.getInstance().getConnectionType());
        System.out.println("request parameters: " + new RequestParams(context).buildRequestParams());

        run(new AdInfoTask(context, "com.example.news", this));
        // AdInfosTask sends the company stored in default shared preferences, so it must be
        // written before that task runs; commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("company", "Acme").commit();
        run(new AdInfosTask(context, "banner", this));
        run(new AdListTask(context, new AdSlot[] {new AdSlot("interstitial"), new AdSlot("banner")}, this));
        // Uses the tracking URL from the first step's ad, so the server records a /track/ request
        // for it.
        run(new EventReportTask(received.getTrackingUrl()));
        run(new PairReportTask("level", "3"));

        GifImageView view = new GifImageView(context);
        try (InputStream in = Example.class.getResourceAsStream("/creative.gif")) {
            view.setGifData(in.readAllBytes());
        }
        view.startAnimation();
        System.out.println("GIF size: " + view.getGifWidth() + "x" + view.getGifHeight());
        Set<String> colours = new LinkedHashSet<>();
        // Polls at most 100 times, 20 ms apart (about two seconds), until three distinct colours
        // are seen; each idle runs the frame updates posted to the main looper.
        for (int i = 0; i < 100 && colours.size() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (view.getDrawable() != null) {
                // Prints the ARGB top-left pixel as eight hex digits; the LinkedHashSet keeps
                // colours in the order they first appeared.
                colours.add(String.format("#%08X", ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0)));
            }
        }
        System.out.println("GIF frames shown: " + colours);

        System.out.println("the stub ad server recorded:");
        server.getRequests().forEach(request -> System.out.println("  " + request));
        server.stop();
    }

    /**
     * Starts the task, blocks until its background work ends (TimeoutException after ten seconds,
     * ExecutionException if it threw), then idles the main looper so onPostExecute and the
     * callback run before returning.
     */
    private static void run(AsyncTask task, Object... params) throws Exception {
        task.execute(params);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void onAdInfoReceived(AdInfo adInfo) {
        received = adInfo;
        System.out.println("ad for the app: " + adInfo.getId() + ", tracking " + adInfo.getTrackingUrl());
    }

    @Override
    public void onAdInfoFailed() {
        System.out.println("ad for the app: failed");
    }

    @Override
    public void onAdInfosReceived(AdInfo[] adInfos) {
        System.out.println("ads of the placement: " + Arrays.stream(adInfos).map(AdInfo::getId).toList());
    }

    @Override
    public void onAdInfosFailed() {
        System.out.println("ads of the placement: failed");
    }

    @Override
    public void onAdListReceived(ArrayList<AdInfo> adList) {
        System.out.println("ads of the slots: " + adList.stream().map(AdInfo::getId).toList());
    }

    @Override
    public void onAdListFailed() {
        System.out.println("ads of the slots: failed");
    }
}
