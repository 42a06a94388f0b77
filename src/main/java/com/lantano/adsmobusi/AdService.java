/*
 * Makes the library's HTTP calls against baseUrl: ad fetches parse the JSON body into AdInfo
 * objects, reports are sent without a result, and the connection check pings the server. Each
 * method builds its address with url, reads the body with request, and maps IOException or
 * JSONException to null or false, while the reports only log, so callers see every failure as a
 * missing result. baseUrl is static state shared by every call and must be set before the first
 * one.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.util.Pair;

import com.lantano.adsmobusi.utils.ConnectivityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

final class AdService {

    /** Base address of the ad server, such as "http://host:port"; set by the library's caller. */
    static String baseUrl;

    private AdService() {
    }

    static AdInfo fetchAdInfo(Context context, String userAgent, String appId) {
        try {
            // The app id becomes one path segment; URLEncoder uses form encoding, so a space
            // becomes '+' and a '/' becomes %2F.
            String path = "/ad/" + URLEncoder.encode(appId, "UTF-8");
            // RequestParams is built here on the calling thread; only IOException and
            // JSONException are caught, so a LantanoRuntimeException from its constructor reaches
            // the caller.
            return new AdInfo(new JSONObject(request(url(path, new RequestParams(context).buildRequestParams()), userAgent)));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * placementId and company must not be null, since url passes each value to URLEncoder.encode,
     * which throws NullPointerException; the query keeps this order, e.g.
     * placement=banner&company=X&width=1080.
     */
    static AdInfo[] fetchAdInfos(String userAgent, String placementId, String company, int width) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("placement", placementId));
        params.add(new Pair<>("company", company));
        params.add(new Pair<>("width", String.valueOf(width)));
        try {
            // An empty JSON array gives an empty array, not null; toArray(new AdInfo[0]) allocates
            // an array sized to the list.
            return parseAdList(request(url("/ads", params), userAgent)).toArray(new AdInfo[0]);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * One slot parameter per slot, repeated in slot order, e.g.
     * advId=<id>&slot=interstitial&slot=banner; no User-Agent header is set for this request.
     */
    static ArrayList<AdInfo> fetchAdList(String advId, AdSlot[] slots) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("advId", advId));
        for (AdSlot slot : slots) {
            params.add(new Pair<>("slot", slot.getPlacementId()));
        }
        try {
            return parseAdList(request(url("/adlist", params), null));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Returns false without any request when there is no connected active network; otherwise true
     * only if /ping answers with a 2xx status.
     */
    static boolean checkConnection(Context context) {
        if (ConnectivityUtils.getConnectionWirelessType(context) == null) {
            return false;
        }
        try {
            // No query is needed, so baseUrl is joined directly; the body is ignored.
            request(baseUrl + "/ping", null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The tracking URL is requested as given, not joined to baseUrl; a malformed URL or error
     * status is only logged, so the caller cannot tell that the report failed.
     */
    static void reportEvent(String trackingUrl) {
        try {
            request(trackingUrl, null);
        } catch (IOException e) {
            LantanoAdLog.d("Event report failed: " + e);
        }
    }

    /**
     * A null name or value makes URLEncoder.encode throw NullPointerException, which the
     * IOException catch does not cover.
     */
    static void reportPair(String eventName, String eventValue) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("name", eventName));
        params.add(new Pair<>("value", eventValue));
        try {
            request(url("/pair", params), null);
        } catch (IOException e) {
            LantanoAdLog.d("Pair report failed: " + e);
        }
    }

    /**
     * Every element must be an object with id and trackingUrl, otherwise the whole list fails with
     * JSONException; a body holding a JSON object instead of an array fails too.
     */
    private static ArrayList<AdInfo> parseAdList(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        ArrayList<AdInfo> adlist = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            adlist.add(new AdInfo(array.getJSONObject(i)));
        }
        return adlist;
    }

    /**
     * Appends params in list order, '?' before the first and '&' before the rest, with name and
     * value form-encoded; e.g. [(name, level), (value, 3)] on /pair gives
     * <baseUrl>/pair?name=level&value=3, and an empty list gives baseUrl plus path.
     */
    private static String url(String path, ArrayList<Pair<String, String>> params) throws IOException {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        for (int i = 0; i < params.size(); i++) {
            url.append(i == 0 ? '?' : '&').append(URLEncoder.encode(params.get(i).first, "UTF-8"))
                    .append('=').append(URLEncoder.encode(params.get(i).second, "UTF-8"));
        }
        return url.toString();
    }

    /** Requests the URL and answers its body; an error status is an IOException. */
    private static String request(String url, String userAgent) throws IOException {
        // openConnection does not connect yet; the header has to be set before getResponseCode,
        // which sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // Integer division keeps only 2xx statuses: 204/100 is 2 and passes, while 404/100 is
            // 4 and throws, so a 404 becomes a failed fetch.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until end of stream in 4 KB chunks; the whole body is held in memory and
            // decoded as UTF-8 whatever charset the response declares.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs after a normal return and after the error-status throw alike, so the connection
            // is released on both paths.
            connection.disconnect();
        }
    }
}
