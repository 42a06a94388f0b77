/*
 * Stand-in for Google Play services, for the example and the tests: a Robolectric shadow of AdvertisingIdClient
 * that answers the device's advertising id, one random UUID made once per run. Where a test does not name it
 * in @Config(shadows = ...), the real client runs and fails, as on a device without Google Play services.
 */
package stubs;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

    public static final String ADVERTISING_ID = UUID.randomUUID().toString();

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        // Never throws and ignores the context; the real client throws on the main thread.
        return new AdvertisingIdClient.Info(ADVERTISING_ID, false);
    }
}
