/*
 * Holds the fixed pieces that requests to the myBidfood services are built from: host names, API
 * paths with some query strings already attached, query parameter names, and default form
 * parameters for the token requests. serverBase joins a scheme and host, which the other classes
 * can prefix to these paths. Every member is static and protected, so only this package and
 * subclasses can reach them.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Arrays;

public class HttpConstants {

    // HTTP Constants
    protected static final String HTTPS_PROTOCOL = "https://";
    /**
     * Site host, and the origin value used alongside the separate identity host.
     */
    protected static final String MYBIDFOOD_HOST = "www.mybidfood.co.nz";
    protected static final String LOGIN_HOST = "identity.mybidfood.co.nz";
    protected static final String LOGIN_ORIGIN_HEADER_VALUE = "https://www.mybidfood.co.nz";

    /**
     * Scheme and host that every request URL starts with: the system property "myorder.server"
     * (e.g. "http://127.0.0.1:8080"), read each time a request is built, or else "https://" and the
     * given host. The Host, Referer and Origin headers keep the real hosts either way.
     */
    protected static String serverBase(String defaultHost) {
        return System.getProperty("myorder.server", HTTPS_PROTOCOL + defaultHost);
    }
    /**
     * Token and user info endpoints on the identity side, joined to a base from serverBase.
     */
    protected static final String LOGIN_PATH = "/admin/user/token";
    protected static final String USER_INFO_PATH = "/core/connect/userinfo";
    /**
     * Names for the credential fields, kept apart from DEFAULT_LOGIN_PARAMS so the values can be
     * supplied per user.
     */
    protected static final String LOGIN_USERNAME_PARAM = "username";
    protected static final String LOGIN_PASSWORD_PARAM = "password";
    /**
     * Fixed fields of a password grant: tenant, client, grant type and scopes. The list is a
     * single mutable static instance, so anything added to it directly stays for every later login
     * that uses it.
     */
    protected static final ArrayList<BasicNameValuePair> DEFAULT_LOGIN_PARAMS =
            new ArrayList<>(Arrays.asList(
                    new BasicNameValuePair("acr_values", "tenant:prod_nz"),
                    new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"),
                    new BasicNameValuePair("grant_type", "password"),
                    new BasicNameValuePair("scope", "offline_access openid api")));

    /**
     * Fixed fields of a refresh grant. Under OAuth 2.0 that grant also needs a refresh_token
     * field, which this list does not hold. Like the login list, it is shared and mutable.
     */
    protected static final ArrayList<BasicNameValuePair> DEFAULT_REFRESH_TOKEN_PARAMS =
            new ArrayList<>(Arrays.asList(
                    new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"),
                    new BasicNameValuePair("grant_type", "refresh_token")));

    // Bidfood Path Constants
    protected static final String ORDER_CONFLICT_PATH = "/api/s_v1/OrderForms/UpsertProductListTrolleyConflict";
    protected static final String PATCH_PRODUCT_PATH = "/api/s_v1/OrderForms/UpsertProductListTrolley";
    protected static final String DELETE_PRODUCT_LIST_TROLLEY_PATH = "/api/s_v1/OrderForms/DeleteProductListTrolley";
    /**
     * This path and several below end in "/", so a string concatenated onto it becomes a further
     * path segment.
     */
    protected static final String PRODUCT_CLASSIFICATION_PATH = "/api/s_v1/Product/Classifications/";
    protected static final String WAREHOUSE_ACCOUNTS_PATH = "/api/s_v1/User/SessionData/";
    protected static final String TROLLEY_ITEMS_PATH = "/api/s_v1/Trolley/Items";
    protected static final String PUBLIC_HOLIDAYS_PATH = "/api/s_v1/User/PublicHolidays";
    /**
     * The query is already started, and "%2F" is an encoded "/", so any further parameter must be
     * joined with "&".
     */
    protected static final String CUTOFF_TIME_PATH = "/api/s_v1/account/GetCutOffTimes?timeZone=Pacific%2FAuckland";
    protected static final String ORDER_HISTORY_PATH = "/api/s_v1/account/GetPreviousPurchaseHistory";
    protected static final String ORDER_DETAILS_PATH = "/api/s_v1/account/GetOrderDetail";
    protected static final String INVOICE_LIST_PATH = "/api/s_v1/account/GetPreviousInvoiceCreditSearch";
    protected static final String INVOICE_CREDIT_DETAIL_PATH = "/api/s_v1/account/GetPreviousInvoiceCreditStatmentDetail";
    /**
     * Carries OData-style $select and $orderby options, so only the description, name,
     * modification date and ID of each form are asked for, sorted by name.
     */
    protected static final String ORDER_FORMS_PATH = "/api/s_v1/OrderForms?owner=1&$select=Description,Name,DateModified,ID&$orderby=Name";
    protected static final String ORDER_FORM_PATH = "/api/s_v1/OrderForms/GetOrderFormList/";
    /**
     * Starts with "&", so it only forms a valid query when appended to a URL that already has a
     * "?". $top=100 with $skip=0 asks for the first 100 rows only.
     */
    protected static final String ORDER_FORM_QUERY = "&$top=100&$skip=0&updateResult=false&clearCache=true&isEditMode=false";
    protected static final String EMPTY_TROLLEY_PATH = "/api/s_v1/Trolley/Delete";
    protected static final String LOAD_BASKET_PATH = "/api/s_v1/OrderForms/InsertProductListTrolley/";
    protected static final String DELETE_BASKET_ITEM_PATH = "/api/s_v1/Trolley/DeleteItem/";
    /**
     * Literal body text, not a JSON value.
     */
    protected static final String LOAD_BASKET_POST_CONTENT = "undefined";
    protected static final String CHANGE_BASKET_ITEM_QUANTITY_PATH = "/api/s_v1/Trolley/Update";
    // Checkout path constants
    protected static final String CHECKOUT_SUBMIT_ORDER_PATH = "/api/s_v1/Checkout/SubmitOrder";
    protected static final String CHECKOUT_UPDATE_USER_PATH = "/api/s_v1/User/UpdateUser";
    protected static final String CHECKOUT_ORDER_APPROVAL_PATH = "/api/s_v1/OrderApproval/IsOrderForApproval";
    protected static final String CHECKOUT_ORDER_SEND_EMAIL_PATH = "/api/s_v1/Checkout/SendOrderConfirmationEmail";
    protected static final String CHECKOUT_ORDER_SUMMARY_PATH = "/api/s_v1/Checkout/GetOrderSummary/";
    /**
     * Ends in "orderId=", so the order id is appended directly as the query value, with no
     * encoding done here.
     */
    protected static final String CHECKOUT_ORDER_EMAIL_ATTACHMENT_PATH = "/api/s_v1/checkout/GetOrderConfirmationAttachment?orderId=";
    protected static final String CHECKOUT_ORDER_HEADER_PATH = "/api/s_v1/Checkout/GetCheckoutOrderHeader";
    protected static final String CHECKOUT_ORDER_UPSERT_HEADER_PATH = "/api/s_v1/Checkout/UpsertCheckoutOrderHeader";
    protected static final String CHECKOUT_ORDER_DETAILS_PATH = "/api/s_v1/Checkout/GetCheckoutOrderDetails?timeZone=Pacific%2FAuckland";
    protected static final String CHECKOUT_GET_REFERENCE_PATH = "/api/s_v1/Checkout/GetCheckoutReferences";
    protected static final String CHECKOUT_VALIDATION_PATH = "/api/s_v1/Checkout/GetCheckoutValidation";

    // Order Details parameters
    protected static final String ORDER_DETAILS_ORDER_ID = "orderId";
    protected static final String ORDER_DETAILS_WAREHOUSE_ID = "warehouseid";
    protected static final String ORDER_DETAILS_WEB_ORDER = "weborder";

    // Order history search parameters
    protected static final String ORDER_HISTORY_START_DATE = "startDate";
    protected static final String ORDER_HISTORY_END_DATE = "endDate";
    protected static final String ORDER_HISTORY_ORDER_STATUS = "orderStatus";
    protected static final String ORDER_HISTORY_SEARCH_TEXT = "searchText";
    protected static final String ORDER_HISTORY_WAREHOUSE_ACC = "accountSelected";

    // Invoice Credit search parameters
    protected static final String INVOICE_START_DATE_QUERY = "startDate";
    protected static final String INVOICE_END_DATE_QUERY = "endDate";
    protected static final String INVOICE_SEARCH_TEXT_QUERY = "searchText";
    protected static final String INVOICE_WAREHOUSE_ACC_QUERY = "accountSelected";
    protected static final String INVOICE_CREDIT_SELECT_QUERY = "invoiceOrCredit";
    // Invoice Credit detail parameters
    protected static final String INVOICE_DETAIL_WAREHOUSE_ID_QUERY = "warehouse";
    protected static final String INVOICE_DETAIL_BRANCH_ID_QUERY = "branch";
    protected static final String INVOICE_DETAIL_WAREHOUSE_ACC_NUMBER_QUERY = "account";
    protected static final String INVOICE_DETAIL_INVOICE_NUMBER_QUERY = "invoiceNoOrCreditNo";
    protected static final String INVOICE_DETAIL_INVOICE_CREDIT_SELECT_QUERY = "invoiceOrCredit";
    /**
     * Query name for the basket whose checkout references are requested.
     */
    protected static final String CHECKOUT_GET_REFERENCE_BASKET_ID_QUERY = "basketId";
}
