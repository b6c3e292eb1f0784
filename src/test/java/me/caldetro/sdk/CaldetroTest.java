package me.caldetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.api.ApiModule;
import me.caldetro.sdk.models.Commission;
import me.caldetro.sdk.models.Merchant;
import me.caldetro.sdk.models.Vanity;
import me.caldetro.sdk.services.CaldetroForegroundService;
import me.wildfire.apiwrapper.ApiWrapper;
import me.wildfire.apiwrapper.ApiWrapperException;
import me.wildfire.mobilecashbackalert.ClientInfo;
import me.wildfire.mobilecashbackalert.MobileCashbackAlert;
import me.wildfire.mobilecashbackalert.NotificationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CaldetroTest {
    private Application app;
    private Caldetro sdk;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIn.pointClients();
        ApiModule.INSTANCE.init(app);
        sdk = Caldetro.create();
    }

    private final SimpleListener envListener = new SimpleListener() {
        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onFailure(ApiError error) {
            results.add(error);
        }
    };

    private final VanityListener vanityListener = new VanityListener() {
        @Override
        public void onSuccess(Vanity vanity) {
            results.add(vanity);
        }

        @Override
        public void onFailure(ApiError error) {
            results.add(error);
        }
    };

    private Object next() throws InterruptedException {
        int size = results.size();
        StandIn.waitFor(() -> results.size() > size);
        return results.get(size);
    }

    @Test
    public void setEnvRegistersTheDeviceOrReportsTheRefusal() throws Exception {
        sdk.setEnv("dev", 2, envListener);
        assertEquals("ok", next());
        String token = ApiWrapper.INSTANCE.getDevice().getDeviceToken();
        assertEquals(token, ApiModule.INSTANCE.getSharedPrefsUtil().getDeviceToken());
        assertEquals(token, ApiModule.INSTANCE.getSharedPrefsUtil().getSenderToken());

        ApiWrapper.INSTANCE.setSecret("wrong");
        sdk.setEnv("prod", 2, envListener);
        ApiError error = (ApiError) next();
        assertEquals(ApiWrapperException.IO_EXCEPTION, error.getStatus());
        // Post reports the 401 as the JDK words it for a streamed body
        assertTrue(error.getMessage(), error.getMessage().contains("server authentication"));
    }

    @Test
    public void createVanityUrlWithAndWithoutADesiredVanity() throws Exception {
        ApiWrapper.INSTANCE.createDevice();
        Vanity plain = sdk.createVanityUrl("https://shop.example/a", null);
        assertEquals("https://shop.example/a", plain.getOriginalUrl());
        assertTrue(plain.getVanityUrl().startsWith(StandIn.server().baseUrl() + "/"));

        String wanted = "mine-" + UUID.randomUUID().toString().substring(0, 8);
        sdk.createVanityUrl("https://shop.example/b", wanted, vanityListener);
        assertEquals(StandIn.server().baseUrl() + "/" + wanted, ((Vanity) next()).getVanityUrl());

        // a taken vanity is refused in both forms
        sdk.createVanityUrl("https://shop.example/c", wanted, vanityListener);
        assertTrue(((ApiError) next()).getMessage().contains("409"));
        try {
            sdk.createVanityUrl("https://shop.example/c", wanted);
            fail();
        } catch (ApiWrapperException e) {
            assertTrue(e.getMessage().contains("409"));
        }
    }

    @Test
    public void merchantsAndCommissionDetailsComeFromTheApi() throws Exception {
        ApiWrapper.INSTANCE.createDevice();
        sdk.getMerchants(Arrays.asList(11L, 12L), new MerchantListener() {
            @Override
            public void onSuccess(List<Merchant> merchants) {
                results.add(merchants);
            }

            @Override
            public void onFailure(ApiError error) {
                results.add(error);
            }
        });
        @SuppressWarnings("unchecked")
        List<Merchant> merchants = (List<Merchant>) next();
        assertEquals("Example Shop", merchants.get(0).getName());
        assertEquals("flatstore.example", merchants.get(1).getDomain());

        sdk.createVanityUrl("https://www.shop.example/shoes", null);
        sdk.createVanityUrl("https://flatstore.example/bag", null);
        sdk.createVanityUrl("https://other.example/", null);
        sdk.getCommissionStatsDetails(new CommissionStatDetailsListener() {
            @Override
            public void onSuccess(List<Commission> commissions) {
                results.add(commissions);
            }

            @Override
            public void onFailure(ApiError error) {
                results.add(error);
            }
        });
        @SuppressWarnings("unchecked")
        List<Commission> commissions = (List<Commission>) next();
        assertEquals(2, commissions.size());
        assertEquals("Example Shop", commissions.get(0).getMerchantName());
        assertEquals("5%", commissions.get(0).getAmount());
        assertEquals("2.50 USD", commissions.get(1).getAmount());
    }

    @Test
    public void monitoringSwitches() throws Exception {
        MobileCashbackAlert.INSTANCE.init(app, new ClientInfo(StandIn.APP_ID, StandIn.SECRET,
                ApiWrapper.RuntimeEnvironment.prod, 24, 1.0, new NotificationData(), false));
        android.content.SharedPreferences alerts = app.getSharedPreferences("mobilecashbackalert", Context.MODE_PRIVATE);
        sdk.enableClipboardMonitoring();
        assertTrue(sdk.isClipboardMonitoringEnabled());
        sdk.startInputMonitor();
        assertTrue(alerts.getBoolean("url_processing", false));
        sdk.startClipboardMonitoringService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CaldetroForegroundService.class.getName(), started.getComponent().getClassName());

        sdk.stopMonitoring();
        assertFalse(sdk.isClipboardMonitoringEnabled());
        assertFalse(alerts.getBoolean("url_processing", true));
        assertEquals(CaldetroForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void uuidIsKeptAndFcmTokenStartsEmpty() {
        String uuid = sdk.getUuid();
        assertEquals(uuid, Caldetro.create().getUuid());
        assertNull(sdk.getFcmToken());
    }
}
