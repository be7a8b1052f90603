// Stand-in for the shop's web service and for the public holiday page, written from the app's client
// code (src/main/java/nz/co/norvoza/myorder/mybidfood/http). It is not the real service. This file is
// the HTTP side (JDK com.sun.net.httpserver): it routes the app's requests to Shop and gives tests
// their switches and read access to the state.
package shopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage in a test: {@code ShopServer shop = new ShopServer(); int port = shop.start(0);
 * System.setProperty("myorder.server", shop.url()); ... shop.stop();}
 */
public class ShopServer {

    private static final String API = "/api/s_v1/";
    private final Shop shop;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean unavailable;

    /** Reads stubs/shop-data.json from the working directory (the project root under Maven). */
    public ShopServer() throws IOException {
        this(Paths.get("stubs", "shop-data.json"));
    }

    public ShopServer(Path dataFile) throws IOException {
        shop = new Shop(dataFile);
    }

    /** Binds 127.0.0.1 on the port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:PORT", the value for the system property myorder.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** While true every shop request (not the holiday page) is answered 503. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** The user's access tokens stop working (401); the refresh token still gets new ones. */
    public void expireAccessTokens(String loginId) {
        synchronized (shop) {
            shop.expireAccessTokens(user(loginId));
        }
    }

    /** Access and refresh tokens of the user stop working: a refresh is answered 400. */
    public void revokeTokens(String loginId) {
        synchronized (shop) {
            shop.revokeTokens(user(loginId));
        }
    }

    /** Adds a statutory holiday on the date: it closes every warehouse and is listed at checkout. */
    public void addHoliday(LocalDate date, String name) {
        synchronized (shop) {
            shop.holidays.add(date, name);
        }
    }

    public int failedLogins(String loginId) {
        synchronized (shop) {
            return user(loginId).failedLogins;
        }
    }

    public List<Shop.TrolleyLine> trolley(String loginId) {
        synchronized (shop) {
            return new ArrayList<>(user(loginId).trolley);
        }
    }

    public List<Shop.Order> orders(String loginId) {
        synchronized (shop) {
            return new ArrayList<>(user(loginId).orderList);
        }
    }

    /** Staged quantities above 0 on the user's product list trolley. */
    public List<Shop.Staged> staged(String loginId) {
        synchronized (shop) {
            List<Shop.Staged> list = new ArrayList<>();
            for (Shop.Staged s : user(loginId).staged.values()) {
                if (s.quantity > 0) {
                    list.add(s);
                }
            }
            return list;
        }
    }

    private Shop.User user(String loginId) {
        Shop.User u = shop.user(loginId);
        if (u == null) {
            throw new IllegalArgumentException("No user " + loginId);
        }
        return u;
    }

    /** Starts on the port given as the first argument (default 8080) and keeps running. */
    public static void main(String[] args) throws Exception {
        ShopServer s = new ShopServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop stand-in at " + s.url() + " (holiday page " + s.url() + Holidays.PAGE_PATH + ")");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String contentType = "application/json; charset=utf-8";
        String text;
        try {
            String body = read(exchange.getRequestBody());
            Object answer;
            synchronized (shop) {
                answer = route(exchange, body);
            }
            status = 200;
            if (answer instanceof Page) {
                contentType = "text/html; charset=utf-8";
                text = ((Page) answer).html;
            } else {
                text = Shop.GSON.toJson(answer);
            }
        } catch (Shop.Failure f) {
            status = f.status;
            text = Shop.GSON.toJson(f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            text = Shop.GSON.toJson(Shop.map("Message", String.valueOf(e)));
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Page {
        final String html;

        Page(String html) {
            this.html = html;
        }
    }

    private Object route(HttpExchange exchange, String body) {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        String p = path.toLowerCase(Locale.ROOT);
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());

        // The holiday page, this year and next
        if (p.equals(Holidays.PAGE_PATH) || (p + "/").equals(Holidays.PAGE_PATH)) {
            return new Page(shop.holidays.page(LocalDate.now().getYear(), 2));
        }
        if (unavailable) {
            throw Shop.bad(503, "The service is unavailable.");
        }
        if (method.equals("POST") && p.equals("/admin/user/token")) {
            return shop.token(params(body));
        }
        Shop.User u = shop.userForToken(exchange.getRequestHeaders().getFirst("Authorization"));
        if (u == null) {
            throw Shop.bad(401, "Authorization has been denied for this request.");
        }
        String call = method + " " + (p.startsWith(API) ? p.substring(API.length()) : p);
        String[] parts = path.split("/");
        switch (call) {
            case "GET /core/connect/userinfo":
                return shop.userInfo(u);
            case "GET user/sessiondata/":
            case "GET user/sessiondata":
                return shop.sessionData(u);
            case "GET account/getcutofftimes":
                return shop.cutoffTimes(u);
            case "DELETE orderforms/deleteproductlisttrolley":
                return shop.clearStaging(u);
            case "PATCH orderforms/upsertproductlisttrolley":
                return shop.upsertStaged(u, Shop.parse(body));
            case "GET orderforms":
                return shop.orderForms(u);
            case "POST orderforms/insertproductlisttrolley/":
            case "POST orderforms/insertproductlisttrolley":
                return shop.loadStaged(u);
            case "PATCH orderforms/upsertproductlisttrolleyconflict":
                return shop.resolveConflicts(u, Shop.parse(body));
            case "GET trolley/items":
                return shop.trolley(u);
            case "POST trolley/update":
                return shop.updateLine(u, Shop.parse(body));
            case "DELETE trolley/delete":
                return shop.emptyTrolley(u);
            case "GET checkout/getcheckoutvalidation":
                return shop.checkoutValidation(u);
            case "GET checkout/getcheckoutorderheader":
                return shop.checkoutHeader(u);
            case "PATCH checkout/upsertcheckoutorderheader":
                return shop.upsertHeader(u, Shop.parse(body));
            case "POST user/updateuser":
                Shop.parse(body);
                return Shop.map("Success", true);
            case "GET checkout/getcheckoutorderdetails":
                return shop.checkoutDetails(u);
            case "GET user/publicholidays":
                return shop.publicHolidays(u);
            case "GET checkout/getcheckoutreferences":
                return shop.checkoutReferences(u, q.get("basketId"));
            case "GET orderapproval/isorderforapproval":
                return false;
            case "POST checkout/submitorder":
                return shop.submitOrder(u, Shop.parse(body));
            case "GET checkout/getorderconfirmationattachment":
                return shop.confirmationAttachment(u, q.get("orderId"));
            case "POST checkout/sendorderconfirmationemail":
                return shop.sendConfirmationEmail(u, Shop.parse(body));
            case "GET account/getpreviouspurchasehistory":
                return shop.orderHistory(u, q);
            case "GET account/getorderdetail":
                return shop.orderDetail(u, q);
            case "GET account/getpreviousinvoicecreditsearch":
                return shop.invoiceSearch(u, q);
            case "GET account/getpreviousinvoicecreditstatmentdetail":
                return shop.invoiceDetail(u, q);
            default:
        }
        if (call.startsWith("PATCH orderforms/upsertproductlisttrolley/")) {
            return shop.stageForm(u, Integer.parseInt(parts[parts.length - 1]));
        } else if (call.startsWith("GET orderforms/getorderformlist/")) {
            return shop.orderFormItems(u, Integer.parseInt(parts[parts.length - 1]),
                    Integer.parseInt(q.getOrDefault("$top", "100")), Integer.parseInt(q.getOrDefault("$skip", "0")));
        } else if (call.startsWith("DELETE trolley/deleteitem/") && parts.length == 8) {
            return shop.deleteLine(u, Integer.parseInt(parts[5]), Integer.parseInt(parts[6]), parts[7]);
        } else if (call.startsWith("GET checkout/getordersummary/")) {
            return shop.orderSummary(u, parts[parts.length - 1]);
        }
        throw Shop.bad(404, "No such resource: " + method + " " + path);
    }

    /** Query strings and form bodies; a key without "=" maps to "". */
    private static Map<String, String> params(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.trim().split("&")) {
            if (!pair.isEmpty()) {
                int i = pair.indexOf('=');
                map.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
