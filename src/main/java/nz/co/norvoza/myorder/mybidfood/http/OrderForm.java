/*
 * Loads a customer's order forms and each form's product lines from the order service over HTTP,
 * and holds one form with its products keyed by product code. Every request first goes through
 * prepareTrolley, which clears the server-side trolley and, for a specific form, loads that form
 * into it. getOrderFormsList then fetches and parses the form list, and readProducts fills one
 * form's product map. Each request loop retries after a 401 by refreshing the shared
 * Authorization, up to Authorization.MAX_REFRESH_ATTEMPT times. Library and parse failures are
 * rethrown as the module's own exception types.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPatch;
import cz.msebera.android.httpclient.entity.ContentType;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are ordered by index, which compareTo uses, but equal when their IDs match, which
 * equals uses, so two forms can compare unequal in order yet be equal.
 */
public class OrderForm implements Serializable,Comparable{
    private int orderFormId;
    /**
     * Kept as the caller's own copy when built through the public constructor; parsed forms get a
     * fresh Calendar.
     */
    private Calendar dateModified;
    private String name;
    private String description;
    /**
     * Position of the form in the server list, starting at 1; used only for ordering.
     */
    private int index;
    private String abbr;//defaults to name

    /**
     * Maps each product code to its Product; getProductByProductCode and getAllProductCodes both
     * rely on these keys.
     */
    private HashMap<String,Product> products = new HashMap<>();
    /**
     * Copied from the first product in the map's iteration order; stays 0 until a non-empty
     * product map is set.
     */
    private int warehouseAccNumber=0;
    private boolean showAvailability;


    private final static String ID = "ID";
    private final static String NAME = "Name";
    private final static String DESCRIPTION = "Description";
    private final static String DATE_MODIFIED ="DateModified";
    /**
     * Parses the server's DateModified value, which carries no zone, so it is read in the device's
     * default time zone.
     */
    private static SimpleDateFormat DATE_MODIFIED_FORMATTER =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Two-digit day, month and year, used for display and in toString.
     */
    private static SimpleDateFormat DATE_MODIFIED_DISPLAY_FORMATTER =new SimpleDateFormat("dd/MM/yy");


    /**
     * Used by parseOrderFormsList, which sets the fields directly; leaves products as the empty
     * map from its initializer.
     */
    private OrderForm(){

    }

    public OrderForm(int orderFormId, String name, String description, String abbr, Calendar dateModified,int index){
        this.orderFormId = orderFormId;
        this.name = name;
        this.description = description;
        this.abbr = abbr;
        // A null date means the form is stamped with the current time; otherwise the Calendar is
        // cloned so later changes by the caller do not reach this form.
        if (dateModified == null){
            this.dateModified = Calendar.getInstance();
        }else {
            this.dateModified = (Calendar) dateModified.clone();
        }
        this.index =index;
        this.showAvailability = false;
        this.warehouseAccNumber = 0;
        this.products = new HashMap<String,Product>();

    }

    /**
     * Sends a DELETE with an empty JSON body to clear the trolley; on 200 and a non-null
     * orderFormId it then PATCHes that form into the trolley. A 401 on the DELETE triggers a token
     * refresh and a retry, so with MAX_REFRESH_ATTEMPT of 2 up to three DELETEs are sent before
     * InvalidAuthorizationException is thrown. A non-200 PATCH is not retried and fails at once.
     */
    private static void prepareTrolley(HttpClient client,String orderFormId, Authorization authorization) throws InvalidRequestException,HttpConnectionException,
            InvalidResponseCodeException,InvalidResponseContentException,InvalidAuthorizationException {
        int statusCode;
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/OrderForms/DeleteProductListTrolley";
        // Tracks which request was in flight so the exceptions built in the catch block report the
        // right verb.
        String method = "";
        try {

            int count = 0;
            while (true) {
                method = "DELETE";
                HttpHelper helper = new HttpHelper();
                HttpDeleteWithBody deleteRequest = helper.buildJsonHttpDelete(url, "{}", authorization);
                HttpResponse response = client.execute(deleteRequest);
                statusCode = response.getStatusLine().getStatusCode();
                // The status is read before the connection is released, so the reused client can
                // serve the next request.
                deleteRequest.releaseConnection();
                if (statusCode == HttpStatus.SC_OK) {
                    if (orderFormId != null) {
                        method = "PATCH";
                        url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/OrderForms/UpsertProductListTrolley/"+ orderFormId ;
                        HttpPatch patchRequest = new HttpHelper().buildJsonHttpPatch(url, "{}", authorization);
                        response = client.execute(patchRequest);
                        statusCode = response.getStatusLine().getStatusCode();
                        patchRequest.releaseConnection();
                        if (statusCode != HttpStatus.SC_OK) {

                            throw new InvalidResponseCodeException(url, method,statusCode);
                        }

                    }

                    // A null orderFormId only clears the trolley, which is how getOrderFormsList
                    // calls this.
                    return;
                } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    Log.i("MyOrder", "Prepare Trolley Delete UNAUTHORIZED");
                    if (count < Authorization.MAX_REFRESH_ATTEMPT) {
                        count++;
                        Log.i("MyOrder", "Prepare Trolley Delete start Refresh:" + count);
                        authorization.refresh(client);
                        Log.i("MyOrder", "Prepare Trolley Delete finish Refresh:" + count);
                    } else {
                        Log.i("MyOrder", "Prepare Trolley Delete Refresh Too many:" + count);
                        throw new InvalidAuthorizationException(url, "DELETE",statusCode);
                    }
                } else {
                    Log.i("MyOrder", "Prepare Trolley Delete Wrong StatusCode:" + statusCode);
                    throw new InvalidResponseCodeException(url, "DELETE",statusCode);

                }

            }
        }catch (Exception exp){
            Log.e("MyOrder", "Prepare trolley exception");
            // UnsupportedEncodingException is tested before IOException because it is a subclass;
            // swapping the two would report a bad body as a lost connection.
            if(exp instanceof UnsupportedEncodingException){
                //the request body is not right
                throw new InvalidRequestException(url,method, ContentType.APPLICATION_JSON, "{}");

            }else if (exp instanceof IOException){
                //the connection is down
                throw new HttpConnectionException(url,method,exp);

            }else if (exp instanceof InvalidAuthorizationException){
                // The module's own exceptions thrown inside the loop land in this catch and are
                // rethrown unchanged, keeping their original URL and status.
                throw (InvalidAuthorizationException) exp;

            }else if (exp instanceof InvalidResponseContentException){
                throw (InvalidResponseContentException) exp;

            }else if (exp instanceof InvalidResponseCodeException){
                throw (InvalidResponseCodeException) exp;

            }else if (exp instanceof InvalidRequestException){
                throw (InvalidRequestException) exp;

            }else if (exp instanceof HttpConnectionException){
                throw (HttpConnectionException) exp;

            }else if (exp instanceof RuntimeException){
                throw (RuntimeException) exp;
            }
            // Any other checked exception is wrapped unchecked, so the method's declared throws
            // list stays accurate.
            throw new RuntimeException(exp);

        }

    }

    /**
     * Returns forms keyed by the string form of their ID. The trolley is cleared first, then the
     * list is requested with only the four parsed fields and sorted by name, so each parsed index
     * follows name order.
     */
    protected static HashMap<String,OrderForm> getOrderFormsList(HttpClient client,Authorization authorization) throws InvalidRequestException,HttpConnectionException,
            InvalidResponseCodeException,InvalidResponseContentException,InvalidAuthorizationException,ServiceUnavailableException {
        String content;
        int statusCode;
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/OrderForms?owner=1&$select=Description,Name,DateModified,ID&$orderby=Name";
        String method="";
        try {
            // A failure here propagates before the list is requested.
            OrderForm.prepareTrolley(client, null, authorization);

            int count = 0;
            while (true) {
                method = "GET";
                HttpHelper helper = new HttpHelper();
                HttpGet getRequest = helper.buildHttpGet(url, false, authorization);
                HttpResponse response = null;

                response = client.execute(getRequest);
                statusCode = response.getStatusLine().getStatusCode();
                // The body is read before releaseConnection, while the connection is still held;
                // the full body is logged with the status.
                content = helper.getTextResponseContent(response);
                getRequest.releaseConnection();
                Log.i("MyOrder", "Read orderform list " + statusCode + "\n" + content);


                if (statusCode == HttpStatus.SC_OK) {
                    // Parse errors surface as InvalidJSONException and are turned into
                    // InvalidResponseContentException below.
                    return OrderForm.parseOrderFormsList(content);
                } else if (statusCode == HttpStatus.SC_UNAUTHORIZED){
                    // Same refresh budget as prepareTrolley, counted separately for this loop.
                    if (count < Authorization.MAX_REFRESH_ATTEMPT) {
                        count++;
                        authorization.refresh(client);
                    } else {
                        throw new InvalidAuthorizationException(url,method,statusCode);
                    }
                } else {
                    throw new InvalidResponseCodeException(url,method,statusCode);

                }


            }
        }catch (IOException exp){
            //the connection is down
            throw new HttpConnectionException(url,method,exp);

        }catch (InvalidAuthorizationException exp) {
            throw exp;
        }catch (InvalidResponseCodeException exp) {
            throw exp;
        }catch (InvalidRequestException exp) {
            throw exp;
        }catch (InvalidJSONException exp){
            throw new InvalidResponseContentException(url,method,exp.getDescription(), exp.getJsonString());
        }

    }

    /**
     * Any missing key, wrong type or unparseable date in any element fails the whole list with
     * InvalidJSONException, so no partial map is returned. An empty array gives an empty map.
     */
    protected static HashMap<String,OrderForm> parseOrderFormsList(String json) throws InvalidJSONException {
        HashMap<String,OrderForm> orderForms;
        try {
            orderForms = new HashMap<>();
            OrderForm orderForm;

            JSONArray jArray;

            jArray = new JSONArray(json);
            for (int i = 0; i < jArray.length(); i++) {
                orderForm = new OrderForm();
                JSONObject jObj = jArray.getJSONObject(i);
                orderForm.orderFormId = jObj.getInt(ID);
                orderForm.name = jObj.getString(NAME);
                // The abbreviation starts out as the full name until setAbbr replaces it.
                orderForm.abbr = orderForm.name;
                orderForm.description = jObj.getString(DESCRIPTION);
                String str = jObj.getString(DATE_MODIFIED);
                Calendar calendar = Calendar.getInstance();
                Date date = DATE_MODIFIED_FORMATTER.parse(str);
                calendar.setTime(date);
                orderForm.dateModified = calendar;
                // One-based: the first array element gets index 1, the third gets 3.
                orderForm.index = i + 1;
                // A repeated ID overwrites the earlier form, so the map can hold fewer forms than
                // the array has elements.
                orderForms.put(String.valueOf(orderForm.orderFormId), orderForm);
            }
            return orderForms;
        }catch (Exception e){
            throw new InvalidJSONException("Exception when parsing orderForms list",json);
        }
    }

    /**
     * Shorthand that always replaces the product map.
     */
    protected void readProducts(HttpClient client, Authorization authorization) throws InvalidRequestException,HttpConnectionException,
            InvalidResponseCodeException,InvalidResponseContentException,InvalidAuthorizationException,ServiceUnavailableException {
        readProducts(true, client, authorization);
    }

    /**
     * Loads this form into the trolley, then GETs its product list in a single request of up to
     * 100 rows starting at row 0. With updateProducts false the trolley is still prepared and the
     * list still fetched, but the result is discarded and the current products stay.
     */
    protected void readProducts(boolean updateProducts, HttpClient client, Authorization authorization) throws InvalidRequestException,HttpConnectionException,
            InvalidResponseCodeException,InvalidResponseContentException,InvalidAuthorizationException,ServiceUnavailableException {
        int statusCode;
        String content;
        String method;
        // Get Order Form to note down product code and quantity
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/OrderForms/GetOrderFormList/"
                + orderFormId + "?&$top=100&$skip=0&updateResult=false&clearCache=true&isEditMode=false";
        try {
            // Passing the ID makes prepareTrolley do both the DELETE and the PATCH, which must
            // finish before the GET.
            prepareTrolley(client,String.valueOf(orderFormId), authorization);
            int count = 0;
            while (true) {
                method = "GET";
                HttpHelper helper = new HttpHelper();
                HttpGet getRequest = helper.buildHttpGet(url, false, authorization);
                HttpResponse response = client.execute(getRequest);
                statusCode = response.getStatusLine().getStatusCode();
                content = helper.getTextResponseContent(response);
                getRequest.releaseConnection();
                Log.i("MyOrder", "Read products " + statusCode + "\n" + content);
                if (statusCode == HttpStatus.SC_OK) {
                    if (updateProducts) {
                        // The new map replaces the old one wholesale and resets warehouseAccNumber
                        // through setProducts.
                        setProducts(Product.parseProducts(content));
                    }
                    return;
                } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {

                    Log.i("MyOrder", "Read products Get UNAUTHORIZAED");
                    if (count < Authorization.MAX_REFRESH_ATTEMPT) {
                        count++;
                        Log.i("MyOrder", "Read products Get UNAUTHORIZAED start to refresh: " + count);
                        authorization.refresh(client);
                        Log.i("MyOrder", "Read products Get UNAUTHORIZAED finish to refresh: " + count);
                    } else {
                        Log.i("MyOrder", "Read products Get UNAUTHORIZAED refresh too many: " + count);
                        throw new InvalidAuthorizationException(url,method,statusCode);
                    }
                } else {
                    Log.i("MyOrder", "Read products Get wrong statusCode: " + statusCode);
                    throw new InvalidResponseCodeException(url,method,statusCode);

                }

            }
        }catch (InvalidAuthorizationException exp) {
            throw exp;

        } catch (InvalidResponseCodeException exp) {
            throw exp;

        } catch (IOException exp) {
            // A connection failure during prepareTrolley is already wrapped there; this one covers
            // the GET itself.
            throw new HttpConnectionException(url, "GET", exp);

        } catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, "GET", exp.getDescription(), exp.getJsonString());


        } catch (InvalidRequestException exp) {
            throw exp;

        }
    }

    /**
     * Keeps the given map itself, not a copy, so later changes to it show up here. The map must
     * not be null, since size() is called on it. An empty map leaves the previous
     * warehouseAccNumber in place.
     */
    public void setProducts(HashMap<String, Product> products) {
        this.products = products;
        if (products.size() > 0){
            // Takes the account number of whichever product the map iterates first, so it assumes
            // all products share one account.
            this.warehouseAccNumber = products.values().iterator().next().getWarehouseAccNumber();
        }
    }

    public void setShowAvailability(boolean showAvailability) {
        this.showAvailability = showAvailability;
    }

    public boolean isShowAvailability() {
        return showAvailability;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }



    /**
     * Returns a new list each call, sorted by Product's natural order, so sorting or editing it
     * leaves the map alone.
     */
    public ArrayList<Product> getAllProducts() {
        ArrayList<Product> productList = new ArrayList(products.values());
        Collections.sort(productList);
        return productList;
    }

    /**
     * Stops at the first product with a positive quantity to order; an empty form returns false.
     */
    public boolean hasProductToOrder() {
        for (Product product : products.values()) {
            if (product.getUnitUomQtyToOrder() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getAbbr() {
        return abbr;
    }

    /**
     * A null or blank value is ignored and the previous abbreviation is kept; " Abc " is stored as
     * "Abc".
     */
    public void setAbbr(String abbr) {
        if (abbr == null || abbr.trim().length() == 0){
            return;
        }
        this.abbr = abbr.trim();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getOrderFormId() {
        return orderFormId;
    }

    /**
     * Returns the stored Calendar itself, so changes made by a caller change this form's date.
     */
    public Calendar getDateModified() {
        return dateModified;
    }

    /**
     * Recomputes the number from the current first product on every call and caches it; with no
     * products it returns the last cached value, 0 for a new form.
     */
    public int getWarehouseAccNumber() {
        if (products !=null && products.size()>0){
            warehouseAccNumber = products.values().iterator().next().getWarehouseAccNumber();
        }

        return warehouseAccNumber;
    }

    public ArrayList<String> getAllProductCodes(){
        // A new list of the map's keys in the map's iteration order, not sorted.
        ArrayList<String> codes = new ArrayList(products.keySet());
        return codes;
    }

    public String getDateModifiedDisplayStr() {
        return DATE_MODIFIED_DISPLAY_FORMATTER.format(dateModified.getTime());
    }

    public Product getProductByProductCode(String productCode) {
        return products.get(productCode);
    }

    @Override
    public String toString() {
        String s = "{}";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("ID", new Integer(orderFormId));
            jObj.put("Name", name);
            jObj.put("Description", description);
            jObj.put("DateModified", DATE_MODIFIED_DISPLAY_FORMATTER.format(dateModified.getTime()));
            jObj.put("WarehouseAccNumber", new Integer(warehouseAccNumber));

            JSONArray jArray = new JSONArray();
            // Products are written in map iteration order, not the sorted order of getAllProducts.
            for (Product product : products.values()) {
                jArray.put(product.getJSONObject());
            }
            jObj.put("Products",jArray);




            s = jObj.toString();

        } catch (Exception e) {
        }
        return s;
    }

    @Override
    public int compareTo(Object object) {
        // A null or non-OrderForm argument always sorts after this one.
        if (object == null || !(object instanceof OrderForm)){
            return -1;
        }else {
            OrderForm that = (OrderForm) object;
            // Ascending by index: index 2 against 5 gives -3, so the form at 2 comes first.
            return this.index - that.index;
        }

    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof OrderForm)) {
            return false;
        } else {
            OrderForm that = (OrderForm) object;
            // Only the ID is compared, so forms with the same ID but different names, dates or
            // products are equal.
            return this.orderFormId == that.orderFormId;
        }
    }
}
