package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.function.BooleanSupplier;

import me.caldetro.sdk.Caldetro;
import me.wildfire.apiwrapper.Api;
import me.wildfire.apiwrapper.ApiWrapper;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the vendor API stand-in, started once in-process, and the settings that point the
 * clients at it.
 */
public final class StandIn {
    public static final String APP_ID = "caldetro-share";
    public static final String SECRET = "share-secret-0001";

    private static VendorApiServer server;

    private StandIn() {
    }

    public static synchronized VendorApiServer server() throws Exception {
        if (server == null) {
            server = new VendorApiServer(0);
        }
        return server;
    }

    /**
     * A fresh ApiWrapper with the test app's credentials; every client points at the stand-in. As
     * in a new process, LocalBroadcastManager forgets the Application of an earlier test.
     */
    public static void pointClients() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        String url = server().baseUrl();
        ApiWrapper.INSTANCE.setApi(new Api());
        ApiWrapper.INSTANCE.setAppId(APP_ID).setSecret(SECRET);
        ApiWrapper.INSTANCE.getApi().setBaseUrl(url);
        me.wildfire.mobilecashbackalert.Api.Companion.setBaseConceptsUrl(url);
        Caldetro.prodUrl = url;
        Caldetro.devUrl = url;
    }

    /** Runs the main looper until the condition holds: background work answers through it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
