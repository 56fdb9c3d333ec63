// The back office stand-in: one HTTPS (:443) and HTTP (:80) server on 127.0.0.1 for every host the app names,
// answering each request of the app from its database (data.json) and what the app has sent.
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The database is one JsonObject (data.json): the lists the app syncs, under the keys it reads, and what
 * the server keeps: sales_points, devices (token → sales point), orders (as getorders answers them, plus
 * shift_id, employee_id, customer_id, shop_id, transaction_total, coupons, cancel_reason), coupons, shifts,
 * payinpayouts, clockings and counters (last shop order number and invoice number).
 * Retrofit calls (api.SmableAPI) are android/json/34/&lt;name&gt;/ with the device token as query auth_code.
 */
public class BackOffice {
    private static final Pattern PATH = Pattern.compile("/android/json/\\d+/(\\w+)/?");
    private static final Pattern IMAGE = Pattern.compile("/images/([\\w-]+)\\.png");
    private static final List<String> DEVICE_CALLS = Arrays.asList("clockin", "clockout", "getshopid", "getinvoiceid",
            "gettables", "getemployees", "getlastshift", "shiftopen", "shiftclose", "setpayinpayout", "generatecoupon");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static HttpServer http, https;
    private static JsonObject db;

    /** Starts both servers once (again after stop(), with the state kept); loads data.json the first time. */
    public static synchronized void start() {
        if (http != null) return;
        if (db == null) reset();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https = tls;
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", BackOffice::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backoffice");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("The back office cannot start", e);
        }
    }

    /** Stops answering (connections are refused) and keeps the state. */
    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = https = null;
    }

    /** Forgets everything the app has sent: reloads data.json (system property backoffice.data names another). */
    public static synchronized void reset() {
        String file = System.getProperty("backoffice.data", "stubs/backoffice/data.json");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            db = new JsonParser().parse(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** The live database; read it between requests (change it only to set up a case, e.g. configuration). */
    public static synchronized JsonObject state() {
        if (db == null) reset();
        return db;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        java.security.KeyStore keys = java.security.KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type"), path = exchange.getRequestURI().getPath();
        Object reply;
        byte[] out;
        boolean png;
        int status = 200;
        synchronized (BackOffice.class) {
            try {
                Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
                boolean json = type != null && type.startsWith("application/json");
                if (!json) form.putAll(form(text));
                reply = answer(path, form, json ? new JsonParser().parse(text).getAsJsonObject() : null);
                if (reply == null) status = 404;
            } catch (RuntimeException e) {
                reply = null;
                status = 400;
            }
            if (reply == null) reply = status(0, "Chybný požadavek: " + path);
            png = reply instanceof byte[];
            out = png ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", png ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The reply to one request: a JsonObject, PNG bytes, or null for an unknown path. */
    private static Object answer(String path, Map<String, String> form, JsonObject body) {
        Matcher image = IMAGE.matcher(path), m = PATH.matcher(path);
        if (image.matches()) return png(image.group(1));
        if (!m.matches()) return null;
        switch (m.group(1)) {
            case "gettaxes": return list("taxes", db.get("taxes"));
            case "getpayments": return list("paymentoptions", db.get("paymentoptions"));
            case "getcustomers": return list("customers", db.get("customers"));
            case "getcategories": return list("maincat", db.get("maincat"));
            case "getproducts": return list("products", db.get("products"));
            case "getitems": return list("variants", db.get("variants"));
            case "getconfigurations": return configuration();
            case "getorders": return orders(form);
            case "createorder": return createOrder(form);
            case "getCouponLoyaltyOffNextPurchase": return redeem(form.get("barcode"));
            case "cancelticket": return cancel(form);
            case "getreport": return report(form);
            case "newsalespoint": return newSalesPoint(body);
            case "gettoken": return token(body);
        }
        // The rest are the device's calls, which need its token.
        if (!DEVICE_CALLS.contains(m.group(1))) return null;
        JsonObject device = find("devices", "token", form.get("auth_code"));
        if (device == null) return err(1, "Neplatný token zařízení");
        long point = device.get("sales_point_id").getAsLong();
        JsonObject reply = err(0, null);
        switch (m.group(1)) {
            case "clockin":
            case "clockout":
                if (find("employees", "id", form.get("employee_id")) == null) return err(2, "Neznámý zaměstnanec");
                JsonObject clocking = new JsonObject();
                clocking.addProperty("employee_id", Long.parseLong(form.get("employee_id")));
                clocking.addProperty("type", m.group(1).substring(5));
                clocking.addProperty("time", LocalDateTime.now().format(TIME));
                clocking.addProperty("sales_point_id", point);
                db.getAsJsonArray("clockings").add(clocking);
                return reply;
            case "getshopid":
            case "getinvoiceid":
                String counter = m.group(1).equals("getshopid") ? "shop_id" : "invoice_id";
                JsonObject counters = db.getAsJsonObject("counters");
                counters.addProperty(counter, counters.get(counter).getAsLong() + 1);
                reply.add("id", counters.get(counter));
                return reply;
            case "gettables":
                reply.add("categories", db.get("table_categories"));
                reply.add("tables", db.get("tables"));
                return reply;
            case "getemployees":
                reply.add("employees", db.get("employees"));
                return reply;
            case "getlastshift":
                reply.add("employees", db.get("employees"));
                return reply;
            case "shiftopen":
                JsonObject shift = new JsonObject();
                shift.addProperty("id", nextId(db.getAsJsonArray("shifts"), "id"));
                shift.addProperty("sales_point_id", point);
                put(shift, "employee_open", body.get("employee_id"));
                put(shift, "amount_on_open", body.get("amount"));
                put(shift, "time_open", body.get("time"));
                db.getAsJsonArray("shifts").add(shift);
                reply.add("id", shift.get("id"));
                return reply;
            case "shiftclose":
                JsonObject open = null;
                for (JsonElement e : db.getAsJsonArray("shifts")) {
                    JsonObject s = e.getAsJsonObject();
                    if (s.get("sales_point_id").getAsLong() == point && !s.has("time_close")) open = s;
                }
                if (open == null) return err(2, "Žádná směna není otevřená");
                put(open, "employee_close", body.get("employee_id"));
                put(open, "amount_on_close", body.get("amount"));
                open.addProperty("time_close", text(body, "time", LocalDateTime.now().format(TIME)));
                reply.add("id", open.get("id"));
                return reply;
            case "setpayinpayout":
                if (Double.isNaN(number(body.get("amount"), Double.NaN))) return err(2, "Neplatná částka");
                JsonObject entry = body.deepCopy();
                entry.addProperty("id", nextId(db.getAsJsonArray("payinpayouts"), "id"));
                entry.addProperty("sales_point_id", point);
                db.getAsJsonArray("payinpayouts").add(entry);
                reply.add("id", entry.get("id"));
                return reply;
            case "generatecoupon":
                return generateCoupon(form, point);
        }
        return null;
    }

    private static JsonObject configuration() {
        JsonObject row = db.getAsJsonObject("configuration").deepCopy();
        row.add("order_shop_id", db.getAsJsonObject("counters").get("shop_id"));
        JsonArray rows = new JsonArray();
        rows.add(row);
        return list("configuration", rows);
    }

    private static JsonObject newSalesPoint(JsonObject body) {
        if (text(body, "store_name", "").isEmpty()) return err(2, "Chybí název provozovny");
        JsonObject point = body.deepCopy();
        point.addProperty("id", nextId(db.getAsJsonArray("sales_points"), "id"));
        db.getAsJsonArray("sales_points").add(point);
        JsonObject reply = err(0, null);
        reply.add("id", point.get("id"));
        return reply;
    }

    private static JsonObject token(JsonObject body) {
        if (find("sales_points", "id", text(body, "sales_channel_id", null)) == null) return err(2, "Neznámé prodejní místo");
        JsonArray devices = db.getAsJsonArray("devices");
        String deviceId = text(body, "device_id", null);
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (deviceId != null && deviceId.equals(text(devices.get(i).getAsJsonObject(), "device_id", null))) devices.remove(i);
        }
        JsonObject device = body.deepCopy();
        device.remove("sales_channel_id");
        device.addProperty("token", UUID.randomUUID().toString());
        device.add("sales_point_id", body.get("sales_channel_id"));
        devices.add(device);
        JsonObject reply = err(0, null);
        reply.add("token_device", device.get("token"));
        return reply;
    }

    /** createorder: form fields order, items and coupons, each a JSON text; the order is new while its id is 0. */
    private static JsonObject createOrder(Map<String, String> form) {
        JsonParser parser = new JsonParser();
        JsonObject sent = parser.parse(form.get("order")).getAsJsonObject();
        JsonArray items = parser.parse(form.get("items")).getAsJsonArray();
        JsonArray coupons = parser.parse(form.get("coupons")).getAsJsonArray();
        JsonArray orders = db.getAsJsonArray("orders");
        JsonObject order = "0".equals(text(sent, "id", "0")) ? null : find("orders", "order_id", text(sent, "id", null));
        if (order == null) {
            order = new JsonObject();
            order.addProperty("order_id", nextId(orders, "order_id"));
            orders.add(order);
        }
        order.addProperty("status", sent.get("status").getAsInt());
        order.addProperty("note", text(sent, "note", ""));
        order.addProperty("order_discount_amount", (int) number(sent.get("orderDiscountAmount"), 0));
        order.addProperty("order_discount_reason", text(sent, "orderDiscountReason", ""));
        order.addProperty("date_of_created", seconds(text(sent, "date_of_created", null)));
        order.addProperty("date_of_last_changed", seconds(text(sent, "date_of_last_changed", null)));
        order.addProperty("type_of_transaction", (long) number(sent.get("type_of_transaction"), 0));
        order.addProperty("invoiceId", text(sent, "invoiceId", "null"));
        for (String key : new String[] {"table_id", "shift_id", "employee_id", "customer_id", "shop_id", "transaction_total"}) {
            order.remove(key);
            put(order, key, sent.get(key));
        }
        JsonArray lines = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject(), line = new JsonObject();
            double amount = item.get("amount").getAsDouble(), price = item.get("price").getAsDouble();
            long variant = (long) number(item.get("variant_id"), 0);
            if (variant != 0) line.addProperty("variant_id", variant);
            line.addProperty("count_of_items", amount);
            line.addProperty("note", text(item, "note", ""));
            line.addProperty("discount_reason", text(item, "discount_reason", ""));
            line.addProperty("discount", (int) number(item.get("discount"), 0));
            line.addProperty("product_name", text(item, "name", ""));
            line.addProperty("price", amount == 0 ? price : Math.round(price / amount * 10000) / 10000.0);
            line.addProperty("tax", item.get("tax_id").getAsInt());
            lines.add(line);
        }
        order.add("variant_in_orders", lines);
        order.add("coupons", coupons);
        for (JsonElement e : coupons) {
            JsonObject coupon = find("coupons", "id", text(e.getAsJsonObject(), "id", null));
            if (coupon != null) {
                coupon.addProperty("used", true);
                coupon.add("order_id", order.get("order_id"));
            }
        }
        JsonObject reply = status(1, null);
        reply.add("order_id", order.get("order_id"));
        return reply;
    }

    /** getorders: by status (the sync's parked orders) or by the local day of the last change ("2025-1-5"). */
    private static JsonObject orders(Map<String, String> form) {
        LocalDate day = null;
        if (form.containsKey("date")) {
            String[] ymd = form.get("date").split("-");
            day = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
        }
        JsonArray found = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            LocalDate changed = Instant.ofEpochSecond(o.get("date_of_last_changed").getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate();
            if (form.containsKey("status") && !form.get("status").equals(o.get("status").getAsString())) continue;
            if (day != null && !day.equals(changed)) continue;
            found.add(o);
        }
        return list("orders", found);
    }

    private static JsonObject redeem(String code) {
        for (JsonElement e : db.getAsJsonArray("coupons")) {
            JsonObject coupon = e.getAsJsonObject();
            if (coupon.get("code").getAsString().equalsIgnoreCase(code) && !coupon.get("used").getAsBoolean()) {
                JsonObject reply = status(1, null);
                reply.add("amount", coupon.get("amount"));
                reply.add("name", coupon.get("name"));
                reply.add("id", coupon.get("id"));
                return reply;
            }
        }
        return status(0, "Kupon neexistuje nebo již byl použit");
    }

    private static JsonObject cancel(Map<String, String> form) {
        JsonObject order = find("orders", "order_id", form.get("id"));
        if (order == null) return status(0, "Účtenka není v backoffice");
        order.addProperty("status", 4);
        order.addProperty("cancel_reason", form.get("reason"));
        return status(1, null);
    }

    /** getreport: paid orders whose last change lies in [start, end] (and of shiftId), summed per payment option and tax. */
    private static JsonObject report(Map<String, String> form) {
        long from = LocalDateTime.parse(form.get("start")).atZone(ZoneId.systemDefault()).toEpochSecond();
        long to = LocalDateTime.parse(form.get("end")).atZone(ZoneId.systemDefault()).toEpochSecond();
        String shift = form.get("shiftId");
        JsonArray payments = db.getAsJsonArray("paymentoptions"), taxes = db.getAsJsonArray("taxes");
        double[] paid = new double[payments.size()], taxed = new double[taxes.size()];
        double total = 0, tax = 0;
        int count = 0;
        for (JsonElement e : db.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            long time = o.get("date_of_last_changed").getAsLong();
            if (o.get("status").getAsInt() != 1 || time < from || time > to) continue;
            if (shift != null && !shift.equals(text(o, "shift_id", null))) continue;
            double orderTotal = 0, keep = 1 - Math.max(0, o.get("order_discount_amount").getAsInt()) / 100.0;
            for (JsonElement l : o.getAsJsonArray("variant_in_orders")) {
                JsonObject line = l.getAsJsonObject();
                double gross = line.get("price").getAsDouble() * line.get("count_of_items").getAsDouble()
                        * (1 - Math.max(0, line.get("discount").getAsInt()) / 100.0) * keep;
                int t = indexOf(taxes, "tax", line.get("tax").getAsString());
                if (t >= 0) {
                    double share = gross * taxes.get(t).getAsJsonObject().get("coeficient").getAsDouble();
                    taxed[t] += share;
                    tax += share;
                }
                orderTotal += gross;
            }
            int p = indexOf(payments, "cloudId", o.get("type_of_transaction").getAsString());
            if (p >= 0) paid[p] += orderTotal;
            total += orderTotal;
            count++;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("tax", round(tax));
        reply.addProperty("total_collected", round(total));
        reply.addProperty("transactions", count);
        reply.add("payments", sums(payments, paid));
        reply.add("taxes", sums(taxes, taxed));
        return reply;
    }

    private static JsonArray sums(JsonArray rows, double[] sums) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = new JsonObject();
            row.add("name", rows.get(i).getAsJsonObject().get("name"));
            row.addProperty("collected", round(sums[i]));
            out.add(row);
        }
        return out;
    }

    /** generatecoupon: a coupon worth loyalty_percent of the total for the next purchase, answered as a printable PNG. */
    private static Object generateCoupon(Map<String, String> form, long point) {
        double total = Double.parseDouble(form.get("total"));
        JsonArray coupons = db.getAsJsonArray("coupons");
        JsonObject coupon = new JsonObject();
        long id = nextId(coupons, "id");
        long amount = Math.max(1, Math.round(total * db.getAsJsonObject("configuration").get("loyalty_percent").getAsDouble() / 100));
        coupon.addProperty("id", id);
        coupon.addProperty("code", "cou" + (1000 + id));
        coupon.addProperty("amount", amount);
        coupon.addProperty("name", "Sleva " + amount + " Kč na další nákup");
        coupon.addProperty("used", false);
        coupon.addProperty("invoice_id", form.get("invoice_id"));
        coupon.addProperty("sales_point_id", point);
        coupons.add(coupon);
        return image(384, 150, Color.WHITE, "Sleva na další nákup", amount + " Kč", "Kód: " + coupon.get("code").getAsString());
    }

    /** /images/&lt;name&gt;.png: a plain placeholder in a colour of its own. */
    private static byte[] png(String name) {
        return image(300, 180, Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
    }

    private static byte[] image(int width, int height, Color background, String... lines) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 16, 40 + 42 * i);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static JsonObject list(String key, JsonElement rows) {
        JsonObject reply = status(1, null);
        reply.add(key, rows);
        return reply;
    }

    private static JsonObject status(int success, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        if (msg != null) reply.addProperty("msg", msg);
        return reply;
    }

    private static JsonObject err(int err, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("err", err);
        if (msg != null) reply.addProperty("msg", msg);
        return reply;
    }

    /** The row of db[list] whose key has this value as text, or null. */
    private static JsonObject find(String list, String key, String value) {
        int i = indexOf(db.getAsJsonArray(list), key, value);
        return i < 0 ? null : db.getAsJsonArray(list).get(i).getAsJsonObject();
    }

    private static int indexOf(JsonArray rows, String key, String value) {
        for (int i = 0; value != null && i < rows.size(); i++) {
            JsonElement v = rows.get(i).getAsJsonObject().get(key);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(value)) return i;
        }
        return -1;
    }

    private static long nextId(JsonArray rows, String key) {
        long max = 0;
        for (JsonElement e : rows) max = Math.max(max, e.getAsJsonObject().get(key).getAsLong());
        return max + 1;
    }

    private static void put(JsonObject o, String key, JsonElement value) {
        if (value != null && !value.isJsonNull()) o.add(key, value);
    }

    private static String text(JsonObject o, String key, String fallback) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? fallback : v.getAsString();
    }

    /** A JSON number or numeric text, else the fallback. */
    private static double number(JsonElement v, double fallback) {
        try {
            return v == null ? fallback : Double.parseDouble(v.getAsString().trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Local "yyyy-MM-dd HH:mm:ss" as epoch seconds; now when missing or malformed. */
    private static long seconds(String time) {
        try {
            return LocalDateTime.parse(time, TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (RuntimeException e) {
            return System.currentTimeMillis() / 1000;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
