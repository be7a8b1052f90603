// Stand-in for the shop's web service and for the public holiday page, written from the app's client
// code (src/main/java/nz/co/norvoza/myorder/mybidfood/http). It is not the real service. This file holds
// the state (users, tokens, staging lists, trolleys, orders, invoices, stock) seeded from shop-data.json,
// and computes every answer from it; the JSON keys are the ones the app's parsers read.
package shopstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The shop's state and its answers. Callers hold the monitor of this object around every call. */
public class Shop {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter STAMP_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    static final DateTimeFormatter HOLIDAY_DATE = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH);
    /** Delivery days offered at checkout, and the holidays listed for them, lie within this many days. */
    static final int DELIVERY_WINDOW_DAYS = 21;
    static final int MAX_REFERENCE_LENGTH = 15;
    /** Order status texts as Order.Status.getDisplayName gives them, with their codes. */
    static final List<String> STATUS_NAMES = Arrays.asList("WaitPick", "Picklist", "Despatched", "Invoiced",
            "Onhold", "Despatch", "Sent", "Backorder", "PartPick", "PickList(WMS,0)");

    /** An answer other than 200, with its body. */
    static class Failure extends RuntimeException {
        final int status;
        final Object body;

        Failure(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    // ---- Seed data; field names are the keys of shop-data.json ----

    static class Data {
        double taxRate;
        int tokenLifetimeSeconds;
        int maxLoginAttempts;
        int firstOrderNumber;
        int firstWebOrderId;
        int firstBasketId;
        List<Warehouse> warehouses;
        List<Product> products;
        List<User> users;
        Holidays.Rules holidays;
    }

    static class Warehouse {
        int id;
        int branch;
        String shortName, suffix, description, region, address, city, postCode, phone;
        /** "HH:mm"; before noon the order is delivered that day, else the next day. */
        String cutoff;
        /** 1 = Monday ... 7 = Sunday. */
        List<Integer> deliveryDays;
    }

    static class Uom {
        String code, desc;
        int type;
        double price;
        boolean decimal;
    }

    static class Product {
        String productCode, description, extendedDisplay, brand, packSize, category, inventoryGroup, productLine;
        int itemCode, categoryId, imageId;
        double innersPerCarton, pieceWeight;
        boolean canBackOrder;
        /** In unit UOMs. */
        double stock;
        List<Uom> uoms;

        Uom uom(String code) {
            for (Uom u : uoms) {
                if (u.code.equalsIgnoreCase(code)) {
                    return u;
                }
            }
            return null;
        }

        Uom unit() {
            for (Uom u : uoms) {
                if (u.type == 1) {
                    return u;
                }
            }
            return uoms.get(0);
        }

        /** How many unit UOMs one of this UOM holds (Product.parseProduct). */
        double factor(Uom u) {
            return u.type == 2 ? innersPerCarton : u.type == -1 ? pieceWeight : 1;
        }

        /** Stock counted in the given UOM. */
        double available(Uom u) {
            double a = stock / factor(u);
            return u.decimal ? round2(a) : Math.floor(a + 1e-9);
        }
    }

    static class Account {
        String accountCode, name, displayName, division, address, city, postCode;
        int account, warehouseId;
        boolean primary;
    }

    static class Form {
        int id;
        String name, description, account;
        int modifiedDaysAgo;
        List<String> products;
    }

    static class SeedLine {
        String productCode, uom, note;
        double quantity;
    }

    static class SeedOrder {
        String orderNo, ourRef, cusRef, account, status, instructions;
        boolean webOrder = true;
        int orderDaysAgo, deliveryDaysAgo;
        List<SeedLine> lines;
    }

    static class SeedInvoice {
        String recordNumber, orderNo, invoiceNumber, instructions;
        int type;
        int daysAgo;
        List<SeedLine> lines;
    }

    static class User {
        String loginId, password, givenName, familyName, email;
        int userId, userRole, passwordChangedDaysAgo, passwordExpiryDays;
        List<Account> accounts;
        List<Form> forms;
        List<SeedOrder> orders;
        List<SeedInvoice> invoices;

        transient int failedLogins;
        transient LocalDateTime passwordChanged;
        transient int basketId;
        /** The product list trolley, keyed by account/item code/UOM. */
        transient Map<String, Staged> staged = new LinkedHashMap<>();
        transient List<TrolleyLine> trolley = new ArrayList<>();
        /** Checkout headers sent with the header update, by account code. */
        transient Map<String, Header> headers = new HashMap<>();
        transient List<Order> orderList = new ArrayList<>();
        transient List<Invoice> invoiceList = new ArrayList<>();
    }

    // ---- State ----

    /** A staged quantity on the user's product list trolley. */
    public static class Staged {
        public String productCode, uom;
        public int itemCode, account;
        public double quantity;
    }

    /** A line in the user's trolley (basket). */
    public static class TrolleyLine {
        public String productCode, uom, accountCode;
        public int itemCode, account;
        public double quantity;
    }

    public static class OrderLine {
        public String productCode, uom, note;
        public double quantity, unitPrice;
    }

    public static class Order {
        public String orderNo, ourRef, cusRef, accountCode, status, instructions;
        public int account, warehouseId;
        public boolean webOrder;
        public LocalDateTime orderDate;
        public LocalDate deliveryDate;
        public List<OrderLine> lines = new ArrayList<>();
    }

    public static class Invoice {
        /** type 1 = invoice, 2 = credit; invoiceNumber is the credited invoice (an invoice's own number). */
        public String recordNumber, invoiceNumber, orderNo, ourRef, cusRef, accountCode, instructions;
        public int type, account, warehouseId;
        public LocalDateTime recordDate, orderDate, deliveredDate;
        public List<OrderLine> lines = new ArrayList<>();
    }

    static class Header {
        String reference, instructions;
        LocalDate delivery;
    }

    static class Token {
        final User user;
        final LocalDateTime expires;

        Token(User user, LocalDateTime expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    final Data data;
    final Holidays holidays;
    private final Map<String, Product> products = new HashMap<>();
    private final Map<Integer, Warehouse> warehouses = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private int nextOrderNumber, nextWebOrderId, nextBasketId;

    Shop(Path dataFile) throws IOException {
        data = GSON.fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Data.class);
        holidays = new Holidays(data.holidays);
        nextOrderNumber = data.firstOrderNumber;
        nextWebOrderId = data.firstWebOrderId;
        nextBasketId = data.firstBasketId;
        for (Warehouse w : data.warehouses) {
            warehouses.put(w.id, w);
        }
        for (Product p : data.products) {
            products.put(p.productCode.toUpperCase(Locale.ROOT), p);
        }
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (User u : data.users) {
            u.passwordChanged = now.minusDays(u.passwordChangedDaysAgo);
            u.basketId = nextBasketId++;
            for (SeedOrder s : u.orders) {
                Order o = new Order();
                Account a = account(u, s.account);
                o.orderNo = s.orderNo;
                o.ourRef = s.ourRef;
                o.cusRef = s.cusRef;
                o.accountCode = a.accountCode;
                o.account = a.account;
                o.warehouseId = a.warehouseId;
                o.status = s.status;
                o.webOrder = s.webOrder;
                o.instructions = s.instructions == null ? "" : s.instructions;
                o.orderDate = now.minusDays(s.orderDaysAgo).withHour(9).withMinute(30).withSecond(0);
                o.deliveryDate = now.toLocalDate().minusDays(s.deliveryDaysAgo);
                o.lines = lines(s.lines);
                u.orderList.add(o);
            }
            for (SeedInvoice s : u.invoices) {
                Invoice i = new Invoice();
                i.recordNumber = s.recordNumber;
                i.type = s.type;
                i.recordDate = now.minusDays(s.daysAgo).withHour(6).withMinute(0).withSecond(0);
                if (s.type == 1) {
                    Order o = find(u.orderList, s.orderNo);
                    i.invoiceNumber = s.recordNumber;
                    i.orderNo = o.orderNo;
                    i.ourRef = o.ourRef;
                    i.cusRef = o.cusRef;
                    i.accountCode = o.accountCode;
                    i.account = o.account;
                    i.warehouseId = o.warehouseId;
                    i.orderDate = o.orderDate;
                    i.deliveredDate = o.deliveryDate.atStartOfDay();
                    i.instructions = o.instructions;
                    i.lines = s.lines == null ? o.lines : lines(s.lines);
                } else {
                    Invoice original = null;
                    for (Invoice x : u.invoiceList) {
                        if (x.recordNumber.equals(s.invoiceNumber)) {
                            original = x;
                        }
                    }
                    i.invoiceNumber = original.recordNumber;
                    i.orderNo = original.orderNo;
                    i.ourRef = original.ourRef;
                    i.cusRef = original.cusRef;
                    i.accountCode = original.accountCode;
                    i.account = original.account;
                    i.warehouseId = original.warehouseId;
                    i.orderDate = original.orderDate;
                    i.deliveredDate = original.deliveredDate;
                    i.instructions = s.instructions == null ? "" : s.instructions;
                    i.lines = lines(s.lines);
                }
                u.invoiceList.add(i);
            }
        }
    }

    private List<OrderLine> lines(List<SeedLine> seed) {
        List<OrderLine> list = new ArrayList<>();
        for (SeedLine s : seed) {
            Product p = product(s.productCode);
            OrderLine l = new OrderLine();
            l.productCode = p.productCode;
            l.uom = p.uom(s.uom).code;
            l.quantity = s.quantity;
            l.unitPrice = p.uom(s.uom).price;
            l.note = s.note == null ? "" : s.note;
            list.add(l);
        }
        return list;
    }

    private static Order find(List<Order> orders, String orderNo) {
        for (Order o : orders) {
            if (o.orderNo.equals(orderNo)) {
                return o;
            }
        }
        return null;
    }

    // ---- Look-ups ----

    static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static Failure bad(int status, String message) {
        return new Failure(status, map("Message", message));
    }

    User user(String loginId) {
        for (User u : data.users) {
            if (u.loginId.equalsIgnoreCase(loginId == null ? "" : loginId.trim())) {
                return u;
            }
        }
        return null;
    }

    Product product(String productCode) {
        Product p = products.get(productCode.toUpperCase(Locale.ROOT));
        if (p == null) {
            throw bad(400, "Unknown product " + productCode);
        }
        return p;
    }

    private Product productByItem(int itemCode) {
        for (Product p : data.products) {
            if (p.itemCode == itemCode) {
                return p;
            }
        }
        throw bad(400, "Unknown item code " + itemCode);
    }

    private static Account account(User u, String accountCode) {
        for (Account a : u.accounts) {
            if (a.accountCode.equals(accountCode)) {
                return a;
            }
        }
        throw bad(400, "Not an account of this user: " + accountCode);
    }

    private static Account account(User u, int accountNumber) {
        for (Account a : u.accounts) {
            if (a.account == accountNumber) {
                return a;
            }
        }
        throw bad(400, "Not an account of this user: " + accountNumber);
    }

    private static Account primary(User u) {
        for (Account a : u.accounts) {
            if (a.primary) {
                return a;
            }
        }
        return u.accounts.get(0);
    }

    private Form form(User u, int id) {
        for (Form f : u.forms) {
            if (f.id == id) {
                return f;
            }
        }
        throw bad(404, "No order form " + id);
    }

    private static String key(int account, int itemCode, String uom) {
        return account + "/" + itemCode + "/" + uom.toUpperCase(Locale.ROOT);
    }

    private static TrolleyLine line(User u, int account, int itemCode, String uom) {
        for (TrolleyLine l : u.trolley) {
            if (l.account == account && l.itemCode == itemCode && l.uom.equalsIgnoreCase(uom)) {
                return l;
            }
        }
        return null;
    }

    // ---- Tokens ----

    Object token(Map<String, String> form) {
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            User u = user(form.get("username"));
            if (u == null) {
                // error_description is no JSON text, so InvalidLogin.parseInvalidLogin returns null
                throw new Failure(400, map("error", "invalid_grant", "error_description", "invalid_username_or_password"));
            }
            if (u.failedLogins >= data.maxLoginAttempts || !u.password.equals(form.get("password"))) {
                if (u.failedLogins < data.maxLoginAttempts) {
                    u.failedLogins++;
                }
                String description = GSON.toJson(map("LoginAttempts", u.failedLogins, "MaxLoginAttempts",
                        data.maxLoginAttempts, "UserDeleted", false, "CustomerDeleted", false, "NoRole", false,
                        "SupplierRole", false, "Active", u.failedLogins < data.maxLoginAttempts));
                throw new Failure(400, map("error", "invalid_grant", "error_description", description));
            }
            u.failedLogins = 0;
            return issueTokens(u);
        } else if ("refresh_token".equals(grant)) {
            Token t = refreshTokens.get(form.get("refresh_token"));
            if (t == null) {
                throw new Failure(400, map("error", "invalid_grant"));
            }
            return issueTokens(t.user);
        }
        throw new Failure(400, map("error", "unsupported_grant_type"));
    }

    private Object issueTokens(User u) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, new Token(u, now().plusSeconds(data.tokenLifetimeSeconds)));
        refreshTokens.put(refresh, new Token(u, null));
        return map("access_token", access, "expires_in", data.tokenLifetimeSeconds, "token_type", "Bearer",
                "refresh_token", refresh);
    }

    /** The user an "Authorization: Bearer ..." header belongs to, or null for a missing, unknown or expired token. */
    User userForToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token t = accessTokens.get(authorization.substring("Bearer ".length()).trim());
        return t == null || !t.expires.isAfter(now()) ? null : t.user;
    }

    void expireAccessTokens(User u) {
        accessTokens.values().removeIf(t -> t.user == u);
    }

    void revokeTokens(User u) {
        expireAccessTokens(u);
        refreshTokens.values().removeIf(t -> t.user == u);
    }

    // ---- User, accounts, cutoffs ----

    Object userInfo(User u) {
        Account a = primary(u);
        return map("name", u.loginId, "given_name", u.givenName, "family_name", u.familyName, "email", u.email,
                "UserID", u.userId, "Account", a.account, "PasswordExpiryDays", u.passwordExpiryDays,
                "DatePasswordLastChanged", STAMP_MILLIS.format(u.passwordChanged), "DemoUser", false,
                "BranchId", warehouses.get(a.warehouseId).branch, "UserRole", u.userRole,
                "HasBranchCustomisation", false, "IsExpirationChecked", true, "IsShadowUser", false,
                "IsAllowedForShadowLogin", false, "ReorderEnabled", true, "PhantomAccountCode", "",
                "PhantomUsersName", "");
    }

    Object sessionData(User u) {
        List<Object> whs = new ArrayList<>(), accounts = new ArrayList<>(), divisions = new ArrayList<>();
        for (Account a : u.accounts) {
            Warehouse w = warehouses.get(a.warehouseId);
            whs.add(map("Account", a.account, "AccountCode", a.accountCode, "Properties", map("IsPrimary", a.primary),
                    "WarehouseID", w.id, "WarehouseDescription", w.description, "WarehouseShortName", w.shortName));
            accounts.add(map("AccountCode", a.accountCode, "AccountName", a.name, "AccountDisplayName", a.displayName));
            divisions.add(map("AccountList", Arrays.asList(String.valueOf(a.account)), "Name", a.division));
        }
        return map("warehouses", whs, "accounts", accounts, "divisions", divisions);
    }

    private static LocalDateTime cutoff(Warehouse w, LocalDate delivery) {
        LocalTime t = LocalTime.parse(w.cutoff);
        return t.getHour() < 12 ? delivery.atTime(t) : delivery.minusDays(1).atTime(t);
    }

    /** Delivery days whose cutoff is still ahead, skipping non-delivery weekdays and the region's holidays. */
    List<LocalDate> deliveryDates(Warehouse w) {
        List<LocalDate> dates = new ArrayList<>();
        LocalDateTime now = now();
        for (int i = 0; i <= DELIVERY_WINDOW_DAYS; i++) {
            LocalDate d = now.toLocalDate().plusDays(i);
            if (w.deliveryDays.contains(d.getDayOfWeek().getValue()) && holidays.closing(d, w.region) == null
                    && cutoff(w, d).isAfter(now)) {
                dates.add(d);
            }
        }
        return dates;
    }

    Object cutoffTimes(User u) {
        List<Object> details = new ArrayList<>();
        for (Account a : u.accounts) {
            Warehouse w = warehouses.get(a.warehouseId);
            details.add(map("accountCode", a.accountCode, "CutOffDateTime", STAMP.format(cutoff(w, deliveryDates(w).get(0))),
                    "warehouseShortName", w.shortName, "warehouseID", w.id, "showCutOffTimeOnly", false));
        }
        return map("Details", details);
    }

    // ---- Order forms and the product list trolley ----

    Object clearStaging(User u) {
        u.staged.clear();
        return map("Success", true);
    }

    Object stageForm(User u, int formId) {
        Form f = form(u, formId);
        Account a = account(u, f.account);
        for (String code : f.products) {
            Product p = product(code);
            Staged s = new Staged();
            s.productCode = p.productCode;
            s.itemCode = p.itemCode;
            s.account = a.account;
            s.uom = p.unit().code;
            u.staged.putIfAbsent(key(a.account, p.itemCode, s.uom), s);
        }
        return map("Success", true);
    }

    Object orderForms(User u) {
        List<Form> forms = new ArrayList<>(u.forms);
        forms.sort(Comparator.comparing(f -> f.name));
        List<Object> list = new ArrayList<>();
        for (Form f : forms) {
            list.add(map("ID", f.id, "Name", f.name, "Description", f.description,
                    "DateModified", STAMP.format(now().minusDays(f.modifiedDaysAgo).withHour(8).withMinute(0).withSecond(0))));
        }
        return list;
    }

    Object orderFormItems(User u, int formId, int top, int skip) {
        Form f = form(u, formId);
        Account a = account(u, f.account);
        List<Object> items = new ArrayList<>();
        // Products on the user's own forms are preferred ones; the app orders only those (Product.isAvailable).
        for (int i = skip; i < f.products.size() && i < skip + top; i++) {
            Product p = product(f.products.get(i));
            Staged s = u.staged.get(key(a.account, p.itemCode, p.unit().code));
            List<Object> uoms = new ArrayList<>();
            for (Uom m : p.uoms) {
                uoms.add(map("UOMCode", m.code, "UOMType", m.type, "Price", m.price, "AllowDecimal", m.decimal,
                        "UOMDesc", m.desc));
            }
            items.add(map("ImageId", p.imageId, "BrandDescription", p.brand, "Category", p.category,
                    "CategoryId", p.categoryId, "Description", p.description, "ExtendedDisplay", p.extendedDisplay,
                    "InventoryGroup", p.inventoryGroup, "IsPreferredProduct", true, "IsSubstitute", false,
                    "ItemCode", p.itemCode, "PackSize", p.packSize, "ProductCode", p.productCode,
                    "ProductLine", p.productLine, "ProductListID", f.id, "ProductListItemID", f.id * 100 + i + 1,
                    "Account", a.account, "SortOrder", i + 1, "OrderQuantity", s == null ? 0 : s.quantity,
                    "UOM", p.unit().code, "InnersPerCarton", p.innersPerCarton, "PieceWeight", p.pieceWeight,
                    "UOMAndPriceList", uoms));
        }
        return map("Items", items, "Count", f.products.size());
    }

    /** [{ItemCode, Quantity:"n", ProductListItemID, UOM, Account, ...}] sets staged quantities. */
    Object upsertStaged(User u, JsonElement body) {
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Product p = productByItem(o.get("ItemCode").getAsInt());
            Account a = account(u, o.get("Account").getAsInt());
            Uom m = p.uom(o.get("UOM").getAsString());
            if (m == null) {
                throw bad(400, "Unknown UOM " + o.get("UOM"));
            }
            Staged s = u.staged.computeIfAbsent(key(a.account, p.itemCode, m.code), k -> new Staged());
            s.productCode = p.productCode;
            s.itemCode = p.itemCode;
            s.account = a.account;
            s.uom = m.code;
            s.quantity = Double.parseDouble(o.get("Quantity").getAsString());
        }
        return map("Success", true);
    }

    /** Staged quantities go into the trolley; a line already there with another quantity is a conflict. */
    Object loadStaged(User u) {
        List<Object> conflicts = new ArrayList<>();
        for (Staged s : u.staged.values()) {
            if (s.quantity <= 0) {
                continue;
            }
            TrolleyLine l = line(u, s.account, s.itemCode, s.uom);
            if (l == null) {
                addLine(u, s.account, s.itemCode, s.uom, s.quantity);
            } else if (l.quantity != s.quantity) {
                conflicts.add(map("ItemCode", s.itemCode, "Account", s.account, "UOM", s.uom,
                        "DefaultQuantity", l.quantity, "OrderQuantity", s.quantity));
            }
            s.quantity = 0;
        }
        return map("PartialSuccess", !conflicts.isEmpty(), "Count", conflicts.size(), "Items", conflicts);
    }

    /** LoadOption B keeps the trolley quantity, O takes the staged one, S adds both. */
    Object resolveConflicts(User u, JsonElement body) {
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            int itemCode = o.get("ItemCode").getAsInt(), account = o.get("Account").getAsInt();
            String uom = o.get("UOM").getAsString(), option = o.get("LoadOption").getAsString();
            double quantity = o.get("OrderQuantity").getAsDouble();
            TrolleyLine l = line(u, account, itemCode, uom);
            if (option.equals("B")) {
                continue;
            } else if (l == null) {
                addLine(u, account, itemCode, uom, quantity);
            } else if (option.equals("S")) {
                l.quantity += quantity;
            } else if (option.equals("O")) {
                l.quantity = quantity;
            } else {
                throw bad(400, "Unknown LoadOption " + option);
            }
        }
        return map("Success", true);
    }

    private void addLine(User u, int accountNumber, int itemCode, String uom, double quantity) {
        Account a = account(u, accountNumber);
        Product p = productByItem(itemCode);
        Uom m = p.uom(uom);
        if (m == null) {
            throw bad(400, "Unknown UOM " + uom);
        }
        TrolleyLine l = new TrolleyLine();
        l.productCode = p.productCode;
        l.itemCode = p.itemCode;
        l.uom = m.code;
        l.account = a.account;
        l.accountCode = a.accountCode;
        l.quantity = quantity;
        u.trolley.add(l);
    }

    // ---- Trolley ----

    Object trolley(User u) {
        List<Object> items = new ArrayList<>();
        double subTotal = 0;
        for (TrolleyLine l : u.trolley) {
            Product p = product(l.productCode);
            Uom m = p.uom(l.uom);
            Account a = account(u, l.account);
            Warehouse w = warehouses.get(a.warehouseId);
            double available = p.available(m), lineTotal = round2(l.quantity * m.price);
            subTotal += lineTotal;
            items.add(map("AllowDecimalQty", m.decimal, "BackOrderAlert", l.quantity > available,
                    "UnavailableAlert", p.stock <= 0, "BOQty", Math.max(0, round2(l.quantity - available)),
                    "Price", m.price, "Qty", l.quantity, "Stock", available, "SubTotal", lineTotal,
                    "TaxRate", data.taxRate, "Brand", p.brand, "Description", p.description,
                    "DisplayQuantity", quantityText(l.quantity), "Notes", "", "PackSize", p.packSize,
                    "ProductCode", p.productCode, "UOMCode", m.code, "UOMDesc", m.desc, "Warehouse", w.shortName,
                    "AccountCode", a.accountCode, "WHSSuffix", w.suffix, "ItemCode", p.itemCode, "AccountID", a.account));
        }
        double tax = round2(subTotal * data.taxRate / 100);
        return map("itemCount", items.size(), "SubTotalValue", round2(subTotal), "TaxValue", tax,
                "TotalValue", round2(subTotal + tax), "items", items);
    }

    private static String quantityText(double q) {
        return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
    }

    /** {Quantity, UOM, ItemCode, MiscProductCode}. */
    Object updateLine(User u, JsonElement body) {
        JsonObject o = body.getAsJsonObject();
        int itemCode = o.get("ItemCode").getAsInt();
        String uom = o.get("UOM").getAsString();
        for (TrolleyLine l : u.trolley) {
            if (l.itemCode == itemCode && l.uom.equalsIgnoreCase(uom)) {
                l.quantity = o.get("Quantity").getAsDouble();
                if (l.quantity <= 0) {
                    u.trolley.remove(l);
                }
                return map("Success", true);
            }
        }
        throw bad(404, "No trolley line for item " + itemCode + " " + uom);
    }

    /** DeleteItem/{ItemCode}/{AccountID}/{UOM}. */
    Object deleteLine(User u, int itemCode, int account, String uom) {
        TrolleyLine l = line(u, account, itemCode, uom);
        if (l == null) {
            throw bad(404, "No trolley line for item " + itemCode + " " + uom);
        }
        u.trolley.remove(l);
        return map("Success", true);
    }

    Object emptyTrolley(User u) {
        u.trolley.clear();
        return map("Success", true);
    }

    /** One item per trolley line above the stock; Quantity is the line's, Properties.BOQty what is short. */
    Object checkoutValidation(User u) {
        List<Object> items = new ArrayList<>();
        for (TrolleyLine l : u.trolley) {
            Product p = product(l.productCode);
            double available = p.available(p.uom(l.uom));
            if (l.quantity > available) {
                items.add(map("ProductListItemAccountID", l.account, "CanBackOrder", p.canBackOrder,
                        "ProductListItemItemCode", p.itemCode, "Quantity", l.quantity,
                        "CustProduct", map("ProductItem", map("ProductDescription", p.description)),
                        "ProductListItemProductCode", p.productCode,
                        "Properties", map("BOQty", round2(l.quantity - available)), "UOMTypeName", l.uom));
            }
        }
        return map("IsBasketEmpty", u.trolley.isEmpty(), "Items", items);
    }

    // ---- Checkout ----

    private Object header(User u, Account a) {
        Warehouse w = warehouses.get(a.warehouseId);
        Header h = u.headers.get(a.accountCode);
        List<Object> dates = new ArrayList<>();
        for (LocalDate d : deliveryDates(w)) {
            dates.add(map("DeliveryDay", STAMP.format(d.atStartOfDay()), "CutoffDateTime", STAMP.format(cutoff(w, d))));
        }
        int count = 0;
        double subTotal = 0;
        for (TrolleyLine l : u.trolley) {
            if (l.account == a.account) {
                count++;
                subTotal += round2(l.quantity * product(l.productCode).uom(l.uom).price);
            }
        }
        double tax = round2(subTotal * data.taxRate / 100);
        return map("BasketID", u.basketId,
                "User", map("UserID", u.userId, "LoginID", u.loginId, "FirstName", u.givenName,
                        "LastName", u.familyName, "Email", u.email),
                "AccountCode", a.accountCode, "AccountName", a.name,
                "OrderSummary", map("ItemCount", count, "SubTotal", round2(subTotal), "GST", tax,
                        "Total", round2(subTotal + tax), "Properties", map()),
                "Properties", map("MaxRefNumFieldLength", MAX_REFERENCE_LENGTH),
                "DeliveryAddresses", Arrays.asList(map("ID", a.account, "Address", a.address, "City", a.city,
                        "PostCode", a.postCode)),
                "DeliveryDates", dates, "TextWhenNoDeliveryDateAvailable", "",
                "ReferenceNumber", h == null || h.reference == null ? "" : h.reference,
                "SpecialInstructions", h == null || h.instructions == null ? "" : h.instructions);
    }

    Object checkoutHeader(User u) {
        return header(u, primary(u));
    }

    /** Keeps the reference, chosen delivery day and instructions sent, per account. */
    Object upsertHeader(User u, JsonElement body) {
        JsonObject o = body.getAsJsonObject();
        Account a = account(u, o.get("AccountCode").getAsString());
        Header h = u.headers.computeIfAbsent(a.accountCode, k -> new Header());
        if (o.has("ReferenceNumber") && !o.get("ReferenceNumber").isJsonNull()) {
            h.reference = o.get("ReferenceNumber").getAsString();
        }
        if (o.has("deliveryDate") && o.get("deliveryDate").isJsonObject()) {
            h.delivery = LocalDateTime.parse(o.getAsJsonObject("deliveryDate").get("DeliveryDay").getAsString()
                    .substring(0, 19), STAMP).toLocalDate();
        }
        if (o.has("SpecialInstructions") && !o.get("SpecialInstructions").isJsonNull()) {
            h.instructions = o.get("SpecialInstructions").getAsString();
        }
        return header(u, a);
    }

    Object checkoutDetails(User u) {
        List<Object> accounts = new ArrayList<>();
        for (Account a : u.accounts) {
            if (line(u, a) != null) {
                accounts.add(map("Header", header(u, a)));
            }
        }
        return map("UserAccounts", accounts);
    }

    private static TrolleyLine line(User u, Account a) {
        for (TrolleyLine l : u.trolley) {
            if (l.account == a.account) {
                return l;
            }
        }
        return null;
    }

    /** Holidays in the delivery window that close a warehouse of the user's accounts. */
    Object publicHolidays(User u) {
        List<Object> list = new ArrayList<>();
        LocalDate today = now().toLocalDate();
        for (int i = 0; i <= DELIVERY_WINDOW_DAYS; i++) {
            LocalDate d = today.plusDays(i);
            for (Warehouse w : userWarehouses(u)) {
                Holidays.Day h = holidays.closing(d, w.region);
                if (h != null) {
                    list.add(map("PublicHolidayDate", HOLIDAY_DATE.format(d), "Description", h.name(), "Branch", w.shortName));
                }
            }
        }
        return list;
    }

    private List<Warehouse> userWarehouses(User u) {
        LinkedHashSet<Warehouse> set = new LinkedHashSet<>();
        for (Account a : u.accounts) {
            set.add(warehouses.get(a.warehouseId));
        }
        return new ArrayList<>(set);
    }

    /** The customer references used on the user's orders before. */
    Object checkoutReferences(User u, String basketId) {
        if (!String.valueOf(u.basketId).equals(basketId)) {
            throw bad(404, "No basket " + basketId);
        }
        LinkedHashSet<String> refs = new LinkedHashSet<>();
        for (Order o : u.orderList) {
            refs.add(o.cusRef);
        }
        return new ArrayList<>(refs);
    }

    /** One order per account from the trolley and the stored headers; empties the trolley. */
    Object submitOrder(User u, JsonElement body) {
        if (body.getAsJsonObject().get("BasketID").getAsInt() != u.basketId) {
            throw bad(400, "Not the current basket");
        }
        if (u.trolley.isEmpty()) {
            throw bad(400, "The basket is empty");
        }
        String webOrderId = String.valueOf(nextWebOrderId++);
        Header main = u.headers.get(primary(u).accountCode);
        LocalDateTime now = now();
        for (Account a : u.accounts) {
            if (line(u, a) == null) {
                continue;
            }
            Warehouse w = warehouses.get(a.warehouseId);
            Header h = u.headers.get(a.accountCode);
            Order o = new Order();
            o.orderNo = String.valueOf(nextOrderNumber++);
            o.ourRef = webOrderId;
            o.cusRef = h != null && h.reference != null ? h.reference
                    : main != null && main.reference != null ? main.reference : u.loginId;
            o.accountCode = a.accountCode;
            o.account = a.account;
            o.warehouseId = w.id;
            o.status = "Sent";
            o.webOrder = true;
            o.instructions = h != null && h.instructions != null ? h.instructions : "";
            o.orderDate = now;
            o.deliveryDate = h != null && h.delivery != null ? h.delivery : deliveryDates(w).get(0);
            for (TrolleyLine l : u.trolley) {
                if (l.account == a.account) {
                    Product p = product(l.productCode);
                    Uom m = p.uom(l.uom);
                    OrderLine ol = new OrderLine();
                    ol.productCode = p.productCode;
                    ol.uom = m.code;
                    ol.quantity = l.quantity;
                    ol.unitPrice = m.price;
                    ol.note = "";
                    o.lines.add(ol);
                    p.stock = Math.max(0, p.stock - l.quantity * p.factor(m));
                }
            }
            u.orderList.add(o);
        }
        u.trolley.clear();
        u.headers.clear();
        u.basketId = nextBasketId++;
        return map("OrderId", webOrderId);
    }

    private List<Order> webOrder(User u, String webOrderId) {
        List<Order> list = new ArrayList<>();
        for (Order o : u.orderList) {
            if (o.webOrder && o.ourRef.equals(webOrderId)) {
                list.add(o);
            }
        }
        if (list.isEmpty()) {
            throw bad(404, "No order " + webOrderId);
        }
        return list;
    }

    Object orderSummary(User u, String webOrderId) {
        List<Object> orders = new ArrayList<>();
        for (Order o : webOrder(u, webOrderId)) {
            double[] t = totals(o.lines);
            orders.add(map("OrderNo", o.orderNo, "AccountCode", o.accountCode, "TotalExclGST", t[0],
                    "TotalInclGST", t[2], "DeliveryDate", STAMP.format(o.deliveryDate.atStartOfDay())));
        }
        return map("OrderId", webOrderId, "Orders", orders);
    }

    Object confirmationAttachment(User u, String webOrderId) {
        webOrder(u, webOrderId);
        return map("PdfPath", "/documents/order-confirmations/" + webOrderId + ".pdf");
    }

    Object sendConfirmationEmail(User u, JsonElement body) {
        webOrder(u, body.getAsJsonObject().get("OrderId").getAsString());
        return map("Success", true);
    }

    // ---- Orders and invoices ----

    private double[] lineTotals(OrderLine l) {
        double excl = round2(l.quantity * l.unitPrice), gst = round2(excl * data.taxRate / 100);
        return new double[]{excl, gst, round2(excl + gst)};
    }

    private static int intParam(Map<String, String> q, String name, int otherwise) {
        String v = q.get(name);
        return v == null || v.trim().isEmpty() || v.equals("undefined") ? otherwise : Integer.parseInt(v.trim());
    }

    private static LocalDate dateParam(Map<String, String> q, String name) {
        String v = q.get(name);
        return v == null || v.trim().isEmpty() || v.equals("undefined") ? null : LocalDate.parse(v.trim());
    }

    private static boolean inRange(LocalDateTime t, LocalDate start, LocalDate end) {
        return (start == null || !t.toLocalDate().isBefore(start)) && (end == null || !t.toLocalDate().isAfter(end));
    }

    private static boolean matches(String text, String... fields) {
        if (text.isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (f != null && f.toLowerCase(Locale.ROOT).contains(text)) {
                return true;
            }
        }
        return false;
    }

    static int statusCode(String status) {
        int i = STATUS_NAMES.indexOf(status);
        return i >= 0 ? i : status.equals("Unrecognised") ? 98 : status.equals("Cancelled") ? 99 : 1000;
    }

    /** Orders, filtered by status code (-1 any), account number (0 all), search text and order date. */
    Object orderHistory(User u, Map<String, String> q) {
        int status = intParam(q, "orderStatus", -1), account = intParam(q, "accountSelected", 0);
        String text = q.getOrDefault("searchText", "").trim().toLowerCase(Locale.ROOT);
        LocalDate start = dateParam(q, "startDate"), end = dateParam(q, "endDate");
        List<Order> found = new ArrayList<>();
        for (Order o : u.orderList) {
            if ((status == -1 || statusCode(o.status) == status) && (account == 0 || o.account == account)
                    && matches(text, o.orderNo, o.ourRef, o.cusRef) && inRange(o.orderDate, start, end)) {
                found.add(o);
            }
        }
        found.sort(Comparator.comparing((Order o) -> o.orderDate).reversed());
        List<Object> list = new ArrayList<>();
        for (Order o : found) {
            list.add(map("Items", map("OrderNo", o.orderNo, "OurRef", o.ourRef, "CusRef", o.cusRef,
                    "DelDueDate", STAMP.format(o.deliveryDate.atStartOfDay()), "OrdDate", STAMP.format(o.orderDate),
                    "Warehouse", o.warehouseId, "OrderStatus", o.status, "WebOrder", o.webOrder,
                    "AccountCode", o.accountCode, "Account", o.account)));
        }
        return map("Previouspurchasehistory", list);
    }

    /** GetOrderDetail?orderId=&weborder=&warehouseid= */
    Object orderDetail(User u, Map<String, String> q) {
        int warehouseId = intParam(q, "warehouseid", 0);
        for (Order o : u.orderList) {
            if (o.orderNo.equals(q.get("orderId")) && (warehouseId == 0 || o.warehouseId == warehouseId)) {
                Warehouse w = warehouses.get(o.warehouseId);
                List<Object> lines = new ArrayList<>();
                double excl = 0, gst = 0;
                LinkedHashSet<String> productCodes = new LinkedHashSet<>();
                for (OrderLine l : o.lines) {
                    Product p = product(l.productCode);
                    double[] t = lineTotals(l);
                    excl += t[0];
                    gst += t[1];
                    productCodes.add(l.productCode);
                    lines.add(map("GST", t[1], "UnitPrice", l.unitPrice, "ItemCode", String.valueOf(p.itemCode),
                            "ProductCode", p.productCode, "Quantity", l.quantity, "TotalExclGST", t[0],
                            "TotalInclGST", t[2], "LineItemNote", l.note, "UOM", l.uom, "Description", p.description,
                            "PackSize", p.packSize));
                }
                return map("OrderId", o.orderNo, "SpecialInstructions", o.instructions,
                        "BranchContact", map("Address", w.address, "City", w.city, "PostCode", w.postCode,
                                "Phone", w.phone, "Fax", ""),
                        "OrderSummary", map("TotalExclGST", round2(excl), "TotalGST", round2(gst),
                                "TotalInclGST", round2(excl + gst), "OrderLineItemsCount", o.lines.size(),
                                "NoOfProducts", productCodes.size()),
                        "OrderLineItems", lines);
            }
        }
        throw bad(404, "No order " + q.get("orderId"));
    }

    private double[] totals(List<OrderLine> lines) {
        double excl = 0, gst = 0;
        for (OrderLine l : lines) {
            double[] t = lineTotals(l);
            excl += t[0];
            gst += t[1];
        }
        return new double[]{round2(excl), round2(gst), round2(excl + gst)};
    }

    /** Invoices and credits, filtered by type (0 all, 1 invoices, 2 credits), account number (0 all), search text and record date. */
    Object invoiceSearch(User u, Map<String, String> q) {
        int type = intParam(q, "invoiceOrCredit", 0), account = intParam(q, "accountSelected", 0);
        String text = q.getOrDefault("searchText", "").trim().toLowerCase(Locale.ROOT);
        LocalDate start = dateParam(q, "startDate"), end = dateParam(q, "endDate");
        List<Object> list = new ArrayList<>();
        for (Invoice i : u.invoiceList) {
            if ((type == 0 || i.type == type) && (account == 0 || i.account == account)
                    && matches(text, i.recordNumber, i.invoiceNumber, i.orderNo, i.ourRef, i.cusRef)
                    && inRange(i.recordDate, start, end)) {
                double[] t = totals(i.lines);
                list.add(map("YourOrderReferenceNumber", i.cusRef, "GST", t[1], "TotalExGST", t[0], "TotalIncGst", t[2],
                        "RecordDate", STAMP.format(i.recordDate), "OrderNumber", i.orderNo,
                        "WebOtherReferenceNumber", i.ourRef, "AccountCode", i.accountCode, "Account", i.account,
                        "RecordWarehouse", i.warehouseId, "Branch", warehouses.get(i.warehouseId).branch,
                        "RecordTypeCode", i.type, "RecordNumber", i.recordNumber, "InvoiceNumber", i.invoiceNumber));
            }
        }
        return map("Previouspurchasehistory", list);
    }

    /** ...StatmentDetail?invoiceOrCredit=&invoiceNoOrCreditNo=&branch=&warehouse=&account= */
    Object invoiceDetail(User u, Map<String, String> q) {
        int type = intParam(q, "invoiceOrCredit", 1) == 1 ? 1 : 2;
        for (Invoice i : u.invoiceList) {
            if (i.type == type && i.recordNumber.equals(q.get("invoiceNoOrCreditNo"))) {
                List<Object> lines = new ArrayList<>();
                for (OrderLine l : i.lines) {
                    Product p = product(l.productCode);
                    double[] t = lineTotals(l);
                    lines.add(map("ProductCode", p.productCode, "Description", p.description, "Brand", p.brand,
                            "InvUOM", l.uom, "PackSize", p.packSize, "QtyInv", l.quantity, "UnitPrice", l.unitPrice,
                            "ExtendedPrice", t[0], "LineTax", t[1], "ExtendedPriceIncGST", t[2]));
                }
                Object header = map("OurRef", i.ourRef, "SpecialInstructions", i.instructions,
                        "DateDelivered", STAMP.format(i.deliveredDate), "OrderDate", STAMP.format(i.orderDate));
                return type == 1 ? map("InvoiceHeader", Arrays.asList(header), "InvoiceLine", lines)
                        : map("CreditHeader", Arrays.asList(header), "CreditLine", lines);
            }
        }
        throw bad(404, "No record " + q.get("invoiceNoOrCreditNo"));
    }

    static JsonElement parse(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            throw bad(400, "Body is no JSON: " + body);
        }
    }
}
