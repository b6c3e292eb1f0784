/*
 * Serves JSON answers from an in-memory HTTPS server on loopback, built from the data file and
 * keystore named by system properties. Each request goes through handle, which runs the
 * synchronized route and turns its result into a response: a Refusal gives its own status, any
 * other exception gives 400, and a null body gives a 302 whose Location route has set. The
 * eligible-domains feed and the redirects for known short codes need no signature. Every other
 * path first passes authorize, which checks an HMAC-SHA256 over the X-WF-DateTime value and the
 * device token. Device creation, concepts, analyze and merchants answer even when the token names
 * no device, while vanity, xid and commissions need a device already made by POST /v2/device. The
 * shared maps devicesByToken and urlsByCode live only in memory, so a short code that vanity
 * stores is what the redirect path and commissions later read.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import me.caldetro.sdk.Caldetro;

/**
 * Stand-in for the vendor's API server, which can't be had here: a small HTTPS server on this
 * machine's loopback that checks the signed Authorization header the way Authorization.kt builds
 * it and answers ApiWrapper, the cashback alerts' eligible-domains feed and the Caldetro SDK from
 * its data file (stubs/data/vendor-api.json) and the devices and links it was sent.
 * Settings: -Dstub.keystore (PKCS12, password changeit, made by the build) and -Dstub.data.
 * Run on its own: mvn -q test-compile exec:java [-Dexec.args=PORT]
 */
public class VendorApiServer {
    private static final Pattern LINK = Pattern.compile("(https?://|www\\.)[^\\s]+");

    private final JSONObject data;
    private final HttpsServer server;
    private final String baseUrl;
    private final Map<String, JSONObject> devicesByToken = new HashMap<>();
    private final Map<String, String> urlsByCode = new HashMap<>();
    private int nextDeviceId = 1;

    /** A request refused with an HTTP status and the body's ErrorMessage. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public VendorApiServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = "https://localhost:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        VendorApiServer server = new VendorApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("vendor API stand-in at " + server.baseUrl());
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** The external ids stored on the device with this token. */
    public synchronized JSONObject xids(String deviceToken) throws Exception {
        return devicesByToken.get(deviceToken).getJSONObject("Xids");
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            body = route(ex);
            if (body == null) {
                status = 302;
            }
        } catch (Refusal r) {
            status = r.status;
            body = "{\"ErrorMessage\":" + JSONObject.quote(r.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            body = "{\"ErrorMessage\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI());
        Matcher feed = Pattern.compile("/data/([^/]+)/active-domain/1").matcher(path);
        if (method.equals("GET") && feed.matches()) {
            JSONArray domains = data.getJSONObject("EligibleDomains").optJSONArray(feed.group(1));
            if (domains == null) {
                throw new Refusal(404, "unknown client " + feed.group(1));
            }
            return domains.toString();
        }
        if (method.equals("GET") && path.matches("/[A-Za-z0-9_-]+") && urlsByCode.containsKey(path.substring(1))) {
            ex.getResponseHeaders().set("Location", urlsByCode.get(path.substring(1)));
            return null;
        }
        JSONObject device = authorize(ex);
        JSONObject request = method.equals("POST")
                ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        if (method.equals("POST") && path.equals("/v2/device")) {
            return createDevice(request);
        }
        if (method.equals("GET") && path.matches("/v2/concept(/[^/]+)?")) {
            return concepts(path.length() > "/v2/concept/".length() ? path.substring("/v2/concept/".length()) : null, query);
        }
        if (method.equals("POST") && path.equals("/v2/nlp/analyze")) {
            return analyze(request.getString("Content"));
        }
        if (method.equals("GET") && path.equals(Caldetro.MERCHANT_PATH)) {
            return merchants(query.get("ids"));
        }
        if (device == null) {
            throw new Refusal(403, "device must be created first");
        }
        if (method.equals("POST") && path.equals(Caldetro.VANITY_PATH)) {
            return vanity(device, request.getString("URL"), request.optString("Vanity", ""));
        }
        if (method.equals("POST") && path.equals("/v2/device/xid")) {
            JSONObject xids = device.getJSONObject("Xids");
            int rows = request.getString("Value").equals(xids.optString(request.getString("Source"), null)) ? 0 : 1;
            xids.put(request.getString("Source"), request.getString("Value"));
            return new JSONObject().put("RowsAffected", rows).toString();
        }
        if (method.equals("GET") && path.equals(Caldetro.COMMISSION_PATH)) {
            return commissions(device);
        }
        throw new Refusal(404, "no such endpoint " + method + " " + path);
    }

    /** Checks "WFAV1 appId:hmac:deviceToken:" against the app's secret; gives the named device. */
    private JSONObject authorize(HttpExchange ex) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String time = ex.getRequestHeaders().getFirst("X-WF-DateTime");
        if (header == null || time == null || !header.startsWith("WFAV1 ")) {
            throw new Refusal(401, "request is not signed");
        }
        String[] parts = header.substring("WFAV1 ".length()).split(":", -1);
        String secret = parts.length == 4 ? data.getJSONObject("Apps").optString(parts[0], null) : null;
        if (secret == null) {
            throw new Refusal(403, "unknown app id");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal((time + "\n" + parts[2] + "\n\n").getBytes(StandardCharsets.UTF_8))) {
            expected.append(String.format("%02x", b));
        }
        if (!expected.toString().equals(parts[1])) {
            throw new Refusal(401, "signature does not match");
        }
        return devicesByToken.get(parts[2]);
    }

    private String createDevice(JSONObject request) throws Exception {
        JSONObject device = devicesByToken.get(request.optString("DeviceToken", ""));
        if (device == null) {
            String token = UUID.randomUUID().toString().replace("-", "");
            device = new JSONObject()
                    .put("DeviceID", nextDeviceId++)
                    .put("DeviceKey", UUID.randomUUID().toString().replace("-", ""))
                    .put("DeviceToken", token)
                    .put("OS", request.getString("OS"))
                    .put("Xids", new JSONObject())
                    .put("Vanities", new JSONArray());
            devicesByToken.put(token, device);
        }
        JSONObject answer = new JSONObject();
        for (String key : new String[]{"DeviceID", "DeviceKey", "DeviceToken"}) {
            answer.put(key, device.get(key));
        }
        return answer.toString();
    }

    private String concepts(String kind, Map<String, String> query) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = data.getJSONArray("Concepts");
        String q = query.getOrDefault("q", "").toLowerCase();
        int minRank = Integer.parseInt(query.getOrDefault("min_rank", "0"));
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if ((kind == null || kind.equals(c.getString("Kind")))
                    && c.getString("Value").toLowerCase().contains(q) && c.getInt("Rank") >= minRank) {
                found.add(c);
            }
        }
        String sortKey = "rank".equals(query.get("sort_by")) ? "Rank" : "Date";
        found.sort(Comparator.comparing((JSONObject c) -> String.format("%20s", c.opt(sortKey))).reversed());
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        int from = Integer.parseInt(query.getOrDefault("cursor", "0"));
        int to = Math.min(found.size(), from + limit);
        JSONArray page = new JSONArray();
        for (JSONObject c : found.subList(Math.min(from, to), to)) {
            page.put(new JSONObject().put("ID", c.get("ID")).put("Kind", c.get("Kind")).put("Value", c.get("Value")));
        }
        return new JSONObject()
                .put("PrevCursor", from > 0 ? String.valueOf(Math.max(0, from - limit)) : JSONObject.NULL)
                .put("NextCursor", to < found.size() ? String.valueOf(to) : JSONObject.NULL)
                .put("Concepts", page).toString();
    }

    private String vanity(JSONObject device, String url, String desired) throws Exception {
        String code = desired;
        if (code.isEmpty()) {
            code = Integer.toString(urlsByCode.size() + 1000, 36);
        } else if (urlsByCode.containsKey(code) || !code.matches("[A-Za-z0-9_-]+")) {
            throw new Refusal(409, "vanity " + code + " is not available");
        }
        urlsByCode.put(code, url);
        device.getJSONArray("Vanities").put(code);
        return new JSONObject().put("OriginalURL", url).put("VanityURL", baseUrl + "/" + code).toString();
    }

    /** Each sentence holding links gives one entry a link, with the sentence's other words. */
    private String analyze(String content) throws Exception {
        JSONArray answer = new JSONArray();
        for (String sentence : content.split("(?<=[.!?])\\s+")) {
            Matcher links = LINK.matcher(sentence);
            while (links.find()) {
                String link = links.group().replaceAll("[.,;:!?)]+$", "");
                JSONArray words = new JSONArray();
                for (String word : LINK.matcher(sentence).replaceAll(" ").split("[^\\p{L}\\p{N}']+")) {
                    if (!word.isEmpty()) {
                        words.put(word);
                    }
                }
                answer.put(new JSONObject().put("URL", link).put("ContentPart", words));
            }
        }
        return answer.toString();
    }

    /** Every merchant of the eligible domains, by its domain entry. */
    private List<JSONObject> domainEntries() throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        JSONObject clients = data.getJSONObject("EligibleDomains");
        for (java.util.Iterator<String> clientIds = clients.keys(); clientIds.hasNext(); ) {
            JSONArray domains = clients.getJSONArray(clientIds.next());
            for (int i = 0; i < domains.length(); i++) {
                entries.add(domains.getJSONObject(i));
            }
        }
        return entries;
    }

    private String merchants(String ids) throws Exception {
        JSONArray answer = new JSONArray();
        List<JSONObject> entries = domainEntries();
        for (String id : ids.split(",")) {
            for (JSONObject entry : entries) {
                JSONObject merchant = entry.getJSONObject("Merchant");
                if (String.valueOf(merchant.getLong("ID")).equals(id.trim())) {
                    answer.put(new JSONObject().put("ID", merchant.getLong("ID"))
                            .put("Name", merchant.getString("Name")).put("Domain", entry.getString("Domain")));
                }
            }
        }
        return answer.toString();
    }

    /** A pending commission for each of the device's links to a merchant's domain, at its rate. */
    private String commissions(JSONObject device) throws Exception {
        JSONArray answer = new JSONArray();
        JSONArray codes = device.getJSONArray("Vanities");
        List<JSONObject> entries = domainEntries();
        for (int i = 0; i < codes.length(); i++) {
            String host = URI.create(urlsByCode.get(codes.getString(i))).getHost();
            for (JSONObject entry : entries) {
                JSONObject merchant = entry.getJSONObject("Merchant");
                JSONObject rate = merchant.optJSONObject("DefaultRate");
                rate = rate != null ? rate : merchant.optJSONObject("MaxRate");
                String domain = entry.getString("Domain");
                if (host != null && rate != null && (host.equals(domain) || host.endsWith("." + domain))) {
                    String amount = rate.getString("Kind").equals("PERCENTAGE")
                            ? rate.getString("Amount") + "%" : rate.getString("Amount") + " " + rate.getString("Currency");
                    answer.put(new JSONObject().put("ID", codes.getString(i)).put("MerchantName", merchant.getString("Name"))
                            .put("Amount", amount).put("Status", "PENDING"));
                }
            }
        }
        return answer.toString();
    }

    private static Map<String, String> query(URI uri) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }
}
