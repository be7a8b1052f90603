/*
 * Holds invoices and credit notes from the account history service, together with their lines and
 * any per-line credit requests. The static parseInvoiceList fetches a filtered search result over
 * HTTP GET and parses each record into a partly filled Invoice, keyed by record number.
 * parseDetails(HttpClient, Authorization) then uses that record's type, number, branch, warehouse
 * and account to fetch the header and lines, so it must run after the list parse or after the full
 * constructor. Each line may carry a CreditRequest, and resetCreditRequestStatus rolls those line
 * statuses up into one invoice status. compareTo gives newest-first order, and compare also places
 * credits ahead of invoices.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.entity.ContentType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance serves both as a naturally ordered value (compareTo) and as a Comparator (compare),
 * so any Invoice, even a parsed one, can be passed to a sort as the comparator.
 */
public class Invoice implements Comparable, Comparator<Invoice> {
    /**
     * JSON keys read from each record in the history search response.
     */
    private static final String RECORD_TYPE_CODE = "RecordTypeCode";
    private static final String BRANCH = "Branch";
    private static final String RECORD_WAREHOUSE = "RecordWarehouse";
    private static final String ACCOUNT_CODE = "AccountCode";
    private static final String ACCOUNT = "Account";
    private static final String RECORD_NUMBER = "RecordNumber";
    private static final String INVOICE_NUMBER = "InvoiceNumber";
    private static final String ORDER_NUMBER = "OrderNumber";
    private static final String WEB_OTHER_REFERENCE_NUMBER = "WebOtherReferenceNumber";
    private static final String YOUR_ORDER_REFERENCE_NUMBER = "YourOrderReferenceNumber";
    private static final String TOTAL_EX_GST = "TotalExGST";
    private static final String GST = "GST";
    private static final String TOTAL_INC_GST = "TotalIncGst";
    private static final String RECORD_DATE = "RecordDate";

    /**
     * JSON keys read from the single header object in the detail response.
     */
    private static final String OUR_REFERENCE = "OurRef";
    private static final String SPECIAL_INSTRUCTIONS = "SpecialInstructions";
    private static final String DATE_DELIVERED = "DateDelivered";
    private static final String ORDER_DATE = "OrderDate";

    /**
     * Key of the array that holds every record in the search response.
     */
    private static final String PREVIOUS_PURCHASE_HISTORY = "Previouspurchasehistory";

    /**
     * The detail response keeps headers and lines under different keys for invoices and credits;
     * parseDetails picks one pair by typeCode.
     */
    private static final String INVOICE_HEADER = "InvoiceHeader";
    private static final String INVOICE_LINE = "InvoiceLine";
    private static final String CREDIT_HEADER = "CreditHeader";
    private static final String CREDIT_LINE = "CreditLine";

    /**
     * Formats money with exactly two decimals, e.g. 3.5 becomes "3.50", for the toString outputs.
     */
    private static final DecimalFormat DF_2 = new DecimalFormat("0.00");
    /**
     * Day-only format used for the startDate and endDate query parameters; e.g. a Calendar on 5
     * March 2021 gives "2021-03-05".
     */
    private static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Parses the server timestamps such as "2021-03-05T14:30:00" into invoice, delivery and order
     * dates.
     */
    private static final SimpleDateFormat LONG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Sent as accountSelected when no warehouse is given, so the search is not limited to one
     * account.
     */
    protected static final String ALL_WAREHOUSES = "0";
    /**
     * Sent in place of a date when a search bound is null, leaving that end of the range open.
     */
    protected static final String UNDEFINED_DATE = "undefined";
    private ArrayList<Line> lines;
    /**
     * Raw record type code as received; parseDetails branches on it, while type holds the derived
     * enum.
     */
    private int typeCode;
    private Type type;
    private int warehouseId;
    private int branchId;
    /**
     * Numeric account sent as the "account" parameter of the detail request.
     */
    private int warehouseAccountNumber;
    private String orderNumber;
    private String invoiceNumber;
    /**
     * For an invoice this equals invoiceNumber; for a credit it is the number of the invoice being
     * credited.
     */
    private String originalInvoiceNumber;
    private String invoiceReference;
    private String customerReference;
    private String ourReference;
    private String warehouseAccountCode;
    private double totalExcl;
    private double gst;
    private double totalIncl;
    private Calendar invoiceDate;
    private Calendar deliverDate;
    private Calendar orderDate;
    private String instructions;
    /**
     * Second line list kept apart from lines; only setUnknownLines and getUnkownLines touch it,
     * and it is neither sorted, printed nor used in the status roll-up.
     */
    private ArrayList<Line> unknownLines;
    /**
     * Summary of line credit requests; the public constructor starts it at NO_REQUEST, but on the
     * parser path it stays null until set or reset.
     */
    private CreditRequest.Status creditRequestStatus;

    public static class CreditRequest {
        /**
         * The codes are not in declaration order: REQUESTED has the highest code (3) and CREDITED
         * the lowest non-zero one (1). resetCreditRequestStatus relies on these values to rank
         * statuses.
         */
        public enum Status {
            NO_REQUEST(0),
            REQUESTED(3),
            EMAILED(2),
            CREDITED(1);
            private int code;
            Status(int code) {
                this.code = code;
            }
            public int getCode(){
                return code;
            }
            /**
             * Maps a stored code back to its status; any code other than 1, 2 or 3 gives
             * NO_REQUEST.
             */
            public static Status setStatus(int statusCode) {
                if (statusCode == CREDITED.code) {
                    return CREDITED;
                } else if (statusCode == EMAILED.code) {
                    return EMAILED;
                } else if (statusCode == REQUESTED.code) {
                    return REQUESTED;
                } else {
                    return NO_REQUEST;
                }
            }
        }

        public enum Reason {
            DAMAGED(0), SHORT(1), FAULTY(2), EXPIRED(3), WRONG_PRODUCT(4), OTHERS(5);
            private int code;

            Reason(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

            @Override
            public String toString() {
                // Switches on the code, not the constant, so each reason has a fixed display label
                // that also goes into the email body.
                switch (code) {
                    case 0:
                        return "Damaged Product";
                    case 1:
                        return "Short Quantity";
                    case 2:
                        return "Faulty Product";
                    case 3:
                        return "Expired Product";
                    case 4:
                        return "Wrong Product";
                    default:
                        return "Others";
                }
            }

            /**
             * Any code outside 0 to 4, including negative ones, gives OTHERS.
             */
            public static Reason setReason(int reasonCode) {
                switch (reasonCode) {
                    case 0:
                        return Reason.DAMAGED;
                    case 1:
                        return Reason.SHORT;
                    case 2:
                        return Reason.FAULTY;
                    case 3:
                        return Reason.EXPIRED;
                    case 4:
                        return WRONG_PRODUCT;
                    default:
                        return Reason.OTHERS;
                }
            }
        }

        /**
         * Owned list of photo paths; setPhotos replaces its contents instead of the reference, so
         * a list got from getPhotos stays live.
         */
        private ArrayList<String> photos = new ArrayList<>();
        private String invoiceNumber;
        private String productCode;
        private String description;
        private String uom;
        private double invoicedQuantity;
        private double requestQuantity;
        private double creditQuantity;
        private String reference;
        private Status status;
        private Calendar createdDate;
        private Calendar emailDate;
        private Calendar creditDate;
        private String creditNumber;
        private Reason reason;
        private String note;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setInvoicedQuantity(double invoicedQuantity) {
            this.invoicedQuantity = invoicedQuantity;
        }

        public double getInvoicedQuantity() {
            return invoicedQuantity;
        }

        /**
         * A new request always starts as REQUESTED, with reason OTHERS, an empty note and credit
         * number, zero credited and invoiced quantities, and no email or credit date. The created
         * date is cloned so later changes to the caller's Calendar do not reach it; null means
         * now.
         */
        public CreditRequest(String invoiceNumber, String productCode, String description, String uom,
                             double requestQuantity, Calendar createdDate, String reference) {
            this.invoiceNumber = invoiceNumber;
            this.productCode = productCode;
            this.uom = uom;
            this.requestQuantity = requestQuantity;
            this.status = Status.REQUESTED;
            this.creditNumber = "";
            if (createdDate != null) {
                this.createdDate = (Calendar)(createdDate.clone());
            } else {
                this.createdDate = Calendar.getInstance();
            }
            this.emailDate = null;
            this.creditDate = null;
            this.reference = reference;
            this.creditQuantity = 0.0;
            this.reason = Reason.OTHERS;
            this.note = "";
            this.description = description;
            this.invoicedQuantity = 0;
        }

        public Calendar getEmailDate() {
            return emailDate;
        }

        public void setEmailDate(Calendar emailDate) {
            this.emailDate = emailDate;
        }

        public Calendar getCreditDate() {
            return creditDate;
        }

        public void setCreditDate(Calendar creditDate) {
            this.creditDate = creditDate;
        }

        public Reason getReason() {
            return reason;
        }

        /**
         * Returns the live list, so callers that add or remove paths change this request directly.
         */
        public ArrayList<String> getPhotos() {
            return photos;
        }

        public void setPhotos(ArrayList<String> photos) {
            // Clears first and then copies, so passing the list returned by getPhotos would leave
            // it empty.
            this.photos.clear();
            this.photos.addAll(photos);
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setReason(Reason reason) {
            this.reason = reason;
        }

        public String getInvoiceNumber() {
            return invoiceNumber;
        }

        public void setInvoiceNumber(String invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
        }

        public String getProductCode() {
            return productCode;
        }

        public void setProductCode(String productCode) {
            this.productCode = productCode;
        }

        public String getUom() {
            return uom;
        }

        public void setUom(String uom) {
            this.uom = uom;
        }

        public String getCreditNumber() {
            return creditNumber;
        }

        public void setCreditNumber(String creditNumber) {
            this.creditNumber = creditNumber;
        }

        public double getCreditQuantity() {
            return creditQuantity;
        }

        public void setCreditQuantity(double creditQuantity) {
            this.creditQuantity = creditQuantity;
        }

        public Calendar getCreatedDate() {
            return createdDate;
        }

        public void setCreatedDate(Calendar createdDate) {
            this.createdDate = createdDate;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public String getReference() {
            return reference;
        }

        public double getRequestQuantity() {
            return requestQuantity;
        }

        public void setRequestQuantity(double requestQuantity) {
            this.requestQuantity = requestQuantity;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

        /**
         * Builds plain-text lines for a credit email. The quantity uses "0.##", so 2.5 gives "2.5"
         * and 3.0 gives "3". With reason OTHERS the note alone fills the Reason line; otherwise
         * the label is followed by the note in brackets when it is not blank, e.g. "Reason Short
         * Quantity (two missing)".
         */
        public String getEmailBodyString() {
            String qtyToCredit = new DecimalFormat("0.##").format(requestQuantity);
            String body = "Product code " + this.productCode + "\n" +
                    "Product " + this.description + "\n" +
                    "Quantity to be credited " + qtyToCredit + " " + this.uom + "\n" +
                    "Reason ";
            if (this.reason == Reason.OTHERS) {
                body += this.note + "\n";
            } else {
                body += this.reason.toString();
                if (this.note != null && this.note.trim().length() > 0) {
                    body += " (" + this.note + ")";
                }
                body += "\n";
            }
            // Only the file name of each photo is listed, with its directory path dropped, one per
            // line after a notice.
            if (photos.size() > 0) {
                body += "Please see the attached photo(s)\n";
                for (String photo : photos) {
                    File f = new File(photo);
                    body += f.getName() + "\n";
                }
            }
            return body;
        }
    }

    /**
     * One product line of an invoice or credit; lines are ordered by description and may hold one
     * credit request.
     */
    public static class Line implements Serializable, Comparable {
        private static final String PRODUCT_CODE = "ProductCode";
        private static final String DESCRIPTION = "Description";
        private static final String BRAND = "Brand";
        private static final String PACK_SIZE = "PackSize";
        private static final String INV_UOM = "InvUOM";
        private static final String UNIT_PRICE = "UnitPrice";
        private static final String EXTENDED_PRICE = "ExtendedPrice";
        private static final String QTY_INV = "QtyInv";


        private static final String LINE_TAX = "LineTax";
        private static final String EXTENDED_PRICE_INCL = "ExtendedPriceIncGST";

        private String productCode;
        private String description;
        private String brand;
        private String packSize;
        private String uom;
        private double unitPrice;
        private double quantity;
        private double extendedPrice;

        private double lineTax;
        private double extendedPriceTaxIncl;

        private CreditRequest creditRequest;

        /**
         * Used only by parseInvoiceLines, which sets every field straight from JSON.
         */
        private Line() {
        }

        public CreditRequest getCreditRequest() {
            return creditRequest;
        }

        /**
         * Null removes the request. On the first assignment the given object is kept by reference.
         * After that, fields are copied into the request already held, so other holders of that
         * object see the new values and the argument is not kept.
         */
        public void setCreditRequest(CreditRequest creditRequest) {
            if (creditRequest == null) {
                this.creditRequest = null;
            } else if (this.creditRequest == null) {
                this.creditRequest = creditRequest;
            } else {
                this.creditRequest.invoiceNumber = creditRequest.invoiceNumber;
                this.creditRequest.productCode = creditRequest.productCode;
                this.creditRequest.description = creditRequest.description;
                this.creditRequest.uom = creditRequest.uom;
                this.creditRequest.invoicedQuantity = creditRequest.invoicedQuantity;
                this.creditRequest.requestQuantity = creditRequest.requestQuantity;
                this.creditRequest.creditQuantity = creditRequest.creditQuantity;
                this.creditRequest.reference = creditRequest.reference;
                this.creditRequest.status = creditRequest.status;
                this.creditRequest.note = creditRequest.note;
                this.creditRequest.reason = creditRequest.reason;
                this.creditRequest.creditNumber = creditRequest.creditNumber;
                // Photos are copied one by one so the held list does not share the argument's
                // list.
                this.creditRequest.photos.clear();
                for (String photo : creditRequest.photos) {
                    this.creditRequest.photos.add(photo);
                }
                // Each date follows the same rule: clone when the held date is null, clear when
                // the source is null, otherwise copy the time into the held Calendar so the source
                // Calendar is never shared.
                if (this.creditRequest.createdDate == null) {
                    if (creditRequest.createdDate != null) {
                        this.creditRequest.createdDate = (Calendar)creditRequest.createdDate.clone();
                    }
                } else {
                    if (creditRequest.createdDate == null) {
                        this.creditRequest.createdDate = null;
                    } else {
                        this.creditRequest.createdDate.setTime(creditRequest.createdDate.getTime());
                    }
                }

                if (this.creditRequest.emailDate == null) {
                    if (creditRequest.emailDate != null) {
                        this.creditRequest.emailDate = (Calendar)creditRequest.emailDate.clone();
                    }
                } else {
                    if (creditRequest.emailDate == null) {
                        this.creditRequest.emailDate = null;
                    } else {
                        this.creditRequest.emailDate.setTime(creditRequest.emailDate.getTime());
                    }
                }

                if (this.creditRequest.creditDate == null) {
                    if (creditRequest.creditDate != null) {
                        this.creditRequest.creditDate = (Calendar) creditRequest.creditDate.clone();
                    }
                } else {
                    if (creditRequest.creditDate == null) {
                        this.creditRequest.creditDate = null;
                    } else {
                        this.creditRequest.creditDate.setTime(creditRequest.creditDate.getTime());
                    }
                }
            }
        }

        public Line(String productCode, String description, String brand, String packSize, String uom,
                    double unitPrice, double quantity, double extendedPrice, double lineTax, double extendedPriceTaxIncl) {
            this.productCode = productCode;
            this.description = description;
            this.brand = brand;
            this.packSize = packSize;
            this.uom = uom;
            this.unitPrice = unitPrice;
            this.quantity = quantity;
            this.extendedPrice = extendedPrice;
            this.lineTax = lineTax;
            this.extendedPriceTaxIncl = extendedPriceTaxIncl;
            creditRequest = null;
        }

        /**
         * Every line needs all ten keys; one missing or non-numeric value makes the whole array
         * fail, and the partial list is dropped. The brand is trimmed, other strings kept as
         * given. An empty array gives an empty list.
         */
        protected static ArrayList<Line> parseInvoiceLines(JSONArray jsonArray) throws InvalidJSONException {
            try {
                ArrayList<Line> lines = new ArrayList<Line>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Line line = new Line();
                    line.productCode = jsonObject.getString(PRODUCT_CODE);
                    line.description = jsonObject.getString(DESCRIPTION);
                    line.brand = jsonObject.getString(BRAND).trim();
                    line.uom = jsonObject.getString(INV_UOM);
                    line.packSize = jsonObject.getString(PACK_SIZE);
                    line.quantity = jsonObject.getDouble(QTY_INV);
                    line.unitPrice = jsonObject.getDouble(UNIT_PRICE);
                    line.extendedPrice = jsonObject.getDouble(EXTENDED_PRICE);
                    line.lineTax = jsonObject.getDouble(LINE_TAX);
                    line.extendedPriceTaxIncl = jsonObject.getDouble(EXTENDED_PRICE_INCL);
                    lines.add(line);
                }
                return lines;
            } catch (Exception exp) {
                // The exception carries the full array text so callers can report what failed to
                // parse.
                throw new InvalidJSONException("Failed to parse invoice lines", jsonArray.toString());
            }
        }

        public String getProductCode() {
            return productCode;
        }

        public String getDescription() {
            return description;
        }

        public String getBrand() {
            return brand;
        }

        public String getPackSize() {
            return packSize;
        }

        public String getUOM() {
            return uom;
        }

        public double getUnitPrice() {
            return unitPrice;
        }

        public double getQuantity() {
            return quantity;
        }

        public double getExtendedPrice() {
            return extendedPrice;
        }

        public double getLineTax() {
            return lineTax;
        }

        public double getExtendedPriceTaxIncl() {
            return extendedPriceTaxIncl;
        }

        @Override
        public String toString() {
            // Debug text: the quantity is printed as a raw double, e.g. "2.0", directly before the
            // unit, while prices use two decimals.
            String str = description + " " + packSize + " (" + productCode + ") [" + brand + "] " + quantity + uom +
                    "@$" + DF_2.format(unitPrice) + " $" + DF_2.format(extendedPrice);
            return str;
        }

        /**
         * Orders lines alphabetically by description; anything that is null or not a Line counts
         * as greater than this one.
         */
        @Override
        public int compareTo(Object obj) {
            if (obj != null && obj instanceof Line) {
                return this.description.compareTo(((Line) obj).description);
            } else {
                return -1;
            }
        }
    }

    /**
     * ALL is a search filter meaning both kinds; a parsed record is only ever INVOICE or CREDIT.
     */
    public enum Type {
        ALL(0),
        INVOICE(1),
        CREDIT(2);

        private int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any type that is not INVOICE or ALL is named "Credit".
         */
        public String getTypeName() {
            if (code == INVOICE.code) {
                return "Invoice";
            } else if (code == ALL.code) {
                return "All";
            } else {
                return "Credit";
            }
        }

        /**
         * Codes other than 1 and 2 fall back to ALL.
         */
        public static Type setType(int typeCode) {
            if (typeCode == CREDIT.code) {
                return CREDIT;
            } else if (typeCode == INVOICE.code) {
                return INVOICE;
            } else {
                return ALL;
            }
        }

        public static Type setType(String type) {
            // Matching is a case-insensitive prefix test after trimming, so " Credit Note" gives
            // CREDIT and null or unmatched text gives ALL.
            if (type != null && type.trim().toLowerCase().startsWith("invoice")) {
                return INVOICE;
            } else if (type != null && type.trim().toLowerCase().startsWith("credit")) {
                return CREDIT;
            } else {
                return ALL;
            }
        }
    }

    @Override
    public int compare(Invoice invoice1, Invoice invoice2) {
        if (invoice1 == null) {
            if (invoice2 == null) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (invoice2 == null) {
                return -1;
            } else {
                if (invoice1.getType().equals(Type.CREDIT)) {
                    if (invoice2.getType().equals(Type.CREDIT)) {
                        return invoice1.compareTo(invoice2);
                    } else {
                        return -1;
                    }
                } else {
                    if (invoice2.getType().equals(Type.CREDIT)) {
                        return 1;
                    } else {
                        return invoice1.compareTo(invoice2);
                    }
                }
            }
        }
    }

    /**
     * Parser path: only the lists are created here; parseInvoiceList fills the fields one by one.
     */
    private Invoice() {
        lines = new ArrayList<Line>();
        unknownLines = new ArrayList<Line>();
    }

    /**
     * Stores the Calendar arguments as given, without cloning, so later changes to them show in
     * this invoice.
     */
    public Invoice(Type type, int typeCode, int branchId, int warehouseId, int warehouseAccountNumber,
                   String invoiceNumber, String originalInvoiceNumber, String orderNumber,
                   String invoiceReference, String ourReference, String warehouseAccountCode, String customerReference,
                   double totalIncl, double totalExcl, double gst,
                   Calendar invoiceDate, Calendar orderDate, Calendar deliverDate, String instructions) {
        lines = new ArrayList<Line>();
        unknownLines = new ArrayList<Line>();
        this.type = type;
        this.typeCode = typeCode;
        this.branchId = branchId;
        this.warehouseId = warehouseId;
        this.warehouseAccountNumber = warehouseAccountNumber;
        this.invoiceNumber = invoiceNumber;
        this.originalInvoiceNumber = originalInvoiceNumber;
        this.orderNumber = orderNumber;
        this.invoiceReference = invoiceReference;
        this.ourReference = ourReference;
        this.warehouseAccountCode = warehouseAccountCode;
        this.customerReference = customerReference;
        this.totalIncl = totalIncl;
        this.totalExcl = totalExcl;
        this.gst = gst;
        this.invoiceDate  = invoiceDate;
        this.orderDate = orderDate;
        this.deliverDate = deliverDate;
        this.instructions = instructions;
        this.creditRequestStatus = CreditRequest.Status.NO_REQUEST;
    }

    /**
     * Runs the history search and returns the records keyed by record number. Each 401 refreshes
     * the authorization and retries the same URL, so at most MAX_REFRESH_ATTEMPT refreshes and one
     * more request happen before InvalidAuthorizationException. Any other non-200 status throws at
     * once.
     */
    protected static HashMap<String, Invoice> parseInvoiceList(Type type, String warehouseId, String searchText,
                                               Calendar startDate, Calendar endDate,
                                               HttpClient client, Authorization authorization)
            throws InvalidRequestException,
            InvalidResponseContentException,
            InvalidResponseCodeException,
            HttpConnectionException,
            InvalidAuthorizationException,
            ServiceUnavailableException {
        // Query example: type INVOICE, no warehouse, search "fish & chips" and no dates gives
        // "invoiceOrCredit=1&accountSelected=0&searchText=fish+%26+chips&startDate=undefined&endDate=undefined".
        String urlParams = "invoiceOrCredit=" + type.getCode() + "&";
        String url = null;
        try {
            if (warehouseId == null) {
                urlParams += "accountSelected=" + ALL_WAREHOUSES + "&";
            } else {
                urlParams += "accountSelected=" + warehouseId + "&";
            }
            if (searchText == null) {
                urlParams += "searchText=&";
            } else {
                // URL-encoding keeps characters like '&' or spaces in the search text from
                // breaking the query string.
                urlParams += "searchText=" + URLEncoder.encode(searchText, "UTF-8") + "&";
            }
            String startDateString = UNDEFINED_DATE;
            String endDateString = UNDEFINED_DATE;
            if (startDate != null) {
                startDateString = SHORT_DATE_FORMAT.format(startDate.getTime());
            }
            if (endDate != null) {
                endDateString = SHORT_DATE_FORMAT.format(endDate.getTime());
            }
            urlParams += "startDate=" + startDateString + "&endDate=" + endDateString;

            url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/account/" +
                    "GetPreviousInvoiceCreditSearch?" + urlParams;
            int nAttempts = 0;
            while (true) {
                // A fresh request is built each pass so it carries the authorization as it is
                // after any refresh.
                HttpHelper helper = new HttpHelper();
                HttpGet httpGet = helper.buildHttpGet(url, false, authorization);
                HttpResponse httpResponse = client.execute(httpGet);
                int responseCode = httpResponse.getStatusLine().getStatusCode();
                // The body is read before the connection is released, since the entity cannot be
                // read afterwards.
                String response = helper.getTextResponseContent(httpResponse);
                httpGet.releaseConnection();
                if (responseCode == HttpStatus.SC_OK) {
                    return parseInvoiceList(response);
                } else if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
                    if (nAttempts >= Authorization.MAX_REFRESH_ATTEMPT) {
                        throw new InvalidAuthorizationException(url, "GET", responseCode);
                    } else {
                        nAttempts += 1;
                        authorization.refresh(client);
                    }
                } else {
                    throw new InvalidResponseCodeException(url, "GET", responseCode);
                }
            }
        } catch (UnsupportedEncodingException exp) {
            Log.e("MyOrder", "Exception parse invoices: " + exp.getMessage(), exp);
            throw new InvalidRequestException(urlParams, "GET", ContentType.TEXT_PLAIN, "");
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (IOException exp) {
            throw new HttpConnectionException(url, "GET", exp);
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidResponseContentException exp) {
            throw exp;
        } catch (InvalidRequestException exp) {
            throw exp;
        } catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, "GET", exp.getDescription(), exp.getJsonString());
        }
    }

    /**
     * Any error, such as a missing key or a date not in the long format, discards every record
     * parsed so far. Records with the same record number overwrite earlier ones, so the map may
     * hold fewer entries than the array.
     */
    protected static HashMap<String, Invoice> parseInvoiceList(String jsonStr) throws InvalidJSONException {
        try {
            HashMap<String, Invoice> invoices = new HashMap<>();
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.getJSONArray(PREVIOUS_PURCHASE_HISTORY);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject invoiceObject = jsonArray.getJSONObject(i);
                Invoice invoice = new Invoice();
                invoice.customerReference = invoiceObject.getString(YOUR_ORDER_REFERENCE_NUMBER);
                invoice.gst = invoiceObject.getDouble(GST);
                invoice.totalExcl = invoiceObject.getDouble(TOTAL_EX_GST);
                invoice.totalIncl = invoiceObject.getDouble(TOTAL_INC_GST);
                Calendar invoiceDate = Calendar.getInstance();
                invoiceDate.setTime(LONG_DATE_FORMAT.parse(invoiceObject.getString(RECORD_DATE)));
                invoice.invoiceDate = invoiceDate;
                invoice.orderNumber = invoiceObject.getString(ORDER_NUMBER);
                invoice.invoiceReference = invoiceObject.getString(WEB_OTHER_REFERENCE_NUMBER);
                invoice.warehouseAccountCode = invoiceObject.getString(ACCOUNT_CODE);
                invoice.warehouseAccountNumber = invoiceObject.getInt(ACCOUNT);
                invoice.warehouseId = invoiceObject.getInt(RECORD_WAREHOUSE);
                invoice.branchId = invoiceObject.getInt(BRANCH);
                invoice.typeCode = invoiceObject.getInt(RECORD_TYPE_CODE);
                // Only code 1 is an invoice; every other code is treated as a credit, and its
                // original invoice comes from the InvoiceNumber key.
                if (invoice.typeCode == Type.INVOICE.getCode()) {
                    invoice.type = Type.INVOICE;
                    invoice.invoiceNumber = invoiceObject.getString(RECORD_NUMBER);
                    invoice.originalInvoiceNumber = invoice.invoiceNumber;
                } else {
                    invoice.type = Type.CREDIT;
                    invoice.invoiceNumber = invoiceObject.getString(RECORD_NUMBER);
                    invoice.originalInvoiceNumber = invoiceObject.getString(INVOICE_NUMBER);
                }
                invoices.put(invoice.invoiceNumber, invoice);
            }
            return invoices;
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when parse invoices list: " + exp.getMessage(), exp);
            throw new InvalidJSONException("Exception when parse invoices list", jsonStr);
        }
    }

    /**
     * Fetches the header and lines for this record and fills them into this object. Type code,
     * invoice number, branch, warehouse and account number are sent as they are, so they must
     * already be set. The 401 refresh and retry rules match the list search.
     */
    protected void parseDetails(HttpClient client, Authorization authorization) throws InvalidRequestException,
            InvalidResponseContentException,
            InvalidResponseCodeException,
            HttpConnectionException,
            InvalidAuthorizationException,
            ServiceUnavailableException {
        String urlParams = "invoiceOrCredit=" + getTypeCode() + "&";
        urlParams += "invoiceNoOrCreditNo=" + getInvoiceNumber() + "&";
        urlParams += "branch=" + getBranchId() + "&";
        urlParams += "warehouse=" + getWarehouseId() + "&";
        urlParams += "account=" + getWarehouseAccountNumber();
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/account/GetPreviousInvoiceCreditStatmentDetail?" + urlParams;
        try {
            int nAttempts = 0;
            while (true) {
                HttpHelper helper = new HttpHelper();
                HttpGet httpGet = helper.buildHttpGet(url, false, authorization);
                HttpResponse httpResponse = client.execute(httpGet);
                int responseCode = httpResponse.getStatusLine().getStatusCode();
                String response = helper.getTextResponseContent(httpResponse);
                httpGet.releaseConnection();
                if (responseCode == HttpStatus.SC_OK) {
                    parseDetails(response);
                    return;
                } else if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
                    if (nAttempts >= Authorization.MAX_REFRESH_ATTEMPT) {
                        throw new InvalidAuthorizationException(url, "GET", responseCode);
                    } else {
                        nAttempts += 1;
                        authorization.refresh(client);
                    }
                } else {
                    throw new InvalidResponseCodeException(url, "GET", responseCode);
                }
            }
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (IOException exp) {
            throw new HttpConnectionException(url, "GET", exp);
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidResponseContentException exp) {
            throw exp;
        } catch (InvalidRequestException exp) {
            throw exp;
        } catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, "GET", exp.getDescription(), exp.getJsonString());
        }
    }

    /**
     * Reads only the first header object. If line parsing fails after the lines were cleared, the
     * invoice is left with no lines, while the header fields already set stay changed.
     */
    private void parseDetails(String jsonStr) throws InvalidJSONException {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray;
            if (typeCode == Type.INVOICE.getCode()) {
                jsonArray = jsonObject.getJSONArray(INVOICE_HEADER);
            } else {
                jsonArray = jsonObject.getJSONArray(CREDIT_HEADER);
            }
            JSONObject jsonObj = jsonArray.getJSONObject(0);
            ourReference = jsonObj.getString(OUR_REFERENCE);

            instructions = jsonObj.getString(SPECIAL_INSTRUCTIONS);
            Log.e("MyOrder", "Invoice Instruction " + getSpecialInstructions());
            // A missing or unparseable delivery date falls back to the invoice date object itself,
            // so both fields then share one Calendar.
            try {
                deliverDate = Calendar.getInstance();
                deliverDate.setTime(LONG_DATE_FORMAT.parse(jsonObj.getString(DATE_DELIVERED)));
            } catch (Exception exp) {
                deliverDate = invoiceDate;
            }
            // Same fallback for the order date; these inner catches keep a bad date from failing
            // the whole detail parse.
            try {
                orderDate = Calendar.getInstance();
                orderDate.setTime(LONG_DATE_FORMAT.parse(jsonObj.getString(ORDER_DATE)));
            } catch (Exception exp) {
                orderDate = invoiceDate;
            }

            if (typeCode == Type.INVOICE.getCode()) {
                jsonArray = jsonObject.getJSONArray(INVOICE_LINE);
            } else {
                jsonArray = jsonObject.getJSONArray(CREDIT_LINE);
            }
            lines.clear();
            ArrayList<Line> newLines = Line.parseInvoiceLines(jsonArray);
            for (Line line : newLines) {
                lines.add(line);
            }
            // Sorted by description through Line.compareTo, so the server's line order is not
            // kept.
            Collections.sort(lines);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when parse invoices details: " + exp.getMessage(), exp);
            throw new InvalidJSONException("Exception when parse invoices details", jsonStr);
        }
    }

    public String getSpecialInstructions(){
        return instructions;
    }

    public int getTypeCode(){
        return typeCode;
    }

    public Type getType() {
        return type;
    }

    public int getWarehouseId(){
        return warehouseId;
    }

    public String getWarehouseAccountCode(){
        return warehouseAccountCode;
    }

    public String getCustomerReference() {
        return customerReference;
    }

    public String getInvoiceReference(){
        return invoiceReference;
    }

    public String getOurReference(){
        return ourReference;
    }

    public double getTotalEx(){
        return totalExcl;
    }

    public double getTotalInc(){
        return totalIncl;
    }

    public double getGst() {
        return gst;
    }

    public String getInvoiceNumber(){
        return invoiceNumber;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public Calendar getInvoiceDate(){
        return invoiceDate;
    }

    public Calendar getDeliverDate(){
        return deliverDate;
    }

    public Calendar getOrderDate(){
        return orderDate;
    }

    public int getWarehouseAccountNumber(){
        return warehouseAccountNumber;
    }

    public String getOrderNumber(){
        return orderNumber;
    }

    public int getBranchId(){
        return branchId;
    }

    public void setOrderDate(Calendar orderDate){
        this.orderDate = orderDate;
    }

    public void setDeliverDate(Calendar deliverDate){
        this.deliverDate = deliverDate;
    }

    public void setInstructions(String instructions){
        this.instructions = instructions;
    }

    public int getInvoiceLineCount() {
        return lines.size();
    }

    public Line getInvoiceLine(int index) {
        return lines.get(index);
    }

    /**
     * Exact, case-sensitive product code match; returns an empty list when no line matches.
     */
    public ArrayList<Line> getInvoiceLinesOfProduct(String productCode){
        ArrayList<Line> lineList = new ArrayList<Line>();
        for (Line line : lines){
            if (line.getProductCode().equals(productCode)){
                lineList.add(line);
            }
        }
        return lineList;
    }

    public ArrayList<Line> getLines() {
        // Sorts the live list in place and returns it, so changes made by the caller alter this
        // invoice.
        Collections.sort(lines);
        return lines;
    }

    public void setLines(ArrayList<Line> lines) {
        // Copies the elements into the owned list, so the caller's list can change later without
        // affecting this invoice.
        this.lines.clear();
        for (Line line : lines) {
            this.lines.add(line);
        }
    }

    @Override
    public String toString() {
        // invoiceDate and type must be set or this throws; order and delivery dates are printed
        // only when present.
        String str = "Type: " + type.toString() + "\n" +
                "Invoice Number: " + invoiceNumber + "\n" +
                "Original Invoice Number: " + originalInvoiceNumber + "\n" +
                "Invoice Date: " + new SimpleDateFormat("dd/MM/yyyy").format(invoiceDate.getTime()) + "\n";
        if (orderDate != null) {
            str += "Order Date: " + new SimpleDateFormat("dd/MM/yyyy").format(orderDate.getTime()) + "\n";
        }
        if (deliverDate != null) {
            str += "Deliver Date: " + new SimpleDateFormat("dd/MM/yyyy").format(deliverDate.getTime()) + "\n";
        }
        str +=  "Warehouse ID: " + warehouseId + "\n" +
                "Total excl.: $" + DF_2.format(totalExcl) + "\n" +
                "GST: $" + DF_2.format(gst) + "\n" +
                "Total incl.: $" + DF_2.format(totalIncl)+ "\n";
        for (Line line : lines) {
            str += line.toString() + "\n";
        }
        return str;
    }

    /**
     * Collects the lines for each product of the form, in the form's product order; a product
     * listed twice adds its lines twice, and lines for products not on the form are left out.
     */
    public ArrayList<Line> linesInOrderForm(OrderForm orderForm){
        ArrayList<Line> lineList = new ArrayList<Line>();
        for (Product product : orderForm.getAllProducts()){
            String productCode = product.getProductCode();
            ArrayList<Line> ls = getInvoiceLinesOfProduct(productCode);
            for (Line line : ls){
                lineList.add(line);
            }
        }
        return lineList;
    }

    public void setUnknownLines(ArrayList<Line> unknownLines) {
        // Copies into the owned list, like setLines.
        this.unknownLines.clear();
        this.unknownLines.addAll(unknownLines);
    }

    public ArrayList<Line> getUnkownLines() {
        return unknownLines;
    }

    /**
     * Ordering: newer invoice date first; then lower type code (INVOICE 1 before CREDIT 2); then
     * newer delivery and order dates when both sides have them; then lower warehouse ID; then
     * invoice number as text. E.g. same day, same type, warehouses 3 and 7 gives 3 - 7 = -4, so
     * warehouse 3 sorts first.
     */
    public int compareTo(Object obj) {
        // Null or non-Invoice arguments rank after this invoice.
        if (obj == null || !(obj instanceof Invoice)) {
            return -1;
        }
        Invoice another = (Invoice)obj;
        if (invoiceDate.after(another.invoiceDate)) {
            return -1;
        } else if (invoiceDate.before(another.invoiceDate)) {
            return 1;
        }
        int value = type.getCode() - another.type.getCode();
        if (value != 0) {
            return value;
        }
        if (deliverDate != null && another.deliverDate != null) {
            if (deliverDate.after(another.deliverDate)) {
                return -1;
            } else if (deliverDate.before(another.deliverDate)) {
                return 1;
            }
        }
        if (orderDate != null && another.orderDate != null) {
            if (orderDate.after(another.orderDate)) {
                return -1;
            } else if (orderDate.before(another.orderDate)) {
                return 1;
            }
        }
        // Subtraction gives the sign directly; warehouse IDs are assumed small enough not to
        // overflow.
        value = warehouseId - another.warehouseId;
        if (value != 0) {
            return value;
        }
        return invoiceNumber.compareTo(another.invoiceNumber);
    }

    public void setCreditRequestStatus(CreditRequest.Status status) {
        creditRequestStatus = status;
    }

    public CreditRequest.Status getCreditRequestStatus() {
        return creditRequestStatus;
    }

    /**
     * Recomputes the summary from the lines: any REQUESTED line wins at once and ends the loop;
     * otherwise the highest code seen wins, so EMAILED (2) beats CREDITED (1). Lines without a
     * request are skipped, and with none at all the result is NO_REQUEST. E.g. lines CREDITED,
     * none, EMAILED give EMAILED.
     */
    public CreditRequest.Status resetCreditRequestStatus() {
        creditRequestStatus = CreditRequest.Status.NO_REQUEST;
        for (Line line : lines) {
            if (line.creditRequest == null) {
                continue;
            } else if (line.creditRequest.status == CreditRequest.Status.REQUESTED) {
                creditRequestStatus = CreditRequest.Status.REQUESTED;
                break;
            } else if (line.creditRequest.status.code > creditRequestStatus.code) {
                creditRequestStatus = line.creditRequest.status;
            }
        }
        return creditRequestStatus;
    }
}
