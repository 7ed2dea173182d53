package com.velbebex.prd.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the check-in web service (a server that can't be had here), on HTTPS port 443 and
 * HTTP port 80 of this machine, with the three endpoints the app calls: appConfig.php (a device's
 * stored config), index.php (records a visit and answers the customer's open rewards) and
 * redeem_reward.php. Devices and rewards are put in through its own calls. Its key is the
 * keystore that the build makes and the JVM trusts (javax.net.ssl.trustStore).
 */
public class CheckinServiceStandIn {

    private static final String API = "/tab/api2401/";

    private final Map<String, String> configs = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> rewards = new HashMap<>();
    private final Map<String, List<String>> visits = new HashMap<>();
    private final Map<String, Map<String, Object>> rewardsById = new HashMap<>();
    private volatile Map<String, String> lastForm;
    private HttpsServer https;
    private HttpServer http;

    public synchronized void putDevice(String udid, String configJson) {
        configs.put(udid, configJson);
    }

    /** Gives the customer of a club an open reward. */
    public synchronized void addReward(String clubId, String phone, String id, String type, String desc) {
        Map<String, Object> reward = new LinkedHashMap<>();
        reward.put("id", id);
        reward.put("type", type);
        reward.put("desc", desc);
        reward.put("smsPhone", phone);
        reward.put("redeemed", false);
        rewards.computeIfAbsent(clubId + "/" + phone, k -> new ArrayList<>()).add(reward);
        rewardsById.put(id, reward);
    }

    public synchronized int visits(String clubId, String phone) {
        return visits.getOrDefault(clubId + "/" + phone, new ArrayList<>()).size();
    }

    /** The form fields of the last request. */
    public Map<String, String> lastForm() {
        return lastForm;
    }

    public void start() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", new Handler());
        https.start();
        http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        http.createContext("/", new Handler());
        http.start();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private class Handler implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastForm = form;
            String path = exchange.getRequestURI().getPath();
            String body;
            int code = 200;
            synchronized (CheckinServiceStandIn.this) {
                if (!exchange.getRequestMethod().equals("POST")) {
                    code = 405;
                    body = "";
                } else if (path.equals(API + "appConfig.php")) {
                    body = configs.containsKey(form.get("udid")) ? configs.get(form.get("udid")) : error("Unknown device");
                } else if (path.equals(API + "index.php")) {
                    body = checkin(form);
                } else if (path.equals(API + "redeem_reward.php")) {
                    body = redeem(form.get("reward_id"));
                } else {
                    code = 404;
                    body = "";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private String checkin(Map<String, String> form) {
        String phone = form.get("phone_number");
        if (phone == null || phone.isEmpty()) {
            return error("Phone number is missing");
        }
        String customer = form.get("clb_id") + "/" + phone;
        List<String> customerVisits = visits.computeIfAbsent(customer, k -> new ArrayList<>());
        customerVisits.add(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));

        List<Map<String, Object>> open = new ArrayList<>();
        for (Map<String, Object> reward : rewards.getOrDefault(customer, new ArrayList<>())) {
            if (!(Boolean) reward.get("redeemed")) {
                Map<String, Object> copy = new LinkedHashMap<>(reward);
                copy.remove("redeemed");
                copy.put("email", form.get("email"));
                copy.put("visitCount", String.valueOf(customerVisits.size()));
                copy.put("firstVisit", customerVisits.get(0));
                open.add(copy);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "success");
        reply.put("message", "Visit " + customerVisits.size() + " checked in at " + form.get("merchant_name"));
        reply.put("rewards", open);
        return new Gson().toJson(reply);
    }

    private String redeem(String rewardId) {
        Map<String, Object> reward = rewardsById.get(rewardId);
        if (reward == null) {
            return error("Unknown reward");
        }
        if ((Boolean) reward.get("redeemed")) {
            return error("Reward already redeemed");
        }
        reward.put("redeemed", true);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "success");
        reply.put("message", "Reward redeemed");
        return new Gson().toJson(reply);
    }

    private static String error(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "error");
        reply.put("message", message);
        return new Gson().toJson(reply);
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
