package me.wildfire.apiwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import me.wildfire.apiwrapper.public_models.Concepts;
import me.wildfire.apiwrapper.public_models.Content;
import me.wildfire.apiwrapper.public_models.Vanity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ApiWrapperTest {

    @Before
    public void setUp() throws Exception {
        StandIn.pointClients();
    }

    @Test
    public void createDeviceIsSignedAndAccepted() throws Exception {
        String body = ApiWrapper.INSTANCE.createDevice();
        String token = ApiWrapper.INSTANCE.getDevice().getDeviceToken();
        assertTrue(body.contains(token));
        assertFalse(token.isEmpty());
        // a second call sends the held token and gets the same device back
        ApiWrapper.INSTANCE.createDevice();
        assertEquals(token, ApiWrapper.INSTANCE.getDevice().getDeviceToken());
    }

    @Test
    public void getConceptPagesThroughTheCursor() throws Exception {
        Concepts first = ApiWrapper.INSTANCE.getConcept("merchant", null, 2, 1, null, ApiWrapper.SORT.rank);
        assertEquals("Example Shop", first.getConcepts().get(0).getValue());
        assertEquals("Flat Store", first.getConcepts().get(1).getValue());
        assertEquals("2", first.getNextCursor());
        // the last page has no next cursor, and its concepts still come back
        Concepts last = ApiWrapper.INSTANCE.getConcept("merchant", null, 2, 1, first.getNextCursor(), ApiWrapper.SORT.rank);
        assertEquals("Euro Shop", last.getConcepts().get(0).getValue());
        assertNull(last.getNextCursor());
        Concepts byQuery = ApiWrapper.INSTANCE.getConcept("shop", 1, 1, null, ApiWrapper.SORT.date);
        assertEquals("Euro Shop", byQuery.getConcepts().get(0).getValue());
    }

    @Test
    public void createVanityNeedsADevice() throws Exception {
        try {
            ApiWrapper.INSTANCE.createVanity("https://shop.example/shoes");
            fail();
        } catch (ApiWrapperException e) {
            assertEquals(ApiWrapperException.DEVICE_NOT_CREATED, e.getStatusCode());
        }
        ApiWrapper.INSTANCE.createDevice();
        Vanity vanity = ApiWrapper.INSTANCE.createVanity("https://shop.example/shoes");
        assertEquals("https://shop.example/shoes", vanity.getOriginalUrl());
        assertTrue(vanity.getVanityUrl().startsWith(StandIn.server().baseUrl() + "/"));
    }

    @Test
    public void setDeviceXidIsStoredOnTheDevice() throws Exception {
        ApiWrapper.INSTANCE.createDevice();
        assertEquals(1, ApiWrapper.INSTANCE.setDeviceXid("crm", "user-7").getRowsAffected());
        assertEquals(0, ApiWrapper.INSTANCE.setDeviceXid("crm", "user-7").getRowsAffected());
        assertEquals("user-7", StandIn.server().xids(ApiWrapper.INSTANCE.getDevice().getDeviceToken()).getString("crm"));
    }

    @Test
    public void nlpAnalyzeFindsLinksAndTheirSentences() throws Exception {
        ApiWrapper.INSTANCE.createDevice();
        List<Content> contents = ApiWrapper.INSTANCE.nlpAnalyze("Look at https://shop.example/a now. No link here.");
        assertEquals(1, contents.size());
        assertEquals("https://shop.example/a", contents.get(0).getUrl());
        assertEquals(Arrays.asList("Look", "at", "now"), contents.get(0).getContentPart());
    }

    @Test
    public void missingCredentialsAndAWrongSecretAreRefused() throws Exception {
        ApiWrapper.INSTANCE.setApi(new Api());
        try {
            ApiWrapper.INSTANCE.createDevice();
            fail();
        } catch (ApiWrapperException e) {
            assertEquals(ApiWrapperException.APP_ID_NULL, e.getStatusCode());
        }
        ApiWrapper.INSTANCE.setAppId(StandIn.APP_ID);
        try {
            ApiWrapper.INSTANCE.createDevice();
            fail();
        } catch (ApiWrapperException e) {
            assertEquals(ApiWrapperException.SECRET_NULL, e.getStatusCode());
        }
        ApiWrapper.INSTANCE.setSecret("wrong");
        ApiWrapper.INSTANCE.getApi().setBaseUrl(StandIn.server().baseUrl());
        try {
            ApiWrapper.INSTANCE.getConcept(null, 10, 1, null, ApiWrapper.SORT.date);
            fail();
        } catch (ApiWrapperException e) {
            assertEquals(401, e.getStatusCode());
            assertEquals("signature does not match", e.getMessage());
        }
        // nothing listens there: the failed connection is still an ApiWrapperException
        try {
            new Get(ApiWrapper.INSTANCE.getApi()).get("https://localhost:1/v2/concept", new java.util.HashMap<>());
            fail();
        } catch (ApiWrapperException e) {
            assertEquals(ApiWrapperException.UNKKNOWN, e.getStatusCode());
        }
    }
}
