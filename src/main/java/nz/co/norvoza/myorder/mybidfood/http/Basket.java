/*
 * Keeps a local copy of the server trolley: totals, plus lines grouped by product code and then by
 * unit-of-measure code. It also wraps every HTTP call that reads, fills, changes or empties that
 * trolley. Each call runs a retry loop: a 401 refreshes the shared Authorization and tries again
 * up to Authorization.MAX_REFRESH_ATTEMPT times, and the PATCH and insert calls also retry on 400;
 * 503 and other codes become typed exceptions. After most successful writes, getBasket fetches the
 * trolley again and from copies it into this same instance, so references held elsewhere follow
 * the server. loadOrders stages an order form's quantities, resolves reported conflicts, then
 * calls standardize, which folds non-unit lines into the unit line and writes basket quantities
 * back onto the form's products.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPatch;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances come only from a JSON body through the protected constructor, normally reached through
 * getBasket. After that, the state changes only through parseBasket or through from, which
 * overwrites totals and lines in place.
 */
public class Basket implements Serializable {
    /**
     * One trolley row, built only by parseBasketLines. Its four index fields are not part of the
     * JSON; callers set them so that compareTo and getAllLines can sort rows into display order.
     */
    public static class Line implements Serializable, Comparable{
        /**
         * Value of an index that was never set. Because compareTo subtracts indexes, a line with
         * an index of, say, 2 against one still at this value gives 2 - 999999999, a negative
         * number, so indexed lines sort before unindexed ones.
         */
        public static final int UNDEFINED = 999999999;
        /**
         * JSON keys for incoming items. Quantity arrives under QTY and the unit code under
         * UOM_CODE; the QUANTITY and UOM keys further down are used only when writing outgoing
         * JSON.
         */
        private static final String ALLOW_DECIMAL_QTY = "AllowDecimalQty";
        private static final String BACK_ORDER_ALERT = "BackOrderAlert";
        private static final String BACK_ORDER_QUANTITY = "BOQty";
        private static final String BRAND = "Brand";
        private static final String DESCRIPTION = "Description";
        private static final String DISPLAY_QUANTITY = "DisplayQuantity";
        private static final String ITEM_CODE = "ItemCode";
        private static final String NOTES = "Notes";
        private static final String PACK_SIZE = "PackSize";
        private static final String PRICE = "Price";
        private static final String PRODUCT_CODE = "ProductCode";

        private static final String QTY = "Qty";
        private static final String STOCK = "Stock";
        private static final String SUBTOTAL = "SubTotal";
        private static final String TAX_RATE = "TaxRate";
        private static final String UNAVAILABLE_ALERT = "UnavailableAlert";
        private static final String UOM_CODE = "UOMCode";
        private static final String UOM_DESC = "UOMDesc";
        private static final String WAREHOUSE = "Warehouse";
        /**
         * These three keys fill the warehouse account fields used to filter lines and to build
         * delete URLs.
         */
        private static final String ACCOUNT_CODE = "AccountCode";
        private static final String ACCOUNT_ID = "AccountID";
        private static final String WHS_SUFFIX = "WHSSuffix";
        private static final String MISC_PRODUCT_CODE = "MiscProductCode";
        /**
         * Used only in getJSONObject and toChangeQuantityPatchString, never when parsing.
         */
        private static final String QUANTITY = "Quantity";
        private static final String UOM = "UOM";

        /**
         * Starts as a copy of description in parseBasketLines and changes only through setAbbr;
         * nothing in this class reads it.
         */
        private String abbr;
        private boolean allowDecimalQuantity;
        private boolean backOrderAlert;
        private double backOrderQuantity;
        private String brand;
        private String description;
        private String displayQuantity;
        /**
         * itemCode, uom and warehouseAccId together identify the row to the server in update and
         * delete requests.
         */
        private int itemCode;
        private String notes;
        private String packSize;
        private double price;
        private String productCode;
        private double quantity;
        private double stock;
        private double subTotal;
        private double taxRate;
        private boolean unavailableAlert;
        private String uom;
        private String uomDescription;
        private String warehouse;
        private String warehouseAccCode;
        private String warehouseSuffix;
        private int warehouseAccId;
        /**
         * These four indexes are the only fields not filled from JSON. They stay at UNDEFINED
         * until their setters are called, and fresh lines from a refetch start at UNDEFINED again.
         */
        private int warehouseIndex = UNDEFINED;
        private int orderFormId = UNDEFINED;
        private int orderFormIndex = UNDEFINED;
        private int productIndex = UNDEFINED;

        private Line() {}
        /**
         * Groups the items array into productCode -> (UOM code -> Line). Every key is read with
         * the strict getters, so one missing key or wrong type in any item aborts the whole parse.
         * The catch then throws a single InvalidJSONException holding the full array text, and no
         * partial map is returned. A later item with the same product and UOM code replaces the
         * earlier one. An empty array yields an empty map.
         */
        protected static HashMap<String, HashMap<String, Line>> parseBasketLines(JSONArray items) throws InvalidJSONException {
            try {
                HashMap<String, HashMap<String, Line>> lines = new HashMap<String, HashMap<String, Line>>();
                for (int index=0; index<items.length(); ++index) {
                    JSONObject jObj = items.getJSONObject(index);
                    Line line = new Line();
                    line.allowDecimalQuantity = jObj.getBoolean(ALLOW_DECIMAL_QTY);
                    line.backOrderAlert = jObj.getBoolean(BACK_ORDER_ALERT);
                    line.backOrderQuantity = jObj.getDouble(BACK_ORDER_QUANTITY);
                    line.brand = jObj.getString(BRAND);
                    line.description = jObj.getString(DESCRIPTION);
                    line.displayQuantity = jObj.getString(DISPLAY_QUANTITY);
                    line.itemCode = jObj.getInt(ITEM_CODE);
                    line.notes = jObj.getString(NOTES);
                    line.packSize = jObj.getString(PACK_SIZE);
                    line.price = jObj.getDouble(PRICE);
                    line.productCode = jObj.getString(PRODUCT_CODE);
                    line.quantity = jObj.getDouble(QTY);
                    line.stock = jObj.getDouble(STOCK);
                    line.subTotal = jObj.getDouble(SUBTOTAL);
                    line.taxRate = jObj.getDouble(TAX_RATE);
                    line.unavailableAlert = jObj.getBoolean(UNAVAILABLE_ALERT);
                    line.uom = jObj.getString(UOM_CODE);
                    line.uomDescription = jObj.getString(UOM_DESC);
                    line.warehouse = jObj.getString(WAREHOUSE);
                    line.warehouseAccCode = jObj.getString(ACCOUNT_CODE);
                    line.warehouseAccId = jObj.getInt(ACCOUNT_ID);
                    line.warehouseSuffix = jObj.getString(WHS_SUFFIX);
                    // Default abbreviation, so getAbbr never returns a value that differs from the
                    // description unless setAbbr is called.
                    line.abbr = line.description;
                    // Creates the inner map the first time a product code appears and reuses it
                    // afterwards. Example: items (P1,CTN), (P1,EA), (P2,EA) produce {P1:{CTN,EA},
                    // P2:{EA}}.
                    HashMap<String, Line> ls = lines.get(line.productCode);
                    if (ls == null) {
                        ls = new HashMap<String, Line>();
                        ls.put(line.uom, line);
                        lines.put(line.productCode, ls);
                    } else {
                        ls.put(line.uom, line);
                    }
                }
                return lines;
            } catch(Exception exp) {
                throw new InvalidJSONException("Exception when parsing basket lines", items.toString());
            }
        }

        public String getAbbr() {
            return abbr;
        }

        public void setAbbr(String abbr) {
            this.abbr = abbr;
        }

        /**
         * Stored for callers only; compareTo ignores the form id and uses orderFormIndex instead.
         */
        public void setOrderFormId(int orderFormId) {
            this.orderFormId = orderFormId;
        }

        public int getOrderFormId() {
            return orderFormId;
        }

        public void setOrderFormIndex(int orderFormIndex) {
            this.orderFormIndex = orderFormIndex;
        }

        public int getOrderFormIndex() {
            return orderFormIndex;
        }

        public void setWarehouseIndex(int warehouseIndex) {
            this.warehouseIndex = warehouseIndex;
        }

        public int getWarehouseIndex() {
            return warehouseIndex;
        }

        public void setProductIndex(int productIndex) {
            this.productIndex = productIndex;
        }

        public int getProductIndex() {
            return productIndex;
        }

        public String getProductCode() {
            return productCode;
        }

        public String getWarehouseAccCode() {
            return warehouseAccCode;
        }

        public String getUOM() {
            return uom;
        }

        public String getUOMDescription() {
            return uomDescription;
        }

        public String getPackSize() {
            return packSize;
        }

        public String getBrand() {
            return brand;
        }

        public String getDescription() {
            return description;
        }

        public String getNotes() {
            return notes;
        }

        public String getWarehouse() {
            return warehouse;
        }

        public String getWarehouseSuffix() {
            return  warehouseSuffix;
        }

        public String getDisplayQuantity() {
            return displayQuantity;
        }

        public int getItemCode() {
            return itemCode;
        }

        public int getWarehouseAccId() {
            return warehouseAccId;
        }

        /**
         * Mirrors the AllowDecimalQty flag exactly as the server sent it.
         */
        public boolean allowDecimalQuantity() {
            return allowDecimalQuantity;
        }

        /**
         * Mirrors the UnavailableAlert flag.
         */
        public boolean isUnavailable() {
            return unavailableAlert;
        }

        /**
         * Mirrors the BackOrderAlert flag; the amount on back order is in getBackOrderQuantity.
         */
        public boolean isBackOrder() {
            return backOrderAlert;
        }

        public double getPrice() {
            return price;
        }

        public double getSubTotal() {
            return subTotal;
        }

        public double getTaxRate() {
            return taxRate;
        }

        /**
         * Quantity in this line's own UOM, not in the product's unit UOM; standardize scales it
         * with the product's conversion factor.
         */
        public double getQuantity() {
            return quantity;
        }

        public double getBackOrderQuantity() {
            return backOrderQuantity;
        }

        public double getStock() {
            return stock;
        }

        @Override
        public String toString() {
            return getJSONObject().toString();
        }

        /**
         * Builds a summary object. Quantity is written under "Quantity" rather than "Qty",
         * subTotal under "TotalValue", and the integer warehouse account id under "Warehouse".
         * Keys such as AllowDecimalQty are absent, so parseBasketLines cannot read this output
         * back. With org.json, putting a null string value removes that key instead of failing.
         */
        private JSONObject getJSONObject() {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put(PRODUCT_CODE, productCode)
                        .put(BRAND, brand)
                        .put(PACK_SIZE, packSize)
                        .put(QUANTITY, new Double(quantity))
                        .put(UOM_DESC, uomDescription)
                        .put(UNAVAILABLE_ALERT, new Boolean(unavailableAlert))
                        .put(BACK_ORDER_ALERT, new Boolean(backOrderAlert))
                        .put(BACK_ORDER_QUANTITY, new Double(backOrderQuantity))
                        .put(Basket.Line.PRICE, new Double(price))
                        .put("TotalValue", new Double(subTotal))
                        .put(Basket.Line.WAREHOUSE, new Integer(warehouseAccId));
            } catch (Exception exp) {
                // Any failure yields an empty object rather than a partly filled one.
                object = new JSONObject();
            }
            return object;
        }

        /**
         * Builds the body for the quantity update call by concatenation. It sends the new
         * quantity, this line's UOM code and item code, and a JSON null MiscProductCode. Example:
         * quantity 2.0, uom CTN, itemCode 15 gives
         * {"Quantity":2.0,"UOM":"CTN","ItemCode":15,"MiscProductCode":null}. A double always
         * prints with a decimal point here, unlike ConflictItem.toPatchString.
         */
        public String toChangeQuantityPatchString(double quantity) {
            String patch = "{\""+QUANTITY+"\":"+quantity
                    +",\""+UOM+"\":\""+uom+"\""
                    +",\""+ITEM_CODE+"\":"+itemCode
                    +",\""+MISC_PRODUCT_CODE+"\":null}";
            return patch;
        }

        @Override
        public int compareTo(Object obj) {
            int result;
            if (obj == null || !(obj instanceof Line)) {
                result = -1;
            } else {
                Line line = (Line)obj;
                if (warehouseIndex != line.warehouseIndex) {
                    result =  warehouseIndex - line.warehouseIndex;
                } else if (orderFormIndex != line.orderFormIndex)  {
                    result = orderFormIndex - line.orderFormIndex;
                } else if (productIndex != line.productIndex)  {
                    result = productIndex - line.productIndex;
                } else {
                    result = uom.compareTo(line.uom);
                }
            }
            return result;
        }

    }

    /**
     * Server reply to the trolley insert call. When PartialSuccess is true, it lists conflict
     * items that loadOrders must settle with a second PATCH.
     */
    public static class LoadOrderResult implements Serializable{
        private static final String PARTIAL_SUCCESS = "PartialSuccess";
        private static final String COUNT = "Count";
        private static final String ITEMS = "Items";

        private boolean partialSuccess;
        private int count;
        private ArrayList<ConflictItem> conflictItems;

        /**
         * Defaults describe a reply with no conflicts; parseLoadOrderResult overwrites them.
         */
        private LoadOrderResult() {
            partialSuccess = false;
            count = 0;
            conflictItems = new ArrayList<ConflictItem>();
        }

        /**
         * Returns the server's PartialSuccess flag itself; a true value is what triggers the
         * conflict patch in loadOrders.
         */
        private boolean hasConflictItems() {
            return partialSuccess;
        }

        /**
         * Returns the server's Count, not the list size. loadOrders loops up to this value, so
         * getConflictItem needs Count to be no larger than the number of parsed items.
         */
        private int getConflictItemsCount() {
            return count;
        }

        private ConflictItem getConflictItem(int index) {
            return conflictItems.get(index);
        }

        /**
         * Count and Items are read only when PartialSuccess is true, so they may be missing when
         * it is false. Any failure, including an InvalidJSONException from a ConflictItem, is
         * replaced by a new InvalidJSONException that carries the whole reply text.
         */
        protected static LoadOrderResult parseLoadOrderResult(String json) throws InvalidJSONException {
            try {
                LoadOrderResult result = new LoadOrderResult();
                JSONObject jObj = new JSONObject(json);
                result.partialSuccess = jObj.getBoolean(PARTIAL_SUCCESS);
                if (result.partialSuccess) {
                    result.count = jObj.getInt(COUNT);
                    JSONArray items = jObj.getJSONArray(ITEMS);
                    for (int index=0; index<items.length(); ++index) {
                        ConflictItem item = new ConflictItem(items.getJSONObject(index));
                        result.conflictItems.add(item);
                    }
                }
                return  result;
            } catch (Exception exp) {
                throw new InvalidJSONException("Exception when parse load order result", json);
            }
        }

        /**
         * One product whose trolley quantity conflicts with the submitted order. It keeps both
         * quantities and renders the resolution entry for the chosen operation.
         */
        protected static class ConflictItem implements Serializable{
            private static final String UOM = "UOM";
            private static final String ITEM_CODE = "ItemCode";
            private static final String ORDER_QUANTITY = "OrderQuantity";
            private static final String LOAD_OPTION = "LoadOption";
            private static final String ACCOUNT = "Account";
            private static final String QUANTITY = "Quantity";
            /**
             * DefaultQuantity fills basketQuantity when parsing; QUANTITY is only written by
             * toPatchString.
             */
            private static final String DEFAULT_QUANTITY = "DefaultQuantity";

            private int itemCode;
            private int account;
            private String uom;
            private double basketQuantity;
            private double orderQuantity;

            /**
             * The fields are zeroed first and then filled. A missing key throws out of the
             * constructor, so no half-built item is ever added to the result list.
             */
            private ConflictItem(JSONObject jObj) throws InvalidJSONException {
                try {
                    itemCode = 0;
                    account = 0;
                    uom = "";
                    basketQuantity = 0;
                    orderQuantity = 0;
                    itemCode = jObj.getInt(ITEM_CODE);
                    account = jObj.getInt(ACCOUNT);
                    uom = jObj.getString(UOM);
                    // The trolley's existing quantity comes from DefaultQuantity; toPatchString
                    // does not send it back.
                    basketQuantity = jObj.getDouble(DEFAULT_QUANTITY);
                    orderQuantity = jObj.getDouble(ORDER_QUANTITY);
                } catch (Exception exp) {
                    throw new InvalidJSONException("Exception when parse order conflict item", jObj.toString());
                }
            }

            protected String getUom() {
               return uom;
            }

            protected double getBasketQuantity() {
                return basketQuantity;
            }

            protected double getOrderQuantity() {
                return orderQuantity;
            }

            protected int getItemCode() {
                return itemCode;
            }

            protected int getAccount() {
                return account;
            }

            /**
             * Builds one resolution object with UOM, ItemCode, OrderQuantity, LoadOption (the
             * operation's code from CheckoutSetting), Account and Quantity. Both OrderQuantity and
             * Quantity carry orderQuantity.
             */
            protected String toPatchString(CheckoutSetting.BasketConflictOperation operation) {
                String patch = "{\""+UOM+"\":\""+uom+"\",\""+ITEM_CODE+"\":"+itemCode+",\""+ORDER_QUANTITY+"\":";
                // Whole numbers are written without a decimal part by casting to int. Example: 3.0
                // becomes "3" while 2.5 stays "2.5".
                if ((int)orderQuantity == orderQuantity) {
                    patch += "" + ((int)orderQuantity) + ",";
                } else {
                    patch += orderQuantity+",";
                }
                patch += "\"" + LOAD_OPTION + "\":\"" + CheckoutSetting.BasketConflictOperation.getOperationCode(operation)
                        + "\",\"" + ACCOUNT + "\":" + account + "," + "\"" + QUANTITY + "\":";
                // Same integer rule as above, applied to the Quantity key.
                if ((int)orderQuantity == orderQuantity) {
                    patch += "" + ((int)orderQuantity);
                } else {
                    patch += orderQuantity;
                }
                patch += "}";
                return patch;
            }
        }
    }

    /**
     * productCode -> (UOM code -> Line). parseBasket replaces this map; from clears and refills
     * it, keeping the same outer map object.
     */
    private HashMap<String, HashMap<String, Line>> lines;

    /**
     * Top-level body keys; itemCount and items are lower-case here, unlike the other keys.
     */
    private static final String ITEM_COUNT = "itemCount";
    private static final String SUB_TOTAL_VALUE = "SubTotalValue";
    private static final String TAX_VALUE = "TaxValue";
    private static final String TOTAL_VALUE = "TotalValue";
    private static final String ITEMS = "items";
    /**
     * Raw body given to the constructor. from does not change it, so getJsonString still returns
     * the original text after later refreshes.
     */
    private String jsonString;
    private int itemCount;
    private double subTotalValue;
    private double taxValue;
    private double totalValue;
    /**
     * Parses at once, so an unreadable body throws and no Basket is created.
     */
    protected Basket(String jsonString) throws InvalidJSONException {
        lines = new HashMap<String, HashMap<String, Line>>();
        this.jsonString = jsonString;
        parseBasket();
    }

    /**
     * Fetches the trolley. A 200 body is parsed into a new Basket, and a 503 throws
     * ServiceUnavailableException. Any other non-401 code throws InvalidResponseCodeException. A
     * 401 refreshes authorization and repeats. The limit check runs before each refresh with
     * counter starting at 0, so MAX_REFRESH_ATTEMPT of 2 allows three requests, and a third 401
     * throws InvalidAuthorizationException. A parse failure becomes
     * InvalidResponseContentException.
     */
    protected static Basket getBasket(HttpClient client, Authorization authorization) throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Trolley/Items";
        try {
            for (int counter=0; ; ++counter) {
                // Helper and request are rebuilt on every attempt from the current authorization,
                // so a retry follows each refresh.
                HttpHelper helper = new HttpHelper();
                HttpGet getRequest = helper.buildHttpGet(url, false, authorization);
                HttpResponse response = client.execute(getRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                // The body is read before releaseConnection hands the connection back for the next
                // request.
                String content = helper.getTextResponseContent(response);
                getRequest.releaseConnection();
                if (statusCode ==  HttpStatus.SC_OK) {
                    Basket basket = new Basket(content);
                    return basket;
                } else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    throw new ServiceUnavailableException();
                } else if (statusCode != HttpStatus.SC_UNAUTHORIZED) {
                    throw new InvalidResponseCodeException(url, "GET", statusCode);
                } else if (counter >= Authorization.MAX_REFRESH_ATTEMPT) {
                    throw new InvalidAuthorizationException(url, "GET", statusCode);
                }
                // Reached only on a 401 with attempts left.
                authorization.refresh(client);
            }
        } catch (IOException exp) {
            throw new HttpConnectionException(url, "GET", exp);
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidRequestException exp) {
            throw exp;
        } catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, "GET", exp.getDescription(), exp.getJsonString());
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }

    /**
     * Reads the four totals, then the lines. An InvalidJSONException from parseBasketLines passes
     * through unchanged, so it names the items array; any other failure reports the whole body.
     * Totals assigned before a failing key keep their new values.
     */
    protected void parseBasket() throws InvalidJSONException {
        try {
            JSONObject jObj = new JSONObject(jsonString);
            this.itemCount = jObj.getInt(ITEM_COUNT);
            this.subTotalValue  = jObj.getDouble(SUB_TOTAL_VALUE);
            this.taxValue = jObj.getDouble(TAX_VALUE);
            this.totalValue = jObj.getDouble(TOTAL_VALUE);
            this.lines = Line.parseBasketLines(jObj.getJSONArray(ITEMS));
        } catch (Exception exp) {
            if (exp instanceof InvalidJSONException) {
                throw (InvalidJSONException)exp;
            }
            throw new InvalidJSONException("Exception when parsing basket", jsonString);
        }
    }

    protected String getJsonString() {
        return jsonString;
    }

    /**
     * Copies totals and lines from a freshly fetched basket so that every holder of this instance
     * sees the update. Inner maps and Line objects are shared with the source, not duplicated. The
     * new Lines come from a fresh parse, so their index fields are back at UNDEFINED. Exceptions
     * are only logged.
     */
    protected void from(Basket basket) {
        try {
            this.itemCount = basket.itemCount;
            this.subTotalValue = basket.subTotalValue;
            this.taxValue = basket.taxValue;
            this.totalValue = basket.totalValue;
            // Clearing and refilling keeps the same outer map object; only the inner maps are
            // swapped for the source's.
            this.lines.clear();
            for (String productCode : basket.lines.keySet()) {
                HashMap<String, Line> ls = basket.lines.get(productCode);
                this.lines.put(productCode, ls);
            }
        } catch (Exception exp) {
            Log.e("MyOrder", exp.getMessage());
        }
    }

    /**
     * Uses APPLY_ORDER_FORM as the conflict operation.
     */
    public void loadOrders(OrderForm orderForm, HttpClient client, Authorization authorization)
            throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException
            , HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException{
        loadOrders(orderForm, client, authorization, CheckoutSetting.BasketConflictOperation.APPLY_ORDER_FORM);
    }

    /**
     * Order of steps: PATCH the form's quantities, insert them into the trolley and settle
     * conflicts (which also refreshes this basket), zero each product's quantity to order, then
     * standardize. standardize reads this.lines, so it must run after the refresh done by the
     * private loadOrders. When no product contributes a patch, nothing is sent and nothing is
     * reset.
     */
    public void loadOrders(OrderForm orderForm, HttpClient client, Authorization authorization, CheckoutSetting.BasketConflictOperation conflictAction)
            throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException
            , HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException{
        ArrayList<Product> allProducts = orderForm.getAllProducts();
        try {
            // Builds a JSON array as text. Example: patches {a} and {b} give "[{a},{b}," and the
            // trailing comma is cut before "]". If nothing is added, the text stays "[" and the
            // whole block below is skipped.
            String patchStr = "[";
            for (Product product : allProducts) {
                // Null and unavailable products are skipped, as are whitespace-only patch strings.
                if (product != null && product.isAvailable()) {
                    String productPatch = product.getLoadOrderPatchString();
                    if (productPatch.trim().length() != 0) {
                        patchStr += productPatch + ",";
                    }
                }
            }
            if (patchStr.endsWith(",")) {
                patchStr = patchStr.substring(0, patchStr.lastIndexOf(","));
                patchStr += "]";
                Log.i("MyOrder", patchStr);
                patchOrder(patchStr, client, authorization);
                loadOrders(client, authorization, conflictAction);
                // The reset covers every product on the form, including ones that were skipped
                // when building the patch.
                for (Product product : allProducts) {
                    product.setUintUomQtyToOrder(0);
                }
                standardize(orderForm, client, authorization);
            }
        } catch (Exception exp) {
            throw exp;
        }
    }

    /**
     * POSTs the literal body "undefined" to move the staged list into the trolley. On 200 it
     * parses the reply and, when conflicts are flagged, PATCHes a resolution array to the conflict
     * endpoint. It then refetches this basket in either case. 400 is retried like 401, sharing the
     * same attempt count.
     */
    private void loadOrders(HttpClient client, Authorization authorization, CheckoutSetting.BasketConflictOperation conflictAction)
            throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException
            , HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException{
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/OrderForms/InsertProductListTrolley/";
        try {
            for (int counter=0; ; ++counter) {
                HttpHelper helper = new HttpHelper();
                HttpPost postRequest = helper.buildPlainTextHttpPost(url, "undefined", authorization);
                HttpResponse response = client.execute(postRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                String content = helper.getTextResponseContent(response);
                postRequest.releaseConnection();
                if (statusCode == HttpStatus.SC_OK) {
                    LoadOrderResult result = LoadOrderResult.parseLoadOrderResult(content);
                    Log.i("MyOrder", "Load result: "+content);
                    if (result.hasConflictItems()) {
                        // Same comma handling as in the public loadOrders, except "]" is always
                        // appended. Example: a Count of 0 gives "[" then "[]", and that empty
                        // array is still sent.
                        String patchStr = "[";
                        int count = result.getConflictItemsCount();
                        for (int index=0; index<count; ++index) {
                            patchStr += result.getConflictItem(index).toPatchString(conflictAction)+",";
                        }
                        if (patchStr.endsWith(",")) {
                            patchStr = patchStr.substring(0, patchStr.lastIndexOf(","));
                        }
                        patchStr += "]";
                        Log.i("MyOrder", "Load result conflict patch string: "+patchStr);
                        patchOrder(patchStr, client, authorization, true);
                    }
                    // Runs whether or not conflicts were patched, so this instance always reflects
                    // the server after a 200.
                    from(getBasket(client, authorization));
                    return;
                } else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    throw new ServiceUnavailableException();
                } else if (statusCode != HttpStatus.SC_UNAUTHORIZED && statusCode != HttpStatus.SC_BAD_REQUEST) {
                    throw new InvalidResponseCodeException(url, "POST", statusCode);
                } else if (counter >= Authorization.MAX_REFRESH_ATTEMPT) {
                    throw new InvalidAuthorizationException(url, "POST", statusCode);
                }
                authorization.refresh(client);
            }
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (IOException exp) {
            throw new HttpConnectionException(url, "POST", exp);
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidResponseContentException exp) {
            throw exp;
        } catch (InvalidRequestException exp) {
            throw exp;
        } catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, "POST", exp.getDescription(), exp.getJsonString());
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }

    /**
     * First phase: for each basket product also on the form, converts all of its lines into a
     * unit-UOM total. Non-unit lines are queued for removal. The total is then either added as a
     * new unit line through a patch or written onto the existing unit line. Second phase:
     * recomputes every form product's basket and back-order quantities in unit UOM. Example: EA
     * unit, CTN = 12 EA, lines EA 3 and CTN 2 give 3 + 2*12 = 27. The EA line is set to 27 and the
     * CTN line is deleted.
     */
    protected void standardize(OrderForm orderForm, HttpClient client, Authorization authorization)
            throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException
            , HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException {
        try {
            ArrayList<Line> removeLines = new ArrayList<Line>();
            String patchStr = "[";
            boolean changed = false;
            boolean parseProduct = false;
            // Products in the basket but not on the order form are left untouched.
            for (String productCode : this.lines.keySet()) {
                Product product = orderForm.getProductByProductCode(productCode);
                if (product == null) {
                    continue;
                }
                HashMap<String, Line> ls = this.lines.get(productCode);
                double unitUomQty = 0;
                String unitUomName = product.getUnitUOM().getUomName();
                for (Basket.Line line : ls.values()) {
                    String uomName = line.getUOM();
                    Product.UOM uomOfLine = product.getUom(uomName);
                    // Unit lines count as they are; other lines are scaled by their factor and
                    // queued for deletion.
                    if (uomOfLine.getType() == Product.UOM.Type.UNIT) {
                        unitUomQty += line.getQuantity();
                    } else {
                        unitUomQty += line.getQuantity() * uomOfLine.getQuantityOfUnitUOM();
                        removeLines.add(line);
                        changed = true;
                    }
                }
                // Exact-key lookup, unlike getBasketLine, which matches UOM codes ignoring case.
                Basket.Line unitUomLine = ls.get(unitUomName);
                if (unitUomLine == null) {
                    // Without a unit line, the converted total is staged as a new entry. Example:
                    // only CTN 2 at 12 per unit stages 24 in the unit UOM.
                    patchStr += product.toPatchString(unitUomQty, unitUomName) + ",";
                } else {
                    double orderedUnitUomQty = unitUomLine.getQuantity();
                    if (orderedUnitUomQty != unitUomQty) {
                        // Passes false because a refresh through from would clear this.lines while
                        // this loop iterates over its keys.
                        this.updateLineQuantity(productCode, unitUomName, unitUomQty, false, client, authorization);
                    }
                }
            }
            // Sends the staged unit entries, inserts them with APPLY_ORDER_FORM (which refreshes
            // this basket), and marks the form's products for rereading.
            if (patchStr.endsWith(",")) {
                patchStr = patchStr.substring(0, patchStr.lastIndexOf(","))+"]";
                Log.i("MyOrder", "Patch String: "+patchStr);
                patchOrder(patchStr, client, authorization);
                loadOrders(client, authorization, CheckoutSetting.BasketConflictOperation.APPLY_ORDER_FORM);
                parseProduct = true;
            }
            // Each queued Line is from the old snapshot, but removeLine looks it up again by
            // product and UOM in the current lines. A line no longer present is skipped.
            for (Line removeLine : removeLines) {
                removeLine(removeLine.productCode, removeLine.uom, client, authorization);
            }
            if (changed) {
                // Refetches once any non-unit line was folded in, so direct updates made with
                // updateBasket false are picked up.
                from(getBasket(client, authorization));
            }
            if (parseProduct) {
                orderForm.readProducts(false, client, authorization);
            }
            // Every product is zeroed first, so products no longer in the basket show zero. Then
            // each line's quantity and back-order quantity are scaled into unit UOM and summed.
            // Example: a CTN line of 2 with factor 12 adds 24.
            ArrayList<Product> allProducts = orderForm.getAllProducts();
            for (Product product : allProducts) {
                product.setUnitUomQtyInBasket(0);
                product.setUnitUomQtyInBasketBackOrder(0);
                HashMap<String, Line> ls = this.lines.get(product.getProductCode());
                if (ls != null) {
                    double unitUomQty = 0;
                    double unitUomQtyBackOrder = 0;
                    for (Line line : ls.values()) {
                        Product.UOM uom = product.getUom(line.getUOM());
                        unitUomQty += line.getQuantity() * uom.getQuantityOfUnitUOM();
                        unitUomQtyBackOrder += line.getBackOrderQuantity() * uom.getQuantityOfUnitUOM();
                    }
                    product.setUnitUomQtyInBasket(unitUomQty);
                    product.setUnitUomQtyInBasketBackOrder(unitUomQtyBackOrder);
                }
            }
        } catch (HttpConnectionException exp) {
            throw exp;
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidRequestException exp) {
            throw exp;
        } catch (InvalidResponseContentException exp) {
            throw exp;
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }

    /**
     * Sends to the plain upsert endpoint rather than the conflict one.
     */
    private void patchOrder(String patchStr, HttpClient client, Authorization authorization)
            throws InvalidResponseCodeException, HttpConnectionException, InvalidRequestException
            , InvalidResponseContentException, InvalidAuthorizationException, ServiceUnavailableException {
        patchOrder(patchStr, client, authorization, false);
    }

    /**
     * PATCHes a JSON array to the conflict upsert endpoint when orderConflictPatch is true,
     * otherwise to the plain upsert endpoint. Only the status code is checked; the body is not
     * read. 400 and 401 both refresh and retry within the attempt limit; 503 and any other code
     * throw at once.
     */
    private void patchOrder(String patchStr, HttpClient client, Authorization authorization, boolean orderConflictPatch)
            throws InvalidResponseCodeException, HttpConnectionException, InvalidRequestException
            , InvalidResponseContentException, InvalidAuthorizationException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST);
        if (orderConflictPatch) {
            url += "/api/s_v1/OrderForms/UpsertProductListTrolleyConflict";
        } else {
            url += "/api/s_v1/OrderForms/UpsertProductListTrolley";
        }
        try {
            for (int counter=0; ; ++counter) {
                HttpHelper helper = new HttpHelper();
                HttpPatch patchRequest = helper.buildJsonHttpPatch(url, patchStr, authorization);
                HttpResponse response = client.execute(patchRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                patchRequest.releaseConnection();
                if (statusCode == HttpStatus.SC_OK) {
                    return;
                } else if (statusCode != HttpStatus.SC_UNAUTHORIZED && statusCode != HttpStatus.SC_BAD_REQUEST) {
                    if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                        throw new ServiceUnavailableException();
                    } else {
                        throw new InvalidResponseCodeException(url, "PATCH", statusCode);
                    }
                } else if (counter >= Authorization.MAX_REFRESH_ATTEMPT) {
                    throw new InvalidAuthorizationException(url, "PATCH", statusCode);
                }
                authorization.refresh(client);
            }
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (IOException exp) {
            throw new HttpConnectionException(url, "PATCH", exp);
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidResponseContentException exp) {
            throw exp;
        } catch (InvalidRequestException exp) {
            throw exp;
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }

    /**
     * Asks the server to clear the whole trolley with a "{}" DELETE body. It does not touch this
     * object's lines or totals, so callers need getBasket afterwards to see an empty basket. Only
     * 401 is retried here.
     */
    protected void empty(HttpClient client, Authorization authorization) throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Trolley/Delete";
        try {
            for (int counter=0; ; ++counter) {
                HttpHelper helper = new HttpHelper();
                HttpDeleteWithBody deleteRequest = helper.buildTextHttpDelete(url, "{}", authorization);
                HttpResponse response = client.execute(deleteRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                deleteRequest.releaseConnection();
                if (statusCode == HttpStatus.SC_OK) {
                    Log.i("MyOrder", "Empty trolley OK");
                    return;
                } else if (statusCode != HttpStatus.SC_UNAUTHORIZED) {
                    if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                        throw new ServiceUnavailableException();
                    } else {
                        Log.i("MyOrder", "Empty trolley Delete Wrong StatusCode:"+statusCode);
                        throw new InvalidResponseCodeException(url, "DELETE", statusCode);
                    }
                } else {
                    Log.i("MyOrder", "Empty trolley Delete UNAUTHORIZED");
                }
                // Only a 401 reaches this check, because every other non-200 code has already
                // thrown.
                if (counter >= Authorization.MAX_REFRESH_ATTEMPT) {
                    Log.i("MyOrder", "Empty trolley Delete Refresh Too many:"+counter);
                    throw new InvalidAuthorizationException(url, "DELETE", statusCode);
                }
                Log.i("MyOrder", "Empty trolley Delete start Refresh:" + (counter + 1));
                authorization.refresh(client);
                Log.i("MyOrder", "Empty trolley Delete finish Refresh:" + (counter + 1));
            }
        } catch (UnsupportedEncodingException exp) {
            throw new InvalidRequestException(url, "DELETE", ContentType.TEXT_PLAIN, "{}");
        } catch (IOException exp) {
            throw new HttpConnectionException(url, "DELETE", exp);
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (InvalidResponseContentException exp) {
            throw exp;
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }

    /**
     * Deletes each UOM line of the product in turn; a product not in the basket means no request.
     * Each removeLine calls from, which swaps in new maps. The loop walks the inner map fetched
     * beforehand, and from leaves that map unchanged, so every original UOM key is still visited.
     */
    protected void removeProduct(String productCode, HttpClient client, Authorization authorization) throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException {
        HashMap<String, Line> ls = lines.get(productCode);
        if (ls != null) {
            for (String uom : ls.keySet()) {
                removeLine(productCode, uom, client, authorization);
            }
        }
    }

    /**
     * Finds the line with the case-insensitive lookup and sends no request when it is absent. The
     * URL carries the item code, warehouse account id and UOM code. A 200 refetches the basket
     * into this instance; only 401 is retried.
     */
    protected void removeLine(String productCode, String uom, HttpClient client, Authorization authorization) throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException {
        Line line = this.getBasketLine(productCode, uom);
        if (line != null) {
            String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Trolley/DeleteItem/" + line.getItemCode() + "/" + line.getWarehouseAccId() + "/" + line.getUOM();
            try {
                for (int counter = 0; ; ++counter) {
                    HttpHelper helper = new HttpHelper();
                    HttpDeleteWithBody deleteRequest = helper.buildTextHttpDelete(url, "undefined", authorization);
                    HttpResponse response = client.execute(deleteRequest);
                    int statusCode = response.getStatusLine().getStatusCode();
                    deleteRequest.releaseConnection();
                    if (statusCode == HttpStatus.SC_OK) {
                        from(Basket.getBasket(client, authorization));
                        return;
                    } else if (statusCode != HttpStatus.SC_UNAUTHORIZED) {
                        if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                            throw new ServiceUnavailableException();
                        } else {
                            Log.i("MyOrder", "Remove trolley line Delete Wrong StatusCode:"+statusCode);
                            throw new InvalidResponseCodeException(url, "DELETE", statusCode);
                        }
                    } else {
                        Log.i("MyOrder", "Remove trolley line Delete UNAUTHORIZED");
                    }
                    if (counter >= Authorization.MAX_REFRESH_ATTEMPT) {
                        Log.i("MyOrder", "Remove trolley line Delete Refresh Too many:"+counter);
                        throw new InvalidAuthorizationException(url, "DELETE", statusCode);
                    }
                    Log.i("MyOrder", "Remove trolley line Delete start Refresh:" + (counter + 1));
                    authorization.refresh(client);
                    Log.i("MyOrder", "Remove trolley line Delete finish Refresh:" + (counter + 1));
                }
            } catch (UnsupportedEncodingException exp) {
                throw new InvalidRequestException(url, "DELETE", ContentType.TEXT_PLAIN, "{}");
            } catch (IOException exp) {
                throw new HttpConnectionException(url, "DELETE", exp);
            } catch (InvalidAuthorizationException exp) {
                throw exp;
            } catch (InvalidResponseContentException exp) {
                throw exp;
            } catch (InvalidResponseCodeException exp) {
                throw exp;
            } catch (ServiceUnavailableException exp) {
                throw exp;
            }
        }
    }

    /**
     * Does nothing when the line is missing. A quantity of zero or less deletes the line through
     * removeLine, which refreshes the basket even when updateBasket is false. Otherwise it POSTs
     * the body from toChangeQuantityPatchString and refetches only when updateBasket is true.
     * Example: quantity 0 removes the line, and quantity 4 updates it in place.
     */
    protected void updateLineQuantity(String productCode, String uom, double quantity, boolean updateBasket, HttpClient client, Authorization authorization) throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException {
        Line line = getBasketLine(productCode, uom);
        if (line == null) {
            return;
        }
        if (quantity <= 0) {
            removeLine(productCode, uom, client, authorization);
            return;
        }
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Trolley/Update";
        String postContent = line.toChangeQuantityPatchString(quantity);
        try {
            for (int counter = 0; ; ++counter) {
                HttpHelper helper = new HttpHelper();
                HttpPost postRequest = helper.buildJsonHttpPost(url, postContent, authorization);
                HttpResponse response = client.execute(postRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                postRequest.releaseConnection();
                if (statusCode == HttpStatus.SC_OK) {
                    if (updateBasket) {
                        from(Basket.getBasket(client, authorization));
                    }
                    return;
                } else if (statusCode != HttpStatus.SC_UNAUTHORIZED) {
                    if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                        throw new ServiceUnavailableException();
                    } else {
                        Log.i("MyOrder", "Change trolley line quantity POST Wrong StatusCode:"+statusCode);
                        throw new InvalidResponseCodeException(url, "POST", statusCode);
                    }
                } else {
                    Log.i("MyOrder", "Change trolley line quantity POST UNAUTHORIZED");
                }
                // Only a 401 reaches this limit check, as other codes have already thrown.
                if (counter >= Authorization.MAX_REFRESH_ATTEMPT) {
                    Log.i("MyOrder", "Change trolley line quantity POST Refresh Too many:"+counter);
                    throw new InvalidAuthorizationException(url, "POST", statusCode);
                }
                Log.i("MyOrder", "Change trolley line quantity POST start Refresh:" + (counter + 1));
                authorization.refresh(client);
                Log.i("MyOrder", "Change trolley line quantity POST finish Refresh:" + (counter + 1));
            }
        } catch (UnsupportedEncodingException exp) {
            throw new InvalidRequestException(url, "POST", ContentType.APPLICATION_JSON, postContent);
        } catch (IOException exp) {
            throw new HttpConnectionException(url, "DELETE", exp);
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (InvalidResponseContentException exp) {
            throw exp;
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }

    /**
     * The server's figures from the last parse or from call, not recomputed from the lines.
     */
    public double getSubtotal() {
        return  subTotalValue;
    }

    public double getTax() {
        return  taxValue;
    }

    public double getTotal() {
        return totalValue;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Flattens every inner map into a new list and sorts it with Line.compareTo. The Line objects
     * are shared, not copied. An empty basket gives an empty list.
     */
    public ArrayList<Line> getAllLines() {
        ArrayList<Line> lineArrayList = new ArrayList<Line>();
        for (HashMap<String, Line> ls : lines.values()) {
            for (Line line : ls.values()) {
                lineArrayList.add(line);
            }
        }
        Collections.sort(lineArrayList);
        return lineArrayList;
    }

    /**
     * Keeps the sorted order from getAllLines and matches account codes exactly, with case
     * significant.
     */
    public ArrayList<Line> getLinesForWarehouseAccount(String warehouseCode) {
        ArrayList<Line> lineList = new ArrayList<Line>();
        ArrayList<Line> lineArrayList = getAllLines();
        for (Line line : lineArrayList) {
            if (line.getWarehouseAccCode().equals(warehouseCode)) {
                lineList.add(line);
            }
        }
        return lineList;
    }

    /**
     * A new list of the product codes; its order follows the HashMap and is not defined.
     */
    public ArrayList<String> getProductCodesInBasket() {
        return new ArrayList<String>(lines.keySet());
    }

    /**
     * Returns the live inner map, or null for a product not in the basket. from swaps inner maps,
     * so a map held across a refresh no longer tracks this basket.
     */
    public HashMap<String, Line> getBasketLines(String productCode) {
        return lines.get(productCode);
    }

    /**
     * Scans the product's UOM keys and returns the first whose lower-case form equals the
     * lower-cased query. Example: key CTN matches query "ctn". Returns null when the product is
     * absent or no key matches.
     */
    public Line getBasketLine(String productCode, String uom) {
        Line line = null;
        HashMap<String, Line> ls = lines.get(productCode);
        if (ls != null && ls.size() != 0) {
            for (String uomName : ls.keySet()) {
                if (uomName.toLowerCase().equals(uom.toLowerCase())) {
                    line = ls.get(uomName);
                    break;
                }
            }
        }
        return line;
    }

    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        String s = "{}";
        try {
            jObj.put(TOTAL_VALUE, new Double(totalValue))
                    .put(ITEM_COUNT, new Integer(itemCount))
                    .put(SUB_TOTAL_VALUE, new Double(subTotalValue))
                    .put(TAX_VALUE, new Double(taxValue));
            JSONArray jArray = new JSONArray();
            for (HashMap<String, Line> ls : lines.values()) {
                for (Line line : ls.values()) {
                    jArray.put(line.getJSONObject());
                }
            }
            jObj.put(ITEMS, jArray);
            s = jObj.toString();
        } catch (Exception exp) {
        }
        return s;
    }
}
