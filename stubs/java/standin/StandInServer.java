/*
 * Loads stubs/campaigns.json once, binds one shared handler to both ports, and answers each
 * request by the last segment of its path, so the same API name works under any prefix. answer()
 * is synchronized and keeps per-puid state for the life of the JVM: user numbers handed out in
 * order from 1000, and the completed conversions and activities that later GetCampaignInfo and
 * eventcomplete answers count. Every request but the log read is printed and logged; an unknown
 * API or unreadable request gets 400, an unknown app key 404.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A STAND-IN for the tracking and campaign servers that the SDK calls; it is not those servers.
 * It listens on 127.0.0.1:80 and, with the key that the build makes in target/standin.jks, on
 * 127.0.0.1:443 (stubs/hosts points the servers' host names here). It decodes what the SDK sends
 * (Base64 queries, bodies encrypted with the app's hash key, the HMAC-MD5 signedValue), answers
 * from that and from stubs/campaigns.json, and prints one line per request. GET /stand-in/log
 * gives those lines back.
 */
public class StandInServer implements HttpHandler {
    private static boolean started;

    private final JsonObject data;
    private final JsonObject apps;
    private final List<String> log = new ArrayList<String>();
    private final Map<String, Long> userNos = new HashMap<String, Long>();
    private final Map<String, Set<Integer>> completedConversions = new HashMap<String, Set<Integer>>();
    private final Map<String, Set<String>> completedActivities = new HashMap<String, Set<String>>();

    StandInServer(JsonObject data) {
        this.data = data;
        this.apps = data.getAsJsonObject("apps");
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Starts the stand-in once; one already listening on the ports is left to answer. */
    public static synchronized void start() throws Exception {
        if (started)
            return;
        started = true;
        StandInServer handler = new StandInServer(JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get("stubs/campaigns.json")), StandardCharsets.UTF_8)).getAsJsonObject());
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext("target/standin.jks", "standin".toCharArray())));
            for (HttpServer server : new HttpServer[] { http, https }) {
                server.createContext("/", handler);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
            System.out.println("[stand-in] listening on 127.0.0.1:80 and 127.0.0.1:443");
        } catch (BindException e) {
            System.out.println("[stand-in] a server already listens on 127.0.0.1:80 or :443; it answers");
        }
    }

    private static SSLContext sslContext(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
        int status = 200;
        byte[] body;
        String type = "application/json";
        String seen;
        try {
            if (path.equals("/stand-in/log")) {
                synchronized (log) {
                    body = String.join("\n", log).getBytes(StandardCharsets.UTF_8);
                }
                type = "text/plain";
                seen = null;
            } else if (path.startsWith("/images/")) {
                body = png(path.substring("/images/".length()));
                type = "image/png";
                seen = "image " + path;
            } else {
                String[] answer = answer(path.substring(path.lastIndexOf('/') + 1), query, form);
                seen = answer[0];
                if (answer[1] == null) {
                    status = 404;
                    answer[1] = "unknown app key";
                    type = "text/plain";
                }
                body = answer[1].getBytes(StandardCharsets.UTF_8);
                seen += " -> " + answer[1];
            }
        } catch (Exception e) {
            status = 400;
            type = "text/plain";
            body = ("cannot read the request: " + e).getBytes(StandardCharsets.UTF_8);
            seen = path + " " + e;
        }
        if (seen != null) {
            System.out.println("[stand-in] " + seen);
            synchronized (log) {
                log.add(seen);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** What was received, as decoded, and the answer: null for an unknown app key. */
    private synchronized String[] answer(String api, String query, Map<String, String> form) throws Exception {
        switch (api) {
        case "tracking":
        case "SetUserDemographic": {
            JsonObject sent = decrypt(form.get("k"), form.get("j"), true);
            boolean ok = sent != null;
            return new String[] { api + " " + sent, result(ok, ok ? 1 : 4900, ok ? "tracked" : "cannot decrypt j with the app's hash key") };
        }
        case "eventcomplete": {
            JsonObject sent = decrypt(form.get("appkey"), form.get("j"), false);
            if (sent == null)
                return new String[] { api + " (not decrypted)", result(false, 4900, "cannot decrypt j") };
            JsonObject answer = JsonParser.parseString(result(true, 1, "completed")).getAsJsonObject();
            answer.addProperty("IsTest", false);
            JsonArray done = new JsonArray();
            Set<String> completed = set(completedActivities, sent.get("puid").getAsString());
            for (JsonElement activity : sent.getAsJsonArray("activity_info")) {
                JsonObject item = JsonParser.parseString(activity.getAsString()).getAsJsonObject();
                JsonObject echoed = new JsonObject();
                echoed.addProperty("Activity", item.get("activity").getAsString());
                echoed.addProperty("Group", item.get("group").getAsString());
                done.add(echoed);
                completed.add(item.get("activity").getAsString());
            }
            answer.add("ActivityInfo", done);
            JsonObject detail = new JsonObject();
            detail.addProperty("CurrentStep", completed.size());
            detail.addProperty("MaxStep", Math.max(completed.size(), data.getAsJsonArray("cpe_activities").size()));
            JsonObject popup = new JsonObject();
            popup.addProperty("IsPopUp", done.size() > 0);
            popup.addProperty("Title", "Mission progress");
            popup.addProperty("Message", done.size() + " activities completed");
            popup.add("Detail", detail);
            answer.add("PopUpInfo", popup);
            return new String[] { api + " " + sent, answer.toString() };
        }
        case "GetReferral": {
            JsonObject sent = decrypt(form.get("k"), form.get("j"), false);
            if (sent == null)
                return new String[] { api + " (not decrypted)", result(false, 4900, "cannot decrypt j") };
            int conversionKey = sent.get("conversion_key").getAsInt();
            JsonObject referral = new JsonObject();
            JsonArray keys = new JsonArray();
            if (conversionKey != -1)
                keys.add(conversionKey);
            referral.add("conversion_key_list", keys);
            referral.addProperty("referralKey", sent.get("session_no").getAsLong());
            String channel = parse(URLDecoder.decode(sent.get("referrer").getAsString(), "UTF-8"), false).get("ch");
            if (channel != null)
                referral.addProperty("channel_type", Integer.parseInt(channel));
            String puid = sent.get("puid").getAsString();
            if (!userNos.containsKey(puid))
                userNos.put(puid, 1000L + userNos.size());
            referral.addProperty("user_no", userNos.get(puid));
            return new String[] { api + " " + sent, withData(referral) };
        }
        case "GetSchedule": {
            if (!apps.has(form.get("k")))
                return new String[] { api + " " + form, null };
            JsonObject schedule = new JsonObject();
            String json = data.get("schedule").toString();
            schedule.addProperty("checkSum", hex(MessageDigest.getInstance("MD5").digest(json.getBytes(StandardCharsets.UTF_8))));
            schedule.add("schedule", data.get("schedule"));
            return new String[] { api + " " + form, schedule.toString() };
        }
        case "Complete": {
            JsonObject sent = decrypt(form.get("k"), form.get("j"), false);
            if (sent == null)
                return new String[] { api + " (not decrypted)", result(false, 4900, "cannot decrypt j") };
            JsonArray results = new JsonArray();
            Set<Integer> completed = set(completedConversions, sent.get("puid").getAsString());
            for (JsonElement key : sent.getAsJsonArray("conversion_keys")) {
                boolean known = engagement(key.getAsInt()) != null;
                if (known)
                    completed.add(key.getAsInt());
                JsonObject result = new JsonObject();
                result.addProperty("conversion_key", key.getAsInt());
                result.addProperty("result_code", known ? 1 : 2);
                results.add(result);
            }
            JsonObject conversions = new JsonObject();
            conversions.add("conversion_result", results);
            return new String[] { api + " " + sent, withData(conversions) };
        }
        case "GetCampaignInfo": {
            if (!apps.has(form.get("ak")))
                return new String[] { api + " " + form, null };
            int campaignKey = Integer.parseInt(form.get("ck"));
            JsonArray keys = new JsonArray();
            for (int key : set(completedConversions, form.get("puid"))) {
                if (engagement(key).get("campaignKey").getAsInt() == campaignKey)
                    keys.add(key);
            }
            JsonObject progress = new JsonObject();
            progress.addProperty("result", true);
            progress.addProperty("code", 1);
            progress.addProperty("message", keys.size() + " engagements completed");
            progress.add("completedConversionKeys", keys);
            return new String[] { api + " " + form, progress.toString() };
        }
        case "MobileTracerEncode": {
            Map<String, String> sent = parse(decodeQuery(query, "querystring"), false);
            if (!apps.has(sent.get("appKey")))
                return new String[] { api + " " + sent, null };
            if (!signed(sent))
                return new String[] { api + " " + sent, activation(false, 4900, "signature mismatch", null) };
            List<String> steps = new ArrayList<String>();
            for (JsonElement activity : data.getAsJsonArray("cpe_activities"))
                steps.add(activity.getAsString());
            int step = steps.indexOf(sent.get("activityId")) + 1;
            JsonObject cpe = null;
            if (step > 0) {
                cpe = new JsonObject();
                cpe.addProperty("IsPopUp", true);
                cpe.addProperty("Title", "Mission progress");
                cpe.addProperty("Message", sent.get("activityId") + " done");
                cpe.addProperty("MaxStep", steps.size());
                cpe.addProperty("CurrentStep", step);
            }
            return new String[] { api + " " + sent, activation(true, 1, "activated", cpe) };
        }
        case "WriteMonitoringLogEncoded": {
            String report = decodeQuery(query, "querystring");
            Map<String, String> message = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(report.substring(report.indexOf("message=") + 8)).getAsJsonObject().entrySet())
                message.put(e.getKey(), e.getValue().getAsString());
            boolean ok = signed(message);
            return new String[] { api + " " + report, result(ok, ok ? 1 : 4900, ok ? "reported " + message.get("csactivityname") : "signature mismatch") };
        }
        case "Tracking": {
            Map<String, String> sent = parse(decodeQuery(query, "q"), false);
            boolean ok = apps.has(sent.get("appkey"));
            return new String[] { api + " " + sent, result(ok, ok ? 1 : 4900, ok ? "tracked" : "unknown app key") };
        }
        default:
            throw new IllegalArgumentException("no such api: " + api);
        }
    }

    private String result(boolean ok, int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("Result", ok);
        result.addProperty("ResultCode", code);
        result.addProperty("ResultMsg", message);
        return result.toString();
    }

    private String withData(JsonObject data) {
        JsonObject answer = JsonParser.parseString(result(true, 1, "ok")).getAsJsonObject();
        answer.add("Data", data);
        return answer.toString();
    }

    private String activation(boolean ok, int code, String message, JsonObject cpe) {
        JsonObject answer = JsonParser.parseString(result(ok, code, message)).getAsJsonObject();
        answer.addProperty("IsCPE", cpe != null);
        if (cpe != null)
            answer.add("CPEInfo", cpe);
        return answer.toString();
    }

    private JsonObject engagement(int conversionKey) {
        for (JsonElement e : data.getAsJsonObject("schedule").getAsJsonArray("engagements")) {
            if (e.getAsJsonObject().get("conversionKey").getAsInt() == conversionKey)
                return e.getAsJsonObject();
        }
        return null;
    }

    private static <T> Set<T> set(Map<String, Set<T>> map, String puid) {
        if (!map.containsKey(puid))
            map.put(puid, new LinkedHashSet<T>());
        return map.get(puid);
    }

    /** The signedValue is HMAC-MD5(puid + appKey + vendor + pudid) with the app's hash key. */
    private boolean signed(Map<String, String> sent) throws Exception {
        String hashKey = apps.has(sent.get("appKey")) ? apps.get(sent.get("appKey")).getAsString() : null;
        if (hashKey == null)
            return false;
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(hashKey.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        String src = sent.get("puid") + sent.get("appKey") + sent.get("vendor") + sent.get("pudid");
        return hex(mac.doFinal(src.getBytes(StandardCharsets.UTF_8))).equals(sent.get("signedValue"));
    }

    /** j as the SDK encrypts it with the app's hash key: hex AES/CBC or Base64 AES/ECB. Null if it can't. */
    private JsonObject decrypt(String appKey, String j, boolean cbcHex) {
        if (appKey == null || j == null || !apps.has(appKey))
            return null;
        byte[] key = apps.get(appKey).getAsString().getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance(cbcHex ? "AES/CBC/PKCS5PADDING" : "AES/ECB/PKCS5PADDING");
            byte[] encrypted;
            if (cbcHex) {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
                encrypted = new byte[j.length() / 2];
                for (int i = 0; i < encrypted.length; i++)
                    encrypted[i] = (byte) Integer.parseInt(j.substring(2 * i, 2 * i + 2), 16);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                encrypted = Base64.getDecoder().decode(j);
            }
            return JsonParser.parseString(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static String decodeQuery(String rawQuery, String name) {
        String value = rawQuery.substring(rawQuery.indexOf(name + "=") + name.length() + 1);
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /** name=value pairs split at & and the first =; form bodies are URL-decoded too. */
    private static Map<String, String> parse(String text, boolean urlEncoded) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(pair.substring(0, eq), urlEncoded ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : pair.substring(eq + 1));
        }
        return map;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** A 16 x 16 placeholder of one solid colour, its hue taken from the image's name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.7f, 0.9f);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
