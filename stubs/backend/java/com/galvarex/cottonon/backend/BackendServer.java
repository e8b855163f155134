/*
 * Stand-in for the app's backend and for the geocoder it calls. The real servers (config,
 * auth/sign-up/content, stores, terms, push read receipts, the files the content links to, and
 * Google's geocoding API) cannot be reached here, so this small HTTP server answers in their place
 * on 127.0.0.1. It uses only the JDK (com.sun.net.httpserver), so it runs inside the Robolectric
 * tests, from the start command, or on its own (main). Its data are plain files in
 * stubs/backend/data: settings.json, versions.json, customers.json, content.json, stores.json,
 * terms.json, geocode.json and files/ (icons, thumbnails, images, a PDF, AR media and the AR data
 * set). "{{BASE_URL}}" in them is replaced with this server's own address when served. The answers
 * are computed from the request and those files, with the keys DataLoader, SignupFragment,
 * LoginActivity and the model classes send and read: requests are form posts
 * (application/x-www-form-urlencoded, as Volley encodes getParams()), the geocoder a GET with
 * ?address=..&region=.. . Sign-ups and read receipts are kept in memory only.
 */
package com.galvarex.cottonon.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final String BASE_URL_PLACEHOLDER = "{{BASE_URL}}";

    public static final String CONFIG_PATH = "/api/v4/config";
    public static final String AUTH_PATH = "/api/v4/auth";
    public static final String STORES_PATH = "/api/v4/stores";
    public static final String TERMS_PATH = "/api/v4/terms";
    public static final String PUSH_READ_PATH = "/api/v4/push/read";
    public static final String GEOCODE_PATH = "/maps/api/geocode/json";
    public static final String FILES_PATH = "/files/";

    private final File _dataDir;
    private HttpServer _server;
    private ExecutorService _executor;
    private String _baseUrl;

    private final List<Map<String, Object>> _customers = new ArrayList<Map<String, Object>>();
    private final List<Map<String, String>> _readReceipts = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> _requests = new ArrayList<Map<String, String>>();
    private List<String> _activeVersions; // null: versions.json decides
    private Long _contentUpdated; // null: content.json's "updated" decides
    private int _nextUserId = 2001;

    public BackendServer() {
        this(defaultDataDir());
    }

    public BackendServer(File dataDir) {
        if (!new File(dataDir, "content.json").isFile()) {
            throw new IllegalArgumentException("stand-in backend: no data in " + dataDir.getAbsolutePath()
                    + " (run from the project folder, or set -Dbackend.data)");
        }
        _dataDir = dataDir;
        resetCustomers();
    }

    /**
     * The data folder: the system property "backend.data" if set, else stubs/backend/data
     * found from the working directory or one of its parents.
     */
    public static File defaultDataDir() {
        String property = System.getProperty("backend.data");
        if (property != null && !property.isEmpty()) {
            return new File(property);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, "stubs/backend/data");
            if (candidate.isDirectory()) {
                return candidate;
            }
            dir = dir.getParentFile();
        }
        return new File("stubs/backend/data");
    }

    // ---------------------------------------------------------------------------------------
    // Life cycle and addresses
    // ---------------------------------------------------------------------------------------

    /** Starts on 127.0.0.1 with a free (ephemeral) port. */
    public BackendServer start() throws IOException {
        return start(0);
    }

    /** Starts on 127.0.0.1 with the given port (0: a free one). */
    public synchronized BackendServer start(int port) throws IOException {
        if (_server != null) {
            return this;
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-backend");
            thread.setDaemon(true);
            return thread;
        });
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
        _server.start();
        _baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        if (_server != null) {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
            _executor = null;
        }
    }

    /** e.g. http://127.0.0.1:41234 (no trailing slash); null before start(). */
    public synchronized String getBaseUrl() {
        return _baseUrl;
    }

    /** The URL for the app's "configUrl" setting. */
    public String getConfigUrl() {
        return getBaseUrl() + CONFIG_PATH;
    }

    /** The URL the config hands out as "geocodeUrl". */
    public String getGeocodeUrl() {
        return getBaseUrl() + GEOCODE_PATH;
    }

    public File getDataDir() {
        return _dataDir;
    }

    // ---------------------------------------------------------------------------------------
    // Read-outs and knobs for tests
    // ---------------------------------------------------------------------------------------

    public synchronized Map<String, Object> findCustomerByVendorId(String vendorId) {
        Map<String, Object> customer = byVendorId(vendorId);
        return customer == null ? null : new LinkedHashMap<String, Object>(customer);
    }

    public synchronized Map<String, Object> findCustomerByAccessToken(String accessToken) {
        Map<String, Object> customer = byAccessToken(accessToken);
        return customer == null ? null : new LinkedHashMap<String, Object>(customer);
    }

    /** Adds a customer (keys as in customers.json: UserId, FirstName, ..., accessToken, vendorId). */
    public synchronized void addCustomer(Map<String, Object> customer) {
        _customers.add(new LinkedHashMap<String, Object>(customer));
    }

    /** Forgets sign-ups: back to the customers of customers.json. */
    @SuppressWarnings("unchecked")
    public synchronized void resetCustomers() {
        _customers.clear();
        File file = new File(_dataDir, "customers.json");
        if (file.isFile()) {
            for (Object customer : (List<Object>) readData("customers.json")) {
                _customers.add((Map<String, Object>) customer);
            }
        }
    }

    /** The push read receipts received, each the posted fields plus "receivedAt" (ms). */
    public synchronized List<Map<String, String>> getReadReceipts() {
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
        for (Map<String, String> receipt : _readReceipts) {
            copy.add(new LinkedHashMap<String, String>(receipt));
        }
        return copy;
    }

    /** The fields of each request received on a path (e.g. AUTH_PATH), oldest first. */
    public synchronized List<Map<String, String>> getRequests(String path) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> request : _requests) {
            if (path == null || path.equals(request.get("_path"))) {
                result.add(new LinkedHashMap<String, String>(request));
            }
        }
        return result;
    }

    /** Overrides versions.json's active list; null goes back to the file. */
    public synchronized void setActiveVersions(String... versions) {
        _activeVersions = versions == null ? null : new ArrayList<String>(Arrays.asList(versions));
    }

    /**
     * Marks the content as changed now: a little past the present, since the app keeps its
     * lastUpdateStamp as a float (epoch seconds, good to about 128 s).
     */
    public synchronized void touchContent() {
        _contentUpdated = System.currentTimeMillis() / 1000 + 256;
    }

    @SuppressWarnings("unchecked")
    public synchronized long getContentUpdated() {
        if (_contentUpdated != null) {
            return _contentUpdated;
        }
        Object updated = ((Map<String, Object>) readData("content.json")).get("updated");
        return updated instanceof Number ? ((Number) updated).longValue() : 0;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = readParams(exchange);
            record(exchange.getRequestMethod(), path, params);

            if (path.startsWith(FILES_PATH)) {
                serveFile(exchange, path.substring(FILES_PATH.length()));
                return;
            }
            Object answer;
            switch (path) {
                case CONFIG_PATH: answer = config(params); break;
                case AUTH_PATH: answer = auth(params); break;
                case STORES_PATH: answer = stores(params); break;
                case TERMS_PATH: answer = terms(params); break;
                case PUSH_READ_PATH: answer = pushRead(params); break;
                case GEOCODE_PATH: answer = geocode(params); break;
                case "/": answer = index(); break;
                default:
                    sendJson(exchange, 404, map("error", "not found: " + path));
                    return;
            }
            sendJson(exchange, 200, answer);
        } catch (Exception exception) {
            System.err.println("[stand-in backend] " + exception);
            try {
                sendJson(exchange, 500, map("error", String.valueOf(exception)));
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized void record(String method, String path, Map<String, String> params) {
        Map<String, String> request = new LinkedHashMap<String, String>(params);
        request.put("_method", method);
        request.put("_path", path);
        _requests.add(request);
    }

    /** The query's fields, then the body's (form encoded, as Volley posts getParams()). */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception exception) {
            return s; // e.g. a stray '%' in an address typed as is
        }
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = Json.stringify(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache"); // Volley must not reuse answers
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        File root = new File(_dataDir, "files").getCanonicalFile();
        File file = new File(root, decode(relative)).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            sendJson(exchange, 404, map("error", "no such file: " + relative));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "jpg": case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "mp4": return "video/mp4";
            case "xml": return "text/xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // ---------------------------------------------------------------------------------------
    // Endpoints
    // ---------------------------------------------------------------------------------------

    private Object index() {
        return map("service", "stand-in backend", "config", getConfigUrl(),
                "auth", getBaseUrl() + AUTH_PATH, "stores", getBaseUrl() + STORES_PATH,
                "terms", getBaseUrl() + TERMS_PATH, "pushRead", getBaseUrl() + PUSH_READ_PATH,
                "geocode", getGeocodeUrl(), "files", getBaseUrl() + FILES_PATH);
    }

    /** Config: Settings (own endpoint URLs, schemeUrl, refresh periods, em* messages) and terms. */
    private Object config(Map<String, String> params) {
        if (!isActiveVersion(params.get("appVersion"))) {
            return map("versionExists", "fail");
        }
        return map("versionExists", "success",
                "Settings", readData("settings.json"),
                "TermsConditions", termsFor(null));
    }

    /**
     * Auth: registers a sign-up (the SignupFragment fields), or knows the customer by Facebook
     * access token (loginType "fb") or by vendorId; then ms (the customer) and, when the content
     * is newer than lastUpdateStamp, cms.
     */
    private synchronized Object auth(Map<String, String> params) {
        if (!isActiveVersion(params.get("appVersion"))) {
            return map("versionExists", "fail");
        }
        String vendorId = nonNull(params.get("vendorId"));
        boolean fb = "fb".equals(params.get("loginType"));
        String token = params.get("accessToken");
        boolean checkCredentials = "1".equals(params.get("checkCredentials"));

        Map<String, Object> customer;
        if (!checkCredentials && isSignUp(params)) {
            String problem = signUpProblem(params);
            if (problem != null) {
                return map("versionExists", "success", "userExists", false, "auth", "fail", "message", problem);
            }
            customer = register(params, vendorId, fb ? token : null);
        } else {
            customer = fb && token != null ? byAccessToken(token) : null;
            if (customer == null && !(fb && checkCredentials)) {
                customer = byVendorId(vendorId);
            }
            if (customer == null) {
                return map("versionExists", "success", "userExists", false, "auth", "fail");
            }
            if (!vendorId.isEmpty()) {
                customer.put("vendorId", vendorId);
            }
        }
        if (params.get("deviceToken") != null) {
            customer.put("deviceToken", params.get("deviceToken"));
        }

        Map<String, Object> answer = map("versionExists", "success", "userExists", true, "auth", "success",
                "ms", ms(customer));
        boolean changed = parseStamp(params.get("lastUpdateStamp")) < getContentUpdated();
        answer.put("contentChanged", changed);
        if (changed) {
            answer.put("cms", cms());
        }
        return answer;
    }

    private static final List<String> SIGN_UP_FIELDS = Arrays.asList("userFirstName", "userLastName",
            "userEmail", "userGender", "userPhone", "userDOB", "userCountry", "userState",
            "smsNotifications", "emailNotificatons");

    private static boolean isSignUp(Map<String, String> params) {
        for (String field : SIGN_UP_FIELDS) {
            if (params.containsKey(field)) {
                return true;
            }
        }
        return false;
    }

    /** Null when the sign-up can be taken, else why not. */
    private static String signUpProblem(Map<String, String> params) {
        String country = params.get("userCountry");
        if (country == null || country.trim().isEmpty()) {
            return "userCountry is required";
        }
        String email = params.get("userEmail");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "userEmail is not an email address";
        }
        if ("fb".equals(params.get("loginType")) && nonNull(params.get("accessToken")).isEmpty()) {
            return "accessToken is required for a Facebook sign-up";
        }
        return null;
    }

    private Map<String, Object> register(Map<String, String> params, String vendorId, String token) {
        // One customer per device (vendorId) and per Facebook token: a new sign-up replaces it.
        _customers.removeIf(c -> (!vendorId.isEmpty() && vendorId.equals(c.get("vendorId")))
                || (token != null && token.equals(c.get("accessToken"))));
        String code = params.get("userCountry").trim().toUpperCase(Locale.ROOT);
        Map<String, Object> customer = new LinkedHashMap<String, Object>();
        customer.put("UserId", String.valueOf(_nextUserId++));
        putIfPresent(customer, "FirstName", params.get("userFirstName"));
        putIfPresent(customer, "LastName", params.get("userLastName"));
        putIfPresent(customer, "Email", params.get("userEmail"));
        putIfPresent(customer, "Phone", params.get("userPhone"));
        customer.put("Country", countryName(code));
        customer.put("CountryCode", code);
        putIfPresent(customer, "State", params.get("userState"));
        putIfPresent(customer, "DOB", params.get("userDOB"));
        putIfPresent(customer, "Gender", params.get("userGender"));
        customer.put("emailNotification", "1".equals(params.get("emailNotificatons")));
        customer.put("smsNotifications", "1".equals(params.get("smsNotifications")));
        customer.put("loginType", token != null ? "fb" : "normal");
        if (token != null) {
            customer.put("accessToken", token);
        }
        customer.put("vendorId", vendorId);
        customer.put("registeredAt", System.currentTimeMillis());
        _customers.add(customer);
        return customer;
    }

    /** The customer as DataLoader reads "ms"; absent fields are left out (not JSON null). */
    private static Map<String, Object> ms(Map<String, Object> customer) {
        Map<String, Object> ms = new LinkedHashMap<String, Object>();
        for (String key : Arrays.asList("UserId", "FirstName", "LastName", "Email", "Phone", "Country",
                "State", "DOB", "Gender")) {
            putIfPresent(ms, key, customer.get(key));
        }
        ms.put("emailNotification", Boolean.TRUE.equals(customer.get("emailNotification")));
        ms.put("smsNotifications", Boolean.TRUE.equals(customer.get("smsNotifications")));
        return ms;
    }

    /** ViewList, ContentPack and ARSettings (with the md5 of the AR data set files as served). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> cms() {
        Map<String, Object> content = (Map<String, Object>) readData("content.json");
        Map<String, Object> cms = new LinkedHashMap<String, Object>();
        cms.put("ViewList", content.get("ViewList"));
        cms.put("ContentPack", content.get("ContentPack"));
        Object arObject = content.get("ARSettings");
        if (arObject instanceof Map) {
            Map<String, Object> ar = new LinkedHashMap<String, Object>((Map<String, Object>) arObject);
            for (String key : Arrays.asList("dat", "xml")) {
                Object url = ar.get(key);
                if (url instanceof String) {
                    ar.put(key + "Md5", md5OfServedFile((String) url));
                }
            }
            cms.put("ARSettings", ar);
        }
        return cms;
    }

    private Object stores(Map<String, String> params) {
        return readData("stores.json");
    }

    private Object terms(Map<String, String> params) {
        String country = params.get("userCountry");
        return map("TermsConditions", termsFor(country));
    }

    @SuppressWarnings("unchecked")
    private String termsFor(String country) {
        Map<String, Object> terms = (Map<String, Object>) readData("terms.json");
        Object html = country == null ? null : terms.get(country.trim().toUpperCase(Locale.ROOT));
        return (String) (html != null ? html : terms.get("default"));
    }

    private synchronized Object pushRead(Map<String, String> params) {
        String id = params.get("pushNotificationId");
        if (id == null || id.isEmpty()) {
            return map("status", "fail", "message", "pushNotificationId is required");
        }
        Map<String, String> receipt = new LinkedHashMap<String, String>(params);
        receipt.put("receivedAt", String.valueOf(System.currentTimeMillis()));
        _readReceipts.add(receipt);
        return map("status", "success", "pushNotificationId", id);
    }

    /**
     * Geocoder, in the shape of Google's geocoding JSON that DataLoader.geocode reads
     * (status, results[].geometry.location.lat/lng). Addresses come from geocode.json, matched
     * case-insensitively on any of an entry's names. DataLoader puts the address into the URL
     * unencoded, and Java's HttpURLConnection then sends it as is, so the request line ends the
     * query at the first space: "Bondi Beach" arrives as "Bondi". An address that matches no
     * name whole is therefore also taken as the first word(s) of a name.
     */
    @SuppressWarnings("unchecked")
    private Object geocode(Map<String, String> params) {
        // Unlike Google's geocoder, which ranks fuzzy matches and may return several results, this
        // returns at most one: the first entry whose name matches whole, else the first whose name
        // begins with the address.
        String address = normalise(params.get("address"));
        if (address.isEmpty()) {
            return map("status", "INVALID_REQUEST", "results", new ArrayList<Object>());
        }
        List<Object> table = (List<Object>) readData("geocode.json");
        Map<String, Object> found = null;
        for (int pass = 0; pass < 2 && found == null; pass++) {
            for (Object item : table) {
                Map<String, Object> entry = (Map<String, Object>) item;
                for (Object name : (List<Object>) entry.get("names")) {
                    String n = normalise((String) name);
                    if (pass == 0 ? n.equals(address) : n.startsWith(address + " ")) {
                        found = entry;
                        break;
                    }
                }
                if (found != null) {
                    break;
                }
            }
        }
        if (found == null) {
            return map("status", "ZERO_RESULTS", "results", new ArrayList<Object>());
        }
        // Google varies location_type and types with each result; here they are always APPROXIMATE
        // and locality/political.
        Map<String, Object> result = map(
                "formatted_address", found.get("formatted_address"),
                "geometry", map("location", map("lat", toDouble(found.get("lat")), "lng", toDouble(found.get("lng"))),
                        "location_type", "APPROXIMATE"),
                "types", Arrays.asList("locality", "political"));
        List<Object> results = new ArrayList<Object>();
        results.add(result);
        return map("status", "OK", "results", results);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private synchronized boolean isActiveVersion(String version) {
        if (version == null) {
            return false;
        }
        List<Object> active = _activeVersions != null ? new ArrayList<Object>(_activeVersions)
                : (List<Object>) ((Map<String, Object>) readData("versions.json")).get("active");
        return active != null && active.contains(version);
    }

    private Map<String, Object> byVendorId(String vendorId) {
        if (vendorId == null || vendorId.isEmpty()) {
            return null;
        }
        for (int i = _customers.size() - 1; i >= 0; i--) {
            if (vendorId.equals(_customers.get(i).get("vendorId"))) {
                return _customers.get(i);
            }
        }
        return null;
    }

    private Map<String, Object> byAccessToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (int i = _customers.size() - 1; i >= 0; i--) {
            if (token.equals(_customers.get(i).get("accessToken"))) {
                return _customers.get(i);
            }
        }
        return null;
    }

    /** A data file parsed, with {{BASE_URL}} replaced by this server's address. */
    private Object readData(String name) {
        try {
            String text = new String(Files.readAllBytes(new File(_dataDir, name).toPath()), StandardCharsets.UTF_8);
            String base = _baseUrl != null ? _baseUrl : "http://127.0.0.1";
            return Json.parse(text.replace(BASE_URL_PLACEHOLDER, base));
        } catch (IOException exception) {
            throw new IllegalStateException("stand-in backend: cannot read " + new File(_dataDir, name), exception);
        }
    }

    /** md5 (lower-case hex) of the data file a served URL points at, or "" if it is not one. */
    private String md5OfServedFile(String url) {
        String prefix = getBaseUrl() + FILES_PATH;
        if (!url.startsWith(prefix)) {
            return "";
        }
        try {
            byte[] bytes = Files.readAllBytes(new File(new File(_dataDir, "files"), url.substring(prefix.length())).toPath());
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /** DataLoader sends String.format("%f", float): "0.000000", or with a ',' in some locales. */
    private static double parseStamp(String stamp) {
        try {
            return Double.parseDouble(stamp.trim().replace(',', '.'));
        } catch (Exception exception) {
            return 0;
        }
    }

    private static String countryName(String code) {
        String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        return name == null || name.isEmpty() ? code : name;
    }

    private static String normalise(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static double toDouble(Object number) {
        return ((Number) number).doubleValue();
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null && !"".equals(value)) {
            map.put(key, value);
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs by itself: [port] [data folder]. Prints its addresses and serves until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer server = args.length > 1 ? new BackendServer(new File(args[1])) : new BackendServer();
        server.start(port);
        System.out.println("Stand-in backend on " + server.getBaseUrl() + " (data " + server.getDataDir() + ")");
        System.out.println("configUrl: " + server.getConfigUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
