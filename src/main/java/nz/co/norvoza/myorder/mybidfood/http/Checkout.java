/*
 * Places an order through a chain of HTTP calls. The chain validates the basket, trims lines the
 * server reports as short unless back-ordering, and reads and patches the order headers. It then
 * submits the order, reads the resulting orders back and can email a confirmation. The constructor
 * picks a main delivery reference from the warehouse accounts that have basket lines, and
 * checkout(boolean, boolean) then calls the private request methods in a fixed order. That order
 * matters because checkoutOrderHeader fills mainDetails, which the reference patch, user update,
 * reference read and submit all read, and readCheckoutDetail fills detailsList, which patchOrder
 * walks. The nested types hold one header's JSON, the accumulated result with conflicts, holidays
 * and orders, and one conflicting basket line.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Checkout implements Serializable {
    /**
     * JSON key names read from the validation response, and from ORDER_ID down, keys used for the
     * submit response and the confirmation email body; ORDER_ID serves both.
     */
    private final static String ITEMS = "Items";
    private final static String IS_BASKET_EMPTY = "IsBasketEmpty";
    private final static String ACCOUNT_ID = "ProductListItemAccountID";
    private final static String CAN_BACK_ORDER = "CanBackOrder";
    private final static String ITEM_CODE = "ProductListItemItemCode";
    private final static String PRODUCT_CODE = "ProductListItemProductCode";
    private final static String PRODUCT_DESCRIPTION = "ProductDescription";
    private final static String QUANTITY = "Quantity";
    private final static String UOM_TYPE_NAME = "UOMTypeName";
    private final static String PROPERTIES = "Properties";
    private final static String BACK_ORDER_QTY = "BOQty";
    private final static String ORDER_ID = "OrderId";
    private final static String EMAIL_REQUEST = "EmailRequest";
    private final static String TO_EMAIL_ADDRESS = "ToEmailAddress";
    private final static String SUBJECT = "Subject";
    private final static String MESSAGE_BODY = "MessageBody";
    private final static String PDF_PATH = "PdfPath";
    /**
     * Method labels passed only into exceptions for context; the requests themselves come from
     * HttpHelper.
     */
    private final static String HTTP_GET = "GET";
    private final static String HTTP_POST = "POST";
    private final static String HTTP_PATCH = "PATCH";

    /**
     * The loop below writes the user's name into the delivery reference of every visited account
     * that has basket lines and a blank reference, so the caller's WarehouseAccount objects
     * change. mainReference ends as the reference of the last account visited, unless a primary
     * account is reached, which stops the loop so its reference wins. HashMap order is
     * unspecified, so with no primary among the accounts that have lines, the winner depends on
     * map order. Example: non-primary A with "PO1" and primary B with a blank reference both have
     * lines; B gets the user's name and that name becomes mainReference.
     */
    protected Checkout(Basket basket, HttpClient client, HashMap<String, WarehouseAccount> warehouses, Authorization auth,
                       UserInfo userInfo, CheckoutListener listener) {
        this.basket = basket;
        // Starts empty, so patchOrder would send nothing until readCheckoutDetail replaces the
        // list.
        detailsList = new ArrayList<>();

        this.client = client;
        authorization = auth;
        this.warehouses = warehouses;
        this.listener = listener;

        // Starting from null lets the fallback below tell when no account with basket lines was
        // found.
        mainReference = null;
        Collection<WarehouseAccount> warehouseAccounts = warehouses.values();
        for (WarehouseAccount account : warehouseAccounts) {
            if (basket.getLinesForWarehouseAccount(account.getAccountCode()).size() > 0) {
                // A blank reference is null or only whitespace.
                if (account.getDeliverReference() == null || account.getDeliverReference().trim().length() == 0) {
                    account.setDeliverReference(userInfo.getName());
                    mainReference = account.getDeliverReference();
                    if (account.isPrimaryAccount())
                        break;
                } else {
                    mainReference = account.getDeliverReference();
                    if (account.isPrimaryAccount()) {
                        break;
                    }
                }
            }
        }
        // This catches both cases: no account had basket lines, or the user name copied in above
        // was itself null or blank.
        if (mainReference == null || mainReference.trim().length() == 0)
            mainReference = userInfo.getGivenName();

        // Only a default; every checkout(...) call overwrites it before anything reads it.
        sendEmail = true;
        this.userInfo = userInfo;
    }

    /**
     * Sends the confirmation email and reduces conflicting lines before submitting.
     */
    protected CheckoutResult checkout() throws InvalidAuthorizationException, InvalidRequestException, InvalidResponseCodeException,
            InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        return checkout(true, false);
    }
    /**
     * Still emails, but leaves conflicting quantities as they are so the server can back-order
     * them.
     */
    protected CheckoutResult checkoutWithBackOrder() throws InvalidAuthorizationException, InvalidRequestException, InvalidResponseCodeException,
            InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        return checkout(true, true);
    }
    /**
     * Steps run in a fixed order, each posting a progress message to the listener first when one
     * is set. The result comes back early, with emptyBasket set and no order placed, when
     * validation reports an empty basket. After the order is submitted and read back, only the
     * basket reload and the email can fail without the call failing. The catch blocks rethrow each
     * checked exception unchanged; runtime exceptions pass straight through.
     */
    protected CheckoutResult checkout(boolean sendEmail, boolean backOrder) throws InvalidAuthorizationException, InvalidRequestException,
            InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        try {
            this.sendEmail = sendEmail;
            CheckoutResult result = new CheckoutResult();

            if (listener != null)
                listener.setCheckoutMessage("Validating Basket");
            // Appends any conflicts to result and may set its empty flag; nothing is cleared
            // between calls.
            checkoutValidation(result);
            if (result.isEmptyBasket())
                return result;
            // With backOrder the conflicts stay in result untouched, for the caller to show.
            if (!backOrder) {
                // Reduce conflicting lines to the available quantity until validation reports no new conflicts
                int count = result.getConflictItemCount();
                // i counts the new distinct conflicts of the last round and starts at the first
                // count, so no trimming happens when validation found none. Example: a conflict
                // for order 10 with 4 unavailable sets the line to 6. If the next validation
                // reports that product and UOM with 10 and 4 again, it is repeated and the loop
                // ends. If it reports 6 and 2, that counts as new, and the next round applies both
                // items in list order: 6, then 4.
                for (int i = count; i > 0; ) {
                    // Each pass walks every conflict gathered so far, including ones already
                    // handled in earlier rounds. An available quantity of 0.0 or less removes the
                    // line; any other value replaces the line quantity.
                    for (int j = 0; j < count; j++) {
                        // Never null here, because j stays below count and count never exceeds the
                        // list size.
                        ConflictItem item = result.getConflictItem(j);
                        double availableQty = item.getAvailableQuantity();
                        // Available is order minus unavailable, so order 3 with 5 unavailable
                        // gives -2 and the line is removed.
                        if (availableQty <= 0.0)
                            basket.removeLine(item.getProductCode(), item.getUomName(), client, authorization);
                        else
                            basket.updateLineQuantity(item.getProductCode(), item.getUomName(), availableQty, true, client, authorization);
                    }
                    checkoutValidation(result);
                    // Trimming can empty the basket, for example when every conflicting line had
                    // nothing available; the result then carries the empty flag plus every
                    // conflict gathered, and nothing is submitted.
                    if (result.isEmptyBasket())
                        return result;
                    int c = result.getConflictItemCount();
                    // Validation appends to the same result and never clears it, so items from
                    // count to c are the conflicts the last pass added. The loop ends once a pass
                    // adds none that differ from earlier ones. A pass that adds new conflicts runs
                    // another round.
                    i = 0;
                    for (int k = count; k < c; k++)
                        if (!isRepeatedConflict(result, count, result.getConflictItem(k)))
                            i++;
                    // Moving count up makes the next round and the repeat check cover everything
                    // gathered so far.
                    count = c;
                }
            }

            if (listener != null)
                listener.setCheckoutMessage("Create Checkout Headers");
            // Must run before the next four steps and before submitOrder, since they all read
            // mainDetails, which stays null until this succeeds.
            checkoutOrderHeader();
            if (listener != null)
                listener.setCheckoutMessage("Add Checkout Reference");
            // Writes mainReference, cut to the server's maximum length, into the main header and
            // sends it back.
            patchCheckoutMainReference();
            // Posts back the User object taken from the header, unchanged.
            updateUser();

            if (listener != null)
                listener.setCheckoutMessage("Add Checkout Details");
            // Replaces detailsList with one Details per account header; patchOrder below walks
            // that list.
            readCheckoutDetail();
            // A holiday list that fails to parse becomes empty here rather than aborting checkout;
            // only bad statuses abort.
            result.holidays = readPublicHoliday();

            // The body is read and discarded; only a non-200 status affects checkout, by throwing.
            getCheckoutReference();

            if (listener != null)
                listener.setCheckoutMessage("Get Checkout Approval");
            // Any non-200 status from the approval query throws here and stops checkout before any
            // account header is patched.
            if (isApprovalRequired()) {
            }

            if (listener != null)
                listener.setCheckoutMessage("Check Out");
            // Must come before submitOrder so that each account's header carries its reference,
            // instruction and delivery date when the order is placed.
            patchOrder();
            // Posts the basket id from mainDetails and returns the OrderId string from the
            // response.
            String orderId = submitOrder();
            if (listener != null)
                listener.setCheckoutMessage("Read Order(s)");
            // Reads back the orders for the returned id, using Status.ANY and
            // ALL_WAREHOUSE_ACCOUNT, and the loop then loads each order's details with a further
            // request per order.
            HashMap<String, Order> orders = Order.parseOrderList(Order.Status.ANY, orderId, Order.ALL_WAREHOUSE_ACCOUNT, null, null, client, authorization);
            Collection<Order> orderList = orders.values();
            for (Order order : orderList) {
                order.parseOrderDetails(client, authorization);
            }
            // Replaces the empty map the result was created with.
            result.orders = orders;

            // Reloads the basket from the server after submission so the local copy matches what
            // remains. A failure is only logged, since the order already exists.
            try {
                basket.from(Basket.getBasket(client, authorization));
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception reloading basket after checkout", exp);
            }

            // The email goes out only after the order is submitted and read back. Any failure here
            // is only logged, since the order already exists.
            if (sendEmail) {
                if (listener != null)
                    listener.setCheckoutMessage("Send Confirmation Email");
                try {
                    // Uses the id from submitOrder; the method's own checked exceptions are caught
                    // just below, as is anything else it throws.
                    sendEmail(orderId);
                } catch (Exception exp) {
                    Log.e("MyOrder", "Exception sending confirmation email", exp);
                }
            }
            return result;
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidResponseContentException exp) {
            throw exp;
        } catch (InvalidRequestException exp) {
            throw exp;
        } catch (HttpConnectionException exp) {
            throw exp;
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }
    /**
     * Makes three requests in order: a GET of the order summary, where only the status is checked,
     * a GET of the confirmation attachment that yields PdfPath, and a POST asking the server to
     * email the confirmation to the user. Any non-200 status throws and skips the later requests.
     * Returns the PDF path from the second response.
     */
    private String sendEmail(String orderId) throws InvalidAuthorizationException, InvalidRequestException,
            InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {

        // orderId goes into the path as given, with no encoding.
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Checkout/GetOrderSummary/" + orderId;
        String method = HTTP_GET;
        try {
            HttpHelper httpHelper = new HttpHelper();
            HttpGet getRequest = httpHelper.buildHttpGet(url, false, authorization);
            HttpResponse response = client.execute(getRequest);
            int responseStatus = response.getStatusLine().getStatusCode();
            // The summary body is never read; the connection is released as soon as the status is
            // known.
            getRequest.releaseConnection();
            // In this method only 401 is an authorization failure; a 400 becomes
            // InvalidResponseCodeException, unlike the other request methods in this class.
            if (responseStatus != HttpStatus.SC_OK) {
                if (responseStatus == HttpStatus.SC_UNAUTHORIZED) {
                    throw new InvalidAuthorizationException(url, method, responseStatus);
                }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                    throw new ServiceUnavailableException();
                }else {
                    throw new InvalidResponseCodeException(url, method, responseStatus);
                }
            }

            url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/checkout/GetOrderConfirmationAttachment?orderId=" + orderId;
            getRequest = httpHelper.buildHttpGet(url, false, authorization);
            response = client.execute(getRequest);
            responseStatus = response.getStatusLine().getStatusCode();
            // The body has to be read before releaseConnection, otherwise the content would be
            // gone.
            String jsonStr = httpHelper.getTextResponseContent(response);
            getRequest.releaseConnection();
            if (responseStatus != HttpStatus.SC_OK) {
                if (responseStatus == HttpStatus.SC_UNAUTHORIZED) {
                    throw new InvalidAuthorizationException(url, method, responseStatus);
                }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                    throw new ServiceUnavailableException();
                }else {
                    throw new InvalidResponseCodeException(url, method, responseStatus);
                }
            }
            // A body without PdfPath throws InvalidJSONException, which the catch below turns into
            // InvalidResponseContentException.
            String pdfPath = parsePdfPath(jsonStr);

            url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Checkout/SendOrderConfirmationEmail";
            // The body has the shape {"OrderId": id, "EmailRequest": {"ToEmailAddress", "Subject",
            // "MessageBody"}}, with fixed subject and message text and the user's email as
            // recipient.
            JSONObject emailObj = new JSONObject();
            emailObj.put(TO_EMAIL_ADDRESS, userInfo.getEmail());
            emailObj.put(SUBJECT, "Acme Order");
            emailObj.put(MESSAGE_BODY, "Please find attached a copy of your myAcme order confirmation");
            JSONObject jObj = new JSONObject();
            jObj.put(ORDER_ID, orderId);
            jObj.put(EMAIL_REQUEST, emailObj);
            // Switched here so that failures of the POST are labelled POST; both GETs above are
            // reported as GET.
            method = HTTP_POST;
            HttpPost postRequest = httpHelper.buildJsonHttpPost(url, jObj.toString(), authorization);
            HttpResponse emailResponse = client.execute(postRequest);
            responseStatus = emailResponse.getStatusLine().getStatusCode();
            postRequest.releaseConnection();
            if (responseStatus != HttpStatus.SC_OK) {
                if (responseStatus == HttpStatus.SC_UNAUTHORIZED) {
                    throw new InvalidAuthorizationException(url, method, responseStatus);
                }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                    throw new ServiceUnavailableException();
                }else {
                    throw new InvalidResponseCodeException(url, method, responseStatus);
                }
            }
            return pdfPath;
        }catch (InvalidAuthorizationException exp) {
            throw exp;
        }catch (InvalidResponseCodeException exp) {
            throw exp;
        }catch (UnsupportedEncodingException e) {
            throw new InvalidRequestException(url, method, ContentType.APPLICATION_JSON, null);
        }catch (IOException exp) {
            throw new HttpConnectionException(url, method, exp);
        }catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, method, exp.getDescription(), exp.getJsonString());
        } catch (JSONException e) {
            throw new InvalidRequestException(url, method, ContentType.APPLICATION_JSON, null);
        }catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }

    /**
     * Searches the first count conflicts for one with the same product code and UOM, ignoring case
     * as equals does, and with exactly equal order and unavailable quantities. Example: earlier
     * ("ABC", "Each", 10, 4) makes a later ("abc", "EACH", 10, 4) repeated, while ("ABC", "Each",
     * 6, 2) is new.
     */
    private static boolean isRepeatedConflict(CheckoutResult result, int count, ConflictItem item) {
        for (int k = 0; k < count; k++) {
            ConflictItem seen = result.getConflictItem(k);
            if (seen.equals(item) && seen.getOrderQuantity() == item.getOrderQuantity()
                    && seen.getUnavailableQuantity() == item.getUnavailableQuantity())
                return true;
        }
        return false;
    }

    /**
     * Bad JSON or a missing PdfPath key both become InvalidJSONException carrying the raw body.
     */
    private String parsePdfPath(String jsonStr) throws InvalidJSONException {
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            return jObj.getString(PDF_PATH);
        }catch (Exception exp) {
            throw new InvalidJSONException("Exception when parse order confirmation email pdf attachment path", jsonStr);
        }
    }
    /**
     * On 401 or 400 it refreshes the authorization and tries again, up to
     * Authorization.MAX_REFRESH_ATTEMPT refreshes, so there are at most one more requests than
     * that limit before InvalidAuthorizationException. On 200 it either sets the empty flag or
     * appends the parsed conflicts; it never clears earlier conflicts or resets the flag.
     */
    private void checkoutValidation(CheckoutResult result) throws InvalidAuthorizationException, InvalidRequestException,
            InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Checkout/GetCheckoutValidation";
        try {
            int refreshAttempt = 0;
            while (true) {
                // The helper and request are rebuilt on every pass, so a retry is built after
                // authorization.refresh has run.
                HttpHelper httpHelper = new HttpHelper();
                HttpGet getRequest = httpHelper.buildHttpGet(url, false, authorization);
                HttpResponse response = client.execute(getRequest);
                int responseStatus = response.getStatusLine().getStatusCode();
                String jsonStr = httpHelper.getTextResponseContent(response);
                getRequest.releaseConnection();
                if (responseStatus == HttpStatus.SC_OK) {
                    // When the server says the basket is empty, no conflict items are parsed.
                    if (isBasketEmpty(jsonStr)) {
                        result.setEmptyBasket(true);
                    }else {
                        ArrayList<ConflictItem> conflictItems = parseConflictItems(jsonStr);
                        for (ConflictItem item : conflictItems)
                            result.addConflictItem(item);
                    }
                    // Only a 200 leaves the loop; every other status either retries or throws.
                    break;
                }else if (responseStatus == HttpStatus.SC_UNAUTHORIZED || responseStatus == HttpStatus.SC_BAD_REQUEST){
                    if (refreshAttempt < Authorization.MAX_REFRESH_ATTEMPT) {
                        refreshAttempt++;
                        authorization.refresh(client);
                    } else
                        throw new InvalidAuthorizationException(url, HTTP_GET, responseStatus);
                }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                    throw  new ServiceUnavailableException();
                }else {
                    throw new InvalidResponseCodeException(url, HTTP_GET, responseStatus);
                }
            }
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (IOException exp) {
            throw new HttpConnectionException(url, HTTP_GET, exp);
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidResponseContentException exp) {
            throw exp;
        }  catch (InvalidRequestException exp) {
            throw exp;
        }  catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, HTTP_GET, exp.getDescription(), exp.getJsonString());
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }
    /**
     * A body that is not a JSON object, or that lacks a boolean IsBasketEmpty, is logged and
     * thrown as InvalidJSONException.
     */
    private boolean isBasketEmpty(String jsonString) throws InvalidJSONException{
        try {
            JSONObject jObj = new JSONObject(jsonString);
            return jObj.getBoolean(IS_BASKET_EMPTY);
        }catch (Exception exp) {
            Log.e("MyOrder", "Exception when parse whether empty basket in checkout: " + exp.getMessage() + "\n" + jsonString);
            throw new InvalidJSONException("Exception when parse whether empty basket in checkout: " + exp.getMessage(), jsonString);
        }
    }
    /**
     * Expects {"Items": [...]}. Each item needs an account id, back-order flag, item code,
     * quantity, product code, Properties.BOQty and a UOM name; one missing field fails the whole
     * parse. An empty Items array yields an empty list.
     */
    private ArrayList<ConflictItem> parseConflictItems(String jsonString) throws InvalidJSONException {
        try {
            Log.e("MyOrder", "Conflict Item " + jsonString);
            ArrayList<ConflictItem> conflictItems = new ArrayList<>();
            JSONObject jsonObj = new JSONObject(jsonString);
            JSONArray jArray = jsonObj.getJSONArray(ITEMS);
            for (int i=0; i<jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                ConflictItem item = new ConflictItem();
                item.accountId = jObj.getInt(ACCOUNT_ID);
                item.backOrderAvailable = jObj.getBoolean(CAN_BACK_ORDER);
                item.itemCode = jObj.getInt(ITEM_CODE);
                item.orderQty = jObj.getDouble(QUANTITY);
                // The description is the one optional field: a missing CustProduct.ProductItem
                // path leaves it as an empty string instead of failing the item.
                try {
                    JSONObject custProductObj = jObj.getJSONObject("CustProduct");
                    JSONObject productItemObj = custProductObj.getJSONObject("ProductItem");
                    item.productDescription = productItemObj.getString(PRODUCT_DESCRIPTION);
                } catch (Exception e) {
                    Log.e("MyOrder", "Exception parsing conflict item\n", e);
                    item.productDescription = "";
                }
                item.productCode = jObj.getString(PRODUCT_CODE);
                JSONObject propertiesObj = jObj.getJSONObject(PROPERTIES);
                // BOQty becomes unavailableQty, so getAvailableQuantity returns Quantity minus
                // BOQty.
                item.unavailableQty = propertiesObj.getDouble(BACK_ORDER_QTY);
                item.uom = jObj.getString(UOM_TYPE_NAME);
                conflictItems.add(item);
            }
            return conflictItems;
        }catch (Exception exp) {
            Log.e("MyOrder", "Exception when parse conflict items in checkout: " + exp.getMessage() + "\n" + jsonString);
            throw new InvalidJSONException("Exception when parse conflict items in checkout: " + exp.getMessage(), jsonString);
        }
    }
    /**
     * Reads the main checkout header into mainDetails. Building Details requires BasketID, User,
     * AccountCode and non-empty DeliveryAddresses and DeliveryDates, and otherwise throws
     * InvalidJSONException, reported as InvalidResponseContentException. Unlike
     * checkoutValidation, a 401 or 400 here throws at once with no refresh.
     */
    private void checkoutOrderHeader() throws InvalidAuthorizationException, InvalidRequestException,
            InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Checkout/GetCheckoutOrderHeader";
        try {
            HttpHelper httpHelper = new HttpHelper();
            HttpGet getRequest = httpHelper.buildHttpGet(url, false, authorization);
            HttpResponse response = client.execute(getRequest);
            int responseStatus = response.getStatusLine().getStatusCode();
            String jsonStr = httpHelper.getTextResponseContent(response);
            getRequest.releaseConnection();
            if (responseStatus == HttpStatus.SC_OK) {
                mainDetails = new Details(jsonStr);
            }else if (responseStatus == HttpStatus.SC_UNAUTHORIZED || responseStatus == HttpStatus.SC_BAD_REQUEST){
                throw new InvalidAuthorizationException(url, HTTP_GET, responseStatus);
            }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                throw  new ServiceUnavailableException();
            }else {
                throw new InvalidResponseCodeException(url, HTTP_GET, responseStatus);
            }
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (IOException exp) {
            throw new HttpConnectionException(url, HTTP_GET, exp);
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        }  catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, HTTP_GET, exp.getDescription(), exp.getJsonString());
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }
    /**
     * Changes mainDetails' JSON in place, setting ReferenceNumber and saveEmail, then sends the
     * whole header as the PATCH body. The response body is read and discarded. If the header lacks
     * Properties.MaxRefNumFieldLength, building the body throws and the request is never sent.
     */
    private void patchCheckoutMainReference() throws InvalidAuthorizationException, InvalidRequestException, InvalidResponseCodeException,
            InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Checkout/UpsertCheckoutOrderHeader";
        try {
            // Requires checkoutOrderHeader to have run first, since mainDetails is null until
            // then.
            String patchStr = mainDetails.getMainReferencePatchString(mainReference);
            HttpHelper httpHelper = new HttpHelper();
            HttpPatch patchRequest = httpHelper.buildJsonHttpPatch(url, patchStr, authorization);
            HttpResponse response = client.execute(patchRequest);
            int responseStatus = response.getStatusLine().getStatusCode();
            httpHelper.getTextResponseContent(response);
            patchRequest.releaseConnection();
            if (responseStatus == HttpStatus.SC_OK) {

            }else if (responseStatus == HttpStatus.SC_UNAUTHORIZED || responseStatus == HttpStatus.SC_BAD_REQUEST){
                throw new InvalidAuthorizationException(url, HTTP_PATCH, responseStatus);
            }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                throw  new ServiceUnavailableException();
            }else {
                throw new InvalidResponseCodeException(url, HTTP_PATCH, responseStatus);
            }
        } catch (InvalidAuthorizationException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (IOException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new HttpConnectionException(url, HTTP_PATCH, exp);
        } catch (InvalidResponseCodeException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (InvalidJSONException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new InvalidResponseContentException(url, HTTP_PATCH, exp.getDescription(), exp.getJsonString());
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }
    /**
     * Sends the User JSON captured when the header was parsed; the response body is only read and
     * dropped.
     */
    private void updateUser() throws InvalidAuthorizationException, InvalidRequestException,
            InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/User/UpdateUser";
        try {
            HttpHelper httpHelper = new HttpHelper();
            String json = mainDetails.getUserJSONString();
            HttpPost postRequest = httpHelper.buildJsonHttpPost(url, json, authorization);
            HttpResponse response = client.execute(postRequest);
            int responseStatus = response.getStatusLine().getStatusCode();
            httpHelper.getTextResponseContent(response);
            postRequest.releaseConnection();
            if (responseStatus == HttpStatus.SC_OK) {

            }else if (responseStatus == HttpStatus.SC_UNAUTHORIZED || responseStatus == HttpStatus.SC_BAD_REQUEST){
                throw new InvalidAuthorizationException(url, HTTP_POST, responseStatus);
            }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                throw  new ServiceUnavailableException();
            }else {
                throw new InvalidResponseCodeException(url, HTTP_POST, responseStatus);
            }
        } catch (InvalidAuthorizationException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (IOException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new HttpConnectionException(url, HTTP_POST, exp);
        } catch (InvalidResponseCodeException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }

    }
    /**
     * Asks for the per-account headers with a fixed IANA time zone query parameter. Parses
     * UserAccounts[i].Header into Details, so a single malformed header fails the whole read.
     */
    private void readCheckoutDetail() throws InvalidAuthorizationException, InvalidRequestException,
            InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Checkout/GetCheckoutOrderDetails?timeZone=Pacific%2FAuckland";
        try {
            HttpHelper httpHelper = new HttpHelper();
            HttpGet getRequest = httpHelper.buildHttpGet(url, false, authorization);
            HttpResponse response = client.execute(getRequest);
            int responseStatus = response.getStatusLine().getStatusCode();
            String jsonStr = httpHelper.getTextResponseContent(response);
            getRequest.releaseConnection();
            if (responseStatus == HttpStatus.SC_OK) {
                detailsList = Details.parseDetails(jsonStr);
            }else if (responseStatus == HttpStatus.SC_UNAUTHORIZED || responseStatus == HttpStatus.SC_BAD_REQUEST){
                throw new InvalidAuthorizationException(url, HTTP_GET, responseStatus);
            }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                throw  new ServiceUnavailableException();
            }else {
                throw new InvalidResponseCodeException(url, HTTP_GET, responseStatus);
            }
        } catch (InvalidAuthorizationException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (IOException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new HttpConnectionException(url, HTTP_GET, exp);
        } catch (InvalidResponseCodeException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        }  catch (InvalidJSONException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new InvalidResponseContentException(url, HTTP_GET, exp.getDescription(), exp.getJsonString());
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }
    /**
     * Any non-200 status throws, but a 200 body that fails to parse is logged and gives an empty
     * list, so a holiday format problem never stops checkout.
     */
    private ArrayList<CheckoutResult.PublicHoliday> readPublicHoliday() throws InvalidAuthorizationException,
            InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        ArrayList<CheckoutResult.PublicHoliday> publicHolidays;
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/User/PublicHolidays";
        try {
            HttpHelper httpHelper = new HttpHelper();
            HttpGet getRequest = httpHelper.buildHttpGet(url, false, authorization);
            HttpResponse response = client.execute(getRequest);
            int responseStatusCode = response.getStatusLine().getStatusCode();
            String jsonStr = httpHelper.getTextResponseContent(response);
            getRequest.releaseConnection();
            if (responseStatusCode != HttpStatus.SC_OK) {
                if (responseStatusCode == HttpStatus.SC_UNAUTHORIZED || responseStatusCode == HttpStatus.SC_BAD_REQUEST){
                    throw new InvalidAuthorizationException(url, HTTP_GET, responseStatusCode);
                }else if (responseStatusCode == HttpStatus.SC_SERVICE_UNAVAILABLE){
                    throw  new ServiceUnavailableException();
                }else {
                    throw new InvalidResponseCodeException(url, HTTP_GET, responseStatusCode);
                }
            }
            Log.e("MyOrder", "Read public holidays:\nStatusCode: "+responseStatusCode+"\nContent:\n"+jsonStr);
            try {
                publicHolidays = CheckoutResult.PublicHoliday.parsePublicHolidays(jsonStr);
            } catch (InvalidJSONException exp) {
                Log.e("MyOrder", "Exception", exp);
                publicHolidays = new ArrayList<>();
            }
        } catch (InvalidAuthorizationException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (IOException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new HttpConnectionException(url, HTTP_GET, exp);
        } catch (InvalidResponseCodeException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
        return publicHolidays;
    }
    /**
     * The basket id comes from mainDetails, so this needs checkoutOrderHeader to have succeeded;
     * the response body is read and ignored.
     */
    private void getCheckoutReference() throws InvalidAuthorizationException, InvalidRequestException,
            InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Checkout/GetCheckoutReferences?basketId=" + mainDetails.getBasketId();
        try {
            HttpHelper httpHelper = new HttpHelper();
            HttpGet getRequest = httpHelper.buildHttpGet(url, false, authorization);
            HttpResponse response = client.execute(getRequest);
            int responseStatus = response.getStatusLine().getStatusCode();
            httpHelper.getTextResponseContent(response);
            getRequest.releaseConnection();
            if (responseStatus == HttpStatus.SC_OK) {

            }else if (responseStatus == HttpStatus.SC_UNAUTHORIZED || responseStatus == HttpStatus.SC_BAD_REQUEST){
                throw new InvalidAuthorizationException(url, HTTP_GET, responseStatus);
            }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                throw  new ServiceUnavailableException();
            }else {
                throw new InvalidResponseCodeException(url, HTTP_GET, responseStatus);
            }
        } catch (InvalidAuthorizationException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (IOException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new HttpConnectionException(url, HTTP_GET, exp);
        } catch (InvalidResponseCodeException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }
    /**
     * Returns true unless the lower-cased body is exactly "false". So "False" gives false, while a
     * quoted "\"false\"", surrounding whitespace or an empty body gives true.
     */
    private boolean isApprovalRequired() throws InvalidAuthorizationException, InvalidRequestException,
            InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/OrderApproval/IsOrderForApproval";
        boolean isRequired = false;
        try {
            HttpHelper httpHelper = new HttpHelper();
            HttpGet getRequest = httpHelper.buildHttpGet(url, false, authorization);
            HttpResponse response = client.execute(getRequest);
            int responseStatus = response.getStatusLine().getStatusCode();
            String jsonStr = httpHelper.getTextResponseContent(response);
            getRequest.releaseConnection();
            if (responseStatus == HttpStatus.SC_OK) {
                // The whole body is compared as text, with no JSON parsing.
                isRequired = !jsonStr.toLowerCase().equals("false");
            }else if (responseStatus == HttpStatus.SC_UNAUTHORIZED || responseStatus == HttpStatus.SC_BAD_REQUEST){
                throw new InvalidAuthorizationException(url, HTTP_GET, responseStatus);
            }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                throw  new ServiceUnavailableException();
            }else {
                throw new InvalidResponseCodeException(url, HTTP_GET, responseStatus);
            }
        } catch (InvalidAuthorizationException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (IOException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new HttpConnectionException(url, HTTP_GET, exp);
        } catch (InvalidResponseCodeException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
        return isRequired;
    }
    /**
     * Sends one PATCH per account header from readCheckoutDetail. Each header's AccountCode must
     * be a key in warehouses, whose WarehouseAccount supplies the reference, instruction and
     * delivery day. The first failing PATCH throws and stops the remaining accounts; earlier
     * PATCHes have already been sent.
     */
    private void patchOrder() throws InvalidAuthorizationException,
            InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Checkout/UpsertCheckoutOrderHeader";
        try {
            for (Details details : detailsList) {
                String accountCode = details.accountCode;
                WarehouseAccount account = warehouses.get(accountCode);
                // This may be the user name the constructor wrote in, and it is not cut to the
                // maximum reference length here.
                String orderReference = account.getDeliverReference();
                String instruction = account.getDeliverInstruction();
                // The checkout delivery day is preferred; the order delivery day is used only when
                // it is null, and if both are null submitPatchString picks the first offered date.
                Calendar deliveryDay = account.getCurrentCheckoutDeliverDay();
                if (deliveryDay == null)
                    deliveryDay = account.getCurrentOrderDeliverDay();
                String patchStr = details.submitPatchString(orderReference, instruction, deliveryDay);
                Log.e("MyOrder", "Submit patch String\n" + patchStr);

                HttpHelper httpHelper = new HttpHelper();
                HttpPatch patchRequest = httpHelper.buildJsonHttpPatch(url, patchStr, authorization);
                HttpResponse response = client.execute(patchRequest);
                int responseStatus = response.getStatusLine().getStatusCode();
                String jsonStr = httpHelper.getTextResponseContent(response);
                patchRequest.releaseConnection();
                if (responseStatus == HttpStatus.SC_OK) {
                    Log.e("MyOrder", "Patch checkout details:\nStatusCode: "+responseStatus+"\nContent:\n"+jsonStr);
                } else if (responseStatus == HttpStatus.SC_UNAUTHORIZED || responseStatus == HttpStatus.SC_BAD_REQUEST){
                    throw new InvalidAuthorizationException(url, HTTP_PATCH, responseStatus);
                }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                    throw  new ServiceUnavailableException();
                }else {
                    throw new InvalidResponseCodeException(url, HTTP_PATCH, responseStatus);
                }
            }
        } catch (InvalidAuthorizationException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (IOException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new HttpConnectionException(url, HTTP_PATCH, exp);
        } catch (InvalidResponseCodeException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (InvalidJSONException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new InvalidResponseContentException(url, HTTP_PATCH, exp.getDescription(), exp.getJsonString());
        } catch (ServiceUnavailableException e) {
            throw e;
        }
    }
    /**
     * Posts {"BasketID": n} from mainDetails and returns the OrderId from a 200 response. A 200
     * whose body lacks OrderId throws InvalidResponseContentException, through the
     * InvalidJSONException catch.
     */
    private String submitOrder() throws InvalidAuthorizationException,
            InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/Checkout/SubmitOrder";
        try {
            String body = mainDetails.submitOrderBody();
            HttpHelper httpHelper = new HttpHelper();
            HttpPost postRequest = httpHelper.buildJsonHttpPost(url, body, authorization);
            HttpResponse response = client.execute(postRequest);
            int responseStatus = response.getStatusLine().getStatusCode();
            String jsonStr = httpHelper.getTextResponseContent(response);
            postRequest.releaseConnection();
            if (responseStatus == HttpStatus.SC_OK) {
                return parseOrderId(jsonStr);
            }else if (responseStatus == HttpStatus.SC_UNAUTHORIZED || responseStatus == HttpStatus.SC_BAD_REQUEST){
                throw new InvalidAuthorizationException(url, HTTP_POST, responseStatus);
            }else if (responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE){
                throw  new ServiceUnavailableException();
            }else {
                throw new InvalidResponseCodeException(url, HTTP_POST, responseStatus);
            }
        } catch (InvalidAuthorizationException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (IOException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new HttpConnectionException(url, HTTP_POST, exp);
        } catch (InvalidResponseCodeException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw exp;
        } catch (InvalidJSONException exp) {
            Log.e("MyOrder", exp.getMessage());
            throw new InvalidResponseContentException(url, HTTP_POST, exp.getDescription(), exp.getJsonString());
        } catch (ServiceUnavailableException exp) {
            throw exp;
        }
    }
    /**
     * getString also turns a numeric OrderId into its text form; a missing key or non-JSON body
     * throws InvalidJSONException with the raw body.
     */
    private String parseOrderId(String jsonString) throws InvalidJSONException{
        try {
            JSONObject jObj = new JSONObject(jsonString);
            return jObj.getString(ORDER_ID);
        }catch (Exception exp) {
            throw new InvalidJSONException("Failed to parse order id: "+exp.getMessage(), jsonString);
        }
    }

    private CheckoutListener listener;
    /**
     * Set once in the constructor and read only when the main reference is patched.
     */
    private String mainReference;
    /**
     * Keyed by account code; patchOrder looks up each header's AccountCode here.
     */
    private HashMap<String, WarehouseAccount> warehouses;
    /**
     * Null until checkoutOrderHeader succeeds; several later steps read and change it.
     */
    private Details mainDetails;
    /**
     * Replaced wholesale by readCheckoutDetail; each element is changed in place by its submit
     * patch.
     */
    private ArrayList<Details> detailsList;
    private Basket basket;
    private HttpClient client;
    private Authorization authorization;
    private boolean sendEmail;
    private UserInfo userInfo;
    /**
     * Seeds Details.maxReferenceLength until a header's MaxRefNumFieldLength overrides it.
     */
    public static final int MAX_REFERENCE_LENGTH = 15;
    /**
     * Wraps one checkout header as a JSONObject that the patch-string methods change in place, so
     * each later patch string carries the edits of earlier ones. mainDetails and the detailsList
     * entries come from separate responses, so edits to one never reach the others.
     */
    public static class Details implements Serializable {
        private final static String HEADER = "Header";
        private final static String USER = "User";
        private final static String ID = "ID";
        private final static String ACCOUNT_CODE = "AccountCode";
        private final static String ORDER_SUMMARY = "OrderSummary";
        private final static String TEXT_WHEN_NO_DELIVERY_DATE_AVAILABLE = "TextWhenNoDeliveryDateAvailable";
        private final static String DELIVERY_DATES = "DeliveryDates";
        private final static String CUTOFF_DATE_TIME = "CutoffDateTime";
        private final static String DELIVERY_DAY = "DeliveryDay";
        private final static String REFERENCE_NUMBER = "ReferenceNumber";
        private final static String MAX_REF_NUMBER_FIELD_LENGTH = "MaxRefNumFieldLength";
        private final static String PROPERTIES = "Properties";
        private final static String USER_ACCOUNTS = "UserAccounts";
        private final static String DELIVERY_ADDRESSES = "DeliveryAddresses";
        private final static String SELECTED_DELIVERY_ADDRESS_ID = "SelectedDeliveryAddressID";
        private final static String SELECTED_DELIVERY_DATE = "SelectedDeliveryDate";
        private final static String ORDER_PLACEMENT_CUTOFF = "orderPlacementCutOff";
        private final static String UPDATE_REFERENCE = "UpdateReference";
        private final static String SAVE_EMAIL = "saveEmail";
        private final static String DELIVERY_ADDRESS = "deliveryAddress";
        private final static String DELIVERY_ADDRESS_ID = "ID";
        private final static String DELIVERY_DATE = "deliveryDate";
        private final static String ORDER_DATE = "OrderDate";
        private final static String SPECIAL_INSTRUCTIONS = "SpecialInstructions";
        private final static String BASKET_ID = "BasketID";
        /**
         * Parses DeliveryDay strings, which carry a date and time with no zone, in the device's
         * default zone.
         */
        private final static SimpleDateFormat DELIVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        private JSONObject jObj = null;
        private String userStr;
        private int basketId;
        private String accountCode;
        /**
         * Static, so every Details shares one value, and each getMainReferencePatchString call
         * overwrites it.
         */
        private static int maxReferenceLength = MAX_REFERENCE_LENGTH;
        private JSONArray deliveryAddresses;
        private JSONArray deliveryDates;

        /**
         * Parses the body itself; the object constructor below keeps a given JSONObject by
         * reference, so later puts change that array element.
         */
        private Details(String jsonString) throws InvalidJSONException{
            try {
                jObj = new JSONObject(jsonString);
                basketId = jObj.getInt(BASKET_ID);
                userStr = jObj.getJSONObject(USER).toString();
                accountCode = jObj.getString(ACCOUNT_CODE);
                deliveryAddresses = jObj.getJSONArray(DELIVERY_ADDRESSES);
                // An empty array is rejected too, because submitPatchString always reads element 0
                // of both arrays.
                if (deliveryAddresses == null || deliveryAddresses.length() == 0)
                    throw new Exception("No delivery address");
                deliveryDates = jObj.getJSONArray(DELIVERY_DATES);
                if (deliveryDates == null || deliveryDates.length() == 0)
                    throw new Exception("No delivery dates");
            }catch (Exception exp) {
                throw new InvalidJSONException("Exception when parse order header details: "+exp.getMessage(), jsonString);
            }
        }
        private Details(JSONObject jsonObj) throws  InvalidJSONException{
            try {
                jObj = jsonObj;
                basketId = jObj.getInt(BASKET_ID);
                userStr = jObj.getJSONObject(USER).toString();
                accountCode = jObj.getString(ACCOUNT_CODE);
                deliveryAddresses = jObj.getJSONArray(DELIVERY_ADDRESSES);
                if (deliveryAddresses == null || deliveryAddresses.length() == 0)
                    throw new Exception("No delivery address");
                deliveryDates = jObj.getJSONArray(DELIVERY_DATES);
                if (deliveryDates == null || deliveryDates.length() == 0)
                    throw new Exception("No delivery dates");
            }catch (Exception exp) {
                throw new InvalidJSONException("Exception when parse order header details: "+exp.getMessage(), jsonObj.toString());
            }
        }

        /**
         * Expects {"UserAccounts": [{"Header": {...}}, ...]} and builds one Details per element in
         * order. An empty array gives an empty list, so patchOrder then sends nothing.
         */
        private static ArrayList<Details> parseDetails(String jsonString) throws  InvalidJSONException{
            try {
                ArrayList<Details> details = new ArrayList<>();
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONArray accountArray = jsonObj.getJSONArray(USER_ACCOUNTS);
                for (int i=0; i<accountArray.length(); i++) {
                    JSONObject jObj = accountArray.getJSONObject(i);
                    jObj = jObj.getJSONObject(HEADER);
                    Details detail = new Details(jObj);
                    details.add(detail);
                }
                return details;
            }catch (Exception exp) {
                Log.e("MyOrder", "Exception when parse checkout header details" + exp.getMessage());
                throw new InvalidJSONException("Exception when parse checkout headers: " + exp.getMessage(), jsonString);
            }
        }
        private String getUserJSONString() {
            return userStr;
        }
        private int getBasketId() {
            return basketId;
        }
        /**
         * Sets ReferenceNumber to the reference cut to MaxRefNumFieldLength, and saveEmail to
         * false. Example: with a maximum of 15, a 17-character reference keeps its first 15
         * characters. A null reference or a missing Properties or MaxRefNumFieldLength ends in
         * InvalidJSONException, which carries the reference instead of the JSON.
         */
        private String getMainReferencePatchString(String referenceNumber) throws InvalidJSONException{
            try {
                JSONObject propertiesObj = jObj.getJSONObject(PROPERTIES);
                String reference = referenceNumber;
                maxReferenceLength = propertiesObj.getInt(MAX_REF_NUMBER_FIELD_LENGTH);
                if (reference.length() > maxReferenceLength)
                    reference = reference.substring(0, maxReferenceLength);
                jObj.put(REFERENCE_NUMBER, reference);
                jObj.put(SAVE_EMAIL, new Boolean(false));
                return jObj.toString();
            }catch (Exception exp) {
                throw new InvalidJSONException("Failed to create patch string to put reference and choose address--"+exp.getMessage(), referenceNumber);
            }
        }
        /**
         * Prepares the header for submission. It clears OrderDate and OrderSummary.Properties,
         * sets UpdateReference to true and takes the first delivery address and its ID. It picks a
         * delivery date, copies its CutoffDateTime and DeliveryDay into orderPlacementCutOff and
         * Properties, and adds trimmed special instructions. The reference is written as given.
         */
        private String submitPatchString(String reference, String instruction, Calendar deliverDay) throws InvalidJSONException{
            try {
                Log.e("MyOrder", "Reference "+reference);
                jObj.put(ORDER_DATE, JSONObject.NULL);
                jObj.put(UPDATE_REFERENCE, new Boolean(true));

                JSONObject orderSummary = jObj.getJSONObject(ORDER_SUMMARY);
                orderSummary.put(PROPERTIES, JSONObject.NULL);
                jObj.put(ORDER_SUMMARY, orderSummary);
                jObj.put(DELIVERY_ADDRESS, deliveryAddresses.getJSONObject(0));
                jObj.put(REFERENCE_NUMBER, reference);

                JSONObject selectedDate = null;
                // Only year, month and day are compared, so times are ignored. Example: a chosen
                // day at 15:30 matches an entry whose DeliveryDay is that same day at midnight.
                if (deliverDay != null) {
                    for (int i = 0; i < deliveryDates.length(); i++) {
                        JSONObject dateObj = deliveryDates.getJSONObject(i);
                        String deliveryDateStr = dateObj.getString(DELIVERY_DAY);
                        Calendar currentDeliveryDate = Calendar.getInstance();
                        currentDeliveryDate.setTime(DELIVER_DATE_FORMAT.parse(deliveryDateStr));
                        if (currentDeliveryDate.get(Calendar.YEAR) == deliverDay.get(Calendar.YEAR)
                                && currentDeliveryDate.get(Calendar.MONTH) == deliverDay.get(Calendar.MONTH)
                                && currentDeliveryDate.get(Calendar.DAY_OF_MONTH) == deliverDay.get(Calendar.DAY_OF_MONTH)) {
                            selectedDate = dateObj;
                            break;
                        }
                    }
                    // With no match, it falls back to the first date in the server's list, the
                    // same choice as when no day was given.
                    if (selectedDate == null)
                        selectedDate = deliveryDates.getJSONObject(0);
                }else {
                    selectedDate = deliveryDates.getJSONObject(0);
                }
                jObj.put(DELIVERY_DATE, selectedDate);
                String cutoff = selectedDate.getString(CUTOFF_DATE_TIME);
                jObj.put(ORDER_PLACEMENT_CUTOFF, cutoff);

                JSONObject properties = jObj.getJSONObject(PROPERTIES);
                properties.put(SELECTED_DELIVERY_ADDRESS_ID, new Integer(deliveryAddresses.getJSONObject(0).getInt(ID)));
                properties.put(SELECTED_DELIVERY_DATE, selectedDate.getString(DELIVERY_DAY));
                jObj.put(PROPERTIES, properties);

                // A null or blank instruction leaves any SpecialInstructions already in the header
                // untouched.
                if (instruction != null && instruction.trim().length() > 0)
                    jObj.put(SPECIAL_INSTRUCTIONS, instruction.trim());
                return jObj.toString();
            }catch (Exception exp) {
                exp.printStackTrace();
                throw new InvalidJSONException("Failed to create patch string to submit order--"+exp.getMessage(), jObj.toString());
            }
        }
        /**
         * Built by string joining; basketId is an int, so the text needs no escaping, for example
         * {"BasketID":42}.
         */
        private String submitOrderBody(){
            String raw = "{" +
                    "\"BasketID\":" + getBasketId() +
                    "}";
            return raw;
        }
    }
    /**
     * Filled in by checkout: conflicts accumulate across validations, holidays come from the
     * holiday read, and orders are set after submission.
     */
    public static class CheckoutResult {
        /**
         * Holidays sort by date through the raw Comparable; description and branch take no part in
         * the order.
         */
        public static class PublicHoliday implements Comparable {
            public Calendar getDate() {
                return date;
            }
            public String getDescription() {
                return description;
            }
            public String getBranch() {
                return branch;
            }
            private Calendar date;
            private String description;
            private String branch;
            private static final String PUBLIC_HOLIDAY_DATE = "PublicHolidayDate";
            private static final String PUBLIC_HOLIDAY_DESCRIPTION = "Description";
            private static final String PUBLIC_HOLIDAY_BRACNCH = "Branch";
            /**
             * Expects full weekday and month names, parsed in the device's default locale and time
             * zone.
             */
            private static final SimpleDateFormat HOLIDAY_DATE_FORMAT = new SimpleDateFormat("EEEE, d MMMM yyyy");

            private PublicHoliday() {
            }
            /**
             * Expects a top-level JSON array whose items each have Description, Branch and
             * PublicHolidayDate. Any bad item throws and discards the whole list, which
             * readPublicHoliday then replaces with an empty one.
             */
            private static ArrayList<PublicHoliday> parsePublicHolidays(String jsonStr) throws InvalidJSONException{
                ArrayList<PublicHoliday> publicHolidays = new ArrayList<>();
                try {
                    JSONArray jArray = new JSONArray(jsonStr);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObj = jArray.getJSONObject(i);
                        PublicHoliday publicHoliday = new PublicHoliday();
                        publicHoliday.description = jObj.getString(PUBLIC_HOLIDAY_DESCRIPTION);
                        publicHoliday.branch = jObj.getString(PUBLIC_HOLIDAY_BRACNCH);
                        String dateStr = jObj.getString(PUBLIC_HOLIDAY_DATE);
                        Calendar publicHolidayDate = Calendar.getInstance();
                        publicHolidayDate.setTime(HOLIDAY_DATE_FORMAT.parse(dateStr));
                        publicHoliday.date = publicHolidayDate;
                        publicHolidays.add(publicHoliday);
                    }
                }catch (Exception exp) {
                    Log.e("MyOrder", "Exception parsing public holiday");
                    throw new InvalidJSONException("Exception parsing checkout result public holiday", jsonStr);
                }
                return publicHolidays;
            }

            @Override
            public int compareTo(Object another) {
                // Null or a non-holiday compares as greater, so this holiday is reported as coming
                // first.
                if (another == null || !(another instanceof PublicHoliday))
                    return -1;
                PublicHoliday other = (PublicHoliday)another;
                // Compares full instants; two holidays parsed from the same day string both fall
                // at midnight and compare equal.
                if (date.before(other.date))
                    return -1;
                else if (date.after(other.date))
                    return 1;
                return 0;
            }
        }
        private ArrayList<Calendar> nextDeliverDays;
        private ArrayList<PublicHoliday> holidays;
        private ArrayList<ConflictItem> conflictItems;
        private HashMap<String, Order> orders;
        private boolean emptyBasket;

        private CheckoutResult() {
            nextDeliverDays = new ArrayList<>();
            conflictItems = new ArrayList<>();
            orders = new HashMap<>();
            emptyBasket = false;
            holidays = new ArrayList<>();
        }
        private void addConflictItem(ConflictItem item) {
            conflictItems.add(item);
        }
        public int getConflictItemCount() {
            return conflictItems.size();
        }
        /**
         * An index out of range returns null instead of throwing.
         */
        public ConflictItem getConflictItem(int index) {
            if (index < 0 || index >= conflictItems.size())
                return null;
            return conflictItems.get(index);
        }
        /**
         * Keyed by order number, so adding a second order with the same number replaces the first.
         */
        protected void addOrder(Order order) {
            orders.put(order.getOrderNumber(), order);
        }
        /**
         * Keeps the given map itself, not a copy.
         */
        protected void setOrders(HashMap<String, Order> orders) {
            this.orders = orders;
        }
        public HashMap<String, Order> getOrders() {
            return orders;
        }
        private void setEmptyBasket(boolean empty) {
            emptyBasket = empty;
        }
        public boolean isEmptyBasket() {
            return emptyBasket;
        }
        public ArrayList<PublicHoliday> getPublicHolidays() {
            return holidays;
        }
    }
    /**
     * One basket line the server flagged during validation. equals matches on product code and
     * UOM, ignoring case, and leaves out the quantities; isRepeatedConflict adds those itself.
     */
    public static class ConflictItem {
        private int accountId;
        private boolean backOrderAvailable;
        private int itemCode;
        private double orderQty;
        private String productCode;
        private String productDescription;
        private double unavailableQty;
        private String uom;

        private ConflictItem() {

        }
        public String getProductCode() {
            return productCode;
        }
        public String getUomName() {
            return uom;
        }
        public double getOrderQuantity() {
            return orderQty;
        }
        public double getUnavailableQuantity() {
            return unavailableQty;
        }
        public boolean isBackOrderAvailable() {
            return backOrderAvailable;
        }
        public int getAccountId() {
            return accountId;
        }
        public int getItemCode() {
            return itemCode;
        }
        /**
         * Order quantity minus unavailable quantity, for example 10 − 4 = 6; it goes negative when
         * more is unavailable than ordered, and checkout then removes the line.
         */
        public double getAvailableQuantity() {
            return orderQty - unavailableQty;
        }
        public String getProductDescription() {
            return productDescription;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof ConflictItem))
                return false;
            ConflictItem item = (ConflictItem)obj;
            // Both fields come from required keys in parseConflictItems, so parsed items always
            // have them set.
            if (productCode.equalsIgnoreCase(item.getProductCode()) && uom.equalsIgnoreCase(item.uom))
                return true;
            return false;
        }
    }

    /**
     * Gets short progress strings in step order from checkout; it may be null, and checkout checks
     * before each call.
     */
    public interface CheckoutListener {
        void setCheckoutMessage(String message);
    }
}
