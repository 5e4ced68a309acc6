/*
 * Runs each request through handle, which picks the answer by path, rereads on every request the
 * data files it answers from, and turns any exception into a 500 carrying the exception's text.
 * Reported outages, incidents and tokens sit in static collections shared by the pool's threads
 * until stop clears them. After stop, start brings the servers up anew.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for every server the app and the library call, which can't be had here: the cloud
 * config, the outage KML and summary feeds with their icons, the web outage map, the news feed
 * with its thumbnails, the outage reporting service, Google's geocoding service, the streetlight
 * asset service and the SCDataTask metadata. It answers on this machine's loopback address, port
 * 80, and on 443 with a self-signed certificate for maps.googleapis.com and the asset service's
 * host; the hosts file beside this folder points the code's host names here. All answers are worked out from the data files
 * in stubs/data (folder given by -Dstandin.dir), and reports, incidents and tokens are kept in
 * memory while it runs. Requests are told apart by path alone.
 */
public final class StandInServer {

    private static final String PASSWORD = "standin";
    private static final int STATUS_INVALID_ACCOUNT = 12867;
    private static final int STATUS_MULTIPLE_ACCOUNTS = 12872;

    private static HttpServer http;
    private static final List<HttpServer> extraServers = new ArrayList<HttpServer>();
    /** Outages reported through the reporting service, by account number. */
    private static final Map<String, JSONObject> reportedOutages = new HashMap<String, JSONObject>();
    private static final List<String> reportedIncidents = new ArrayList<String>();
    private static final List<String> tokens = new ArrayList<String>();

    /** While true the summary feed answers "Data Unavailable" and the KML feed is closed. */
    public static volatile boolean dataUnavailable = false;

    private StandInServer() {
    }

    /** Starts the server on port 80 and the HTTPS one on 443, unless they already run. */
    public static synchronized void start() throws Exception {
        if (http == null) {
            http = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0));
            startHttps(443, "server.jks");
        }
    }

    /** Starts another HTTPS server with the certificate in the given keystore of stubs/. */
    public static synchronized void startHttps(int port, String keystore) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dir(), keystore))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        extraServers.add(serve(https));
    }

    /** Stops every server and forgets what was reported. */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        for (HttpServer server : extraServers) {
            server.stop(0);
        }
        extraServers.clear();
        reportedOutages.clear();
        reportedIncidents.clear();
        tokens.clear();
        dataUnavailable = false;
    }

    private static HttpServer serve(HttpServer server) {
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    static File dir() {
        return new File(System.getProperty("standin.dir", "stubs"));
    }

    private static File data(String name) {
        return new File(new File(dir(), "data"), name);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/config_android")) {
                // Tests and tries name another data file with -Dstandin.config.
                send(exchange, 200, "application/json", read(System.getProperty("standin.config", "config_android_test.json")));
            } else if (path.equals("/outages.kml")) {
                send(exchange, 200, "application/vnd.google-earth.kml+xml", kml(query));
            } else if (path.equals("/summary.xml")) {
                send(exchange, 200, "text/xml", summary(query));
            } else if (path.equals("/map.html")) {
                send(exchange, 200, "text/html", mapPage());
            } else if (path.equals("/rss.xml")) {
                send(exchange, 200, "application/rss+xml", rss());
            } else if (path.startsWith("/images/") || path.startsWith("/sc/")) {
                sendFile(exchange, path.substring(1));
            } else if (path.startsWith("/outage/")) {
                report(exchange, path.substring("/outage/".length()));
            } else if (path.equals("/maps/api/geocode/json")) {
                send(exchange, 200, "application/json", geocode(query));
            } else if (path.startsWith("/WCFService/")) {
                streetlights(exchange, path, query);
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    // ---- outages: KML, summary and the web map page ----

    private static List<JSONObject> outages() throws Exception {
        // Tests and tries name another data file with -Dstandin.outages.
        JSONArray all = new JSONArray(read(System.getProperty("standin.outages", "outages.json")));
        List<JSONObject> outages = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            outages.add(all.getJSONObject(i));
        }
        return outages;
    }

    /**
     * One Placemark for each outage in the box, each followed by its Style. Outages that fall in
     * the same grid cell, whose size halves with each zoom level, are merged into one Placemark
     * with the many-outages icon.
     */
    private static String kml(Map<String, String> query) throws Exception {
        if (dataUnavailable || query.containsKey("unavailable")) {
            return "<kml><Document><open>0</open></Document></kml>";
        }
        String[] bbox = query.get("bbox").split(",");
        double lng1 = Double.parseDouble(bbox[0]), lat1 = Double.parseDouble(bbox[1]);
        double lng2 = Double.parseDouble(bbox[2]), lat2 = Double.parseDouble(bbox[3]);
        double cell = 45.0 / Math.pow(2, Integer.parseInt(query.get("zoom")));
        boolean planned = "1".equals(query.get("planned"));
        Map<String, List<JSONObject>> cells = new LinkedHashMap<String, List<JSONObject>>();
        for (JSONObject outage : outages()) {
            double lat = outage.getDouble("lat"), lng = outage.getDouble("lng");
            if (outage.getBoolean("planned") == planned
                    && lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2)
                    && lng >= Math.min(lng1, lng2) && lng <= Math.max(lng1, lng2)) {
                String key = Math.floor(lat / cell) + "/" + Math.floor(lng / cell);
                if (!cells.containsKey(key)) {
                    cells.put(key, new ArrayList<JSONObject>());
                }
                cells.get(key).add(outage);
            }
        }
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Outages</name>\n");
        int n = 0;
        for (List<JSONObject> group : cells.values()) {
            String name, description, icon;
            double lat = 0, lng = 0;
            int customers = 0;
            for (JSONObject outage : group) {
                lat += outage.getDouble("lat") / group.size();
                lng += outage.getDouble("lng") / group.size();
                customers += outage.getInt("customers");
            }
            if (group.size() == 1) {
                JSONObject outage = group.get(0);
                name = outage.getString("id");
                description = "<b>Customers affected:</b> " + customers + "<br/><b>Cause:</b> "
                        + outage.getString("cause") + "<br/><b>Estimated restoration:</b> " + outage.getString("etr");
                icon = planned ? "outages_purple" : customers >= 500 ? "outages_red" : customers >= 100
                        ? "outages_orange" : customers >= 20 ? "outages_yellow" : "outages_green";
            } else {
                name = group.size() + " outages";
                description = "<b>Outages in this area:</b> " + group.size() + "<br/><b>Customers affected:</b> " + customers;
                icon = "outages_clusters";
            }
            n++;
            kml.append("<Placemark><name>").append(name).append("</name><description><![CDATA[").append(description)
                    .append("]]></description><styleUrl>#style").append(n).append("</styleUrl><Point><coordinates>")
                    .append(lng).append(',').append(lat).append(",0</coordinates></Point></Placemark>\n")
                    .append("<Style id=\"style").append(n).append("\"><IconStyle><Icon><href>http://outages.utility.example/images/")
                    .append(icon).append(".png</href></Icon></IconStyle></Style>\n");
        }
        return kml.append("</Document></kml>\n").toString();
    }

    /**
     * Customers out and outages by region and county, from the unplanned outages and the
     * customers each county has in areas.json. Only areas with outages are listed; counts under
     * five are given as "&lt;5".
     */
    private static String summary(Map<String, String> query) throws Exception {
        if (dataUnavailable || query.containsKey("unavailable")) {
            return "<root><error>Data Unavailable</error></root>";
        }
        List<JSONObject> outages = outages();
        JSONArray regions = new JSONArray(read("areas.json"));
        StringBuilder areas = new StringBuilder();
        int totalCustomers = 0, totalOutages = 0;
        for (int r = 0; r < regions.length(); r++) {
            JSONObject region = regions.getJSONObject(r);
            JSONArray counties = region.getJSONArray("counties");
            StringBuilder children = new StringBuilder();
            int regionOut = 0, regionServed = 0;
            String regionEtr = "";
            for (int c = 0; c < counties.length(); c++) {
                JSONObject county = counties.getJSONObject(c);
                int out = 0;
                String etr = "";
                for (JSONObject outage : outages) {
                    if (!outage.getBoolean("planned") && outage.getString("county").equals(county.getString("county"))) {
                        out += outage.getInt("customers");
                        totalOutages++;
                        etr = outage.getString("etr").compareTo(etr) > 0 ? outage.getString("etr") : etr;
                    }
                }
                regionServed += county.getInt("customers");
                if (out > 0) {
                    regionOut += out;
                    regionEtr = etr.compareTo(regionEtr) > 0 ? etr : regionEtr;
                    children.append(area(region, county.getString("county"), out, county.getInt("customers"), etr, ""));
                }
            }
            totalCustomers += regionOut;
            if (regionOut > 0) {
                areas.append(area(region, region.getString("region"), regionOut, regionServed, regionEtr,
                        "<areas>" + children + "</areas>"));
            }
        }
        SimpleDateFormat generated = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
        generated.setTimeZone(TimeZone.getTimeZone("America/Toronto"));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root><total_customers>" + totalCustomers
                + "</total_customers><total_outages>" + totalOutages + "</total_outages><date_generated>"
                + generated.format(new Date()) + "</date_generated><curr_custs_aff><areas>" + areas
                + "</areas></curr_custs_aff></root>\n";
    }

    private static String area(JSONObject region, String name, int out, int served, String etr, String children)
            throws JSONException {
        return "<area><utility>" + region.getString("utility") + "</utility><state>" + region.getString("state")
                + "</state><area_name>" + name + "</area_name><custs_out>" + (out < 5 ? "&lt;5" : String.valueOf(out))
                + "</custs_out><total_custs>" + served + "</total_custs><etr>" + etr + "</etr>" + children + "</area>";
    }

    private static String mapPage() throws Exception {
        StringBuilder page = new StringBuilder("<html><body><h3>Current outages</h3><ul>");
        for (JSONObject outage : outages()) {
            if (!outage.getBoolean("planned")) {
                page.append("<li>").append(outage.getString("county")).append(": ").append(outage.getInt("customers"))
                        .append(" customers, ").append(outage.getString("cause")).append("</li>");
            }
        }
        return page.append("</ul><p><a href=\"ifc://outageReporting\">Report an outage</a> or call ")
                .append("<a href=\"tel:5555550100\">555-555-0100</a></p></body></html>").toString();
    }

    // ---- news ----

    private static String rss() throws Exception {
        JSONArray items = new JSONArray(read("news.json"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                + "<title>Utility news</title><link>http://www.utility.example/news</link>"
                + "<description>News from your utility</description>\n");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String description = item.getString("description");
            rss.append("<item><title>").append(item.getString("title")).append("</title><link>")
                    .append(item.getString("link")).append("</link><description><![CDATA[").append(description)
                    .append("]]></description><pubDate>").append(rfc822.format(iso.parse(item.getString("date"))))
                    .append("</pubDate><content:encoded><![CDATA[").append(description)
                    .append("]]></content:encoded><enclosure url=\"http://news.utility.example/images/")
                    .append(item.getString("image")).append("\" type=\"image/png\" /></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    // ---- outage reporting ----

    /**
     * POST status finds the account by service phone and street number and tells its outage;
     * POST report records an outage for the account, which later status requests then show.
     */
    private static void report(HttpExchange exchange, String operation) throws Exception {
        JSONObject data = new JSONObject(read("accounts.json"));
        if (!authorized(exchange, data.getJSONArray("credentials"))) {
            send(exchange, 403, "text/plain", "Forbidden");
            return;
        }
        JSONObject request = new JSONObject(body(exchange));
        JSONObject credentials = request.getJSONObject("credentials");
        JSONObject phone = credentials.getJSONObject("phoneNumber");
        List<JSONObject> matches = new ArrayList<JSONObject>();
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("areaCode").equals(phone.optString("areaCode"))
                    && account.getString("number").equals(phone.optString("number"))
                    && account.getString("streetNumber").equals(credentials.optString("qualifier"))) {
                matches.add(account);
            }
        }
        JSONObject answer = new JSONObject();
        if (matches.isEmpty()) {
            answer.put("errorCode", String.valueOf(STATUS_INVALID_ACCOUNT));
            answer.put("errorDescr", "No account matches that phone number and street number.");
        } else if (matches.size() > 1) {
            answer.put("errorCode", String.valueOf(STATUS_MULTIPLE_ACCOUNTS));
            answer.put("errorDescr", "More than one account matches that phone number and street number.");
        } else {
            JSONObject account = matches.get(0);
            String accountNumber = account.getString("accountNumber");
            if (operation.equals("report")) {
                JSONObject outage = request.getJSONObject("outage");
                JSONObject reported = new JSONObject();
                reported.put("customersOut", "1");
                reported.put("outageCause", "Reported by customer");
                reported.put("comments", outage.optString("comments"));
                reported.put("contactPhone", outage.getJSONObject("contactPhone"));
                synchronized (reportedOutages) {
                    reportedOutages.put(accountNumber, reported);
                }
            } else if (operation.equals("status")) {
                JSONObject result = new JSONObject();
                result.put("accountNumber", accountNumber);
                synchronized (reportedOutages) {
                    JSONObject outage = reportedOutages.containsKey(accountNumber)
                            ? reportedOutages.get(accountNumber) : account.optJSONObject("outage");
                    if (outage != null) {
                        result.put("outage", outage);
                    }
                }
                answer.put("account", result);
            } else {
                send(exchange, 404, "text/plain", "Not found");
                return;
            }
            answer.put("errorCode", "0");
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private static boolean authorized(HttpExchange exchange, JSONArray credentials) throws JSONException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        for (int i = 0; i < credentials.length(); i++) {
            JSONObject c = credentials.getJSONObject(i);
            if (given.equals(c.getString("username") + ":" + c.getString("password"))) {
                return true;
            }
        }
        return false;
    }

    // ---- geocoding ----

    /** Places whose name matches, ignoring case, those inside the bounds first. */
    private static String geocode(Map<String, String> query) throws Exception {
        // bounds is required here: without it, split throws and handle answers 500, while Google's
        // geocoding service takes bounds as an optional bias and answers without it. A missing
        // address likewise ends in a 500 once a place is read, where the service answers
        // INVALID_REQUEST.
        String[] bounds = query.get("bounds").split("[|,]");
        double swLat = Double.parseDouble(bounds[0]), swLng = Double.parseDouble(bounds[1]);
        double neLat = Double.parseDouble(bounds[2]), neLng = Double.parseDouble(bounds[3]);
        JSONArray places = new JSONArray(read("places.json"));
        List<JSONObject> inside = new ArrayList<JSONObject>(), outside = new ArrayList<JSONObject>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            // Only a place whose whole name equals the trimmed address, ignoring case, matches;
            // Google's service also resolves partial and differently written addresses.
            if (place.getString("name").equalsIgnoreCase(query.get("address").trim())) {
                double lat = place.getDouble("lat"), lng = place.getDouble("lng");
                JSONObject location = new JSONObject().put("lat", lat).put("lng", lng);
                // Each result carries only formatted_address and geometry.location, while the
                // service's results also hold fields such as address_components, place_id and
                // types.
                JSONObject result = new JSONObject().put("formatted_address", place.getString("name"))
                        .put("geometry", new JSONObject().put("location", location));
                boolean in = lat >= swLat && lat <= neLat && lng >= swLng && lng <= neLng;
                (in ? inside : outside).add(result);
            }
        }
        inside.addAll(outside);
        // No API key is checked, and the status is only OK or ZERO_RESULTS; the service also
        // answers REQUEST_DENIED, as when the key is missing or invalid.
        return new JSONObject().put("results", new JSONArray(inside))
                .put("status", inside.isEmpty() ? "ZERO_RESULTS" : "OK").toString();
    }

    // ---- streetlights ----

    /**
     * usertoken gives a new token to a known user; with a known token, visiblepoints lists the
     * lights (asset service) or the lights with open incidents (incident service) inside the box
     * minx, miny, maxx, maxy (longitude, latitude), and reportincident opens an incident on the
     * light named by assetid.
     */
    private static void streetlights(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        JSONObject data = new JSONObject(read("streetlights.json"));
        if (path.endsWith("/usertoken")) {
            String user = query.get("username");
            if (!data.getJSONArray("users").toString().contains("\"" + user + "\"")) {
                send(exchange, 403, "text/plain", "Unknown user");
                return;
            }
            String token = UUID.randomUUID().toString();
            synchronized (tokens) {
                tokens.add(token);
            }
            send(exchange, 200, "application/json", JSONObject.quote(token));
            return;
        }
        synchronized (tokens) {
            if (!tokens.contains(query.get("usertoken"))) {
                send(exchange, 403, "text/plain", "Unknown token");
                return;
            }
        }
        List<String> incidents = new ArrayList<String>();
        JSONArray open = data.getJSONArray("incidents");
        for (int i = 0; i < open.length(); i++) {
            incidents.add(open.getString(i));
        }
        synchronized (reportedIncidents) {
            if (path.endsWith("/reportincident")) {
                reportedIncidents.add(query.get("assetid"));
                send(exchange, 200, "application/json", "true");
                return;
            }
            incidents.addAll(reportedIncidents);
        }
        boolean incidentService = path.contains("IFIncidentService");
        JSONArray lights = data.getJSONArray("lights");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < lights.length(); i++) {
            JSONObject light = lights.getJSONObject(i);
            double x = light.getDouble("x"), y = light.getDouble("y");
            if (x >= Double.parseDouble(query.get("minx")) && x <= Double.parseDouble(query.get("maxx"))
                    && y >= Double.parseDouble(query.get("miny")) && y <= Double.parseDouble(query.get("maxy"))) {
                if (!incidentService) {
                    answer.put(light);
                } else if (incidents.contains(light.getString("id"))) {
                    answer.put(new JSONObject().put("assetID", light.getString("id")));
                }
            }
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    // ---- plumbing ----

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nv = pair.split("=", 2);
                query.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString("UTF-8");
    }

    private static void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = data(name);
        if (!file.isFile() || name.contains("..")) {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".xml") ? "text/xml" : "application/json";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
