/*
 * Models a customer order and loads it from a web service in two stages. The list request builds
 * an order-history URL from a status, search text, account and date range, and each returned entry
 * becomes an Order holding only header fields, keyed by order number. A later call to
 * parseOrderDetails on one of those orders requests its detail record and fills in instructions,
 * the branch contact, totals and the order lines. Both requests share the same retry loop, which
 * refreshes the Authorization on a 400 or 401 response, and the same static date formatters, which
 * are used under synchronization.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An order's header fields, optional detail fields and line items; orders are equal when their
 * order numbers match, and they sort newest first.
 */
public class Order implements Serializable,Comparable{


	/**
	 * JSON keys read from the order-history list response; each array entry holds its fields
	 * inside an Items object.
	 */
	private static final String PREVIOUS_PURCHASE_HISTORY = "Previouspurchasehistory";
	private static final String ITEMS = "Items";
	private static final String ORDER_NO = "OrderNo";
	private static final String OUR_REF = "OurRef";
	private static final String CUS_REF = "CusRef";
	private static final String DEL_DUE_DATE = "DelDueDate";
	private static final String ORD_DATE = "OrdDate";
	private static final String ORDER_STATUS = "OrderStatus";
	private static final String WEB_ORDER = "WebOrder";
	private static final String WAREHOUSE = "Warehouse";
	private static final String ACCOUNT_CODE = "AccountCode";
	private static final String ACCOUNT = "Account";
	/**
	 * Sent as accountSelected when the caller gives no account or only whitespace.
	 */
	public static final String ALL_WAREHOUSE_ACCOUNT = "0";

	/**
	 * JSON keys read from the order-detail response and its BranchContact object.
	 */
	private static final String SPECIAL_INSTRUCTIONS = "SpecialInstructions";
	private static final String ORDER_ID = "OrderId";
	private static final String BRANCH_CONTACT = "BranchContact";
	private static final String ADDRESS = "Address";
	private static final String CITY = "City";
	private static final String POST_CODE = "PostCode";
	private static final String PHONE = "Phone";
	private static final String FAX = "Fax";

	/**
	 * JSON keys for the OrderLineItems array and the OrderSummary totals object.
	 */
	private static final String ORDER_LINE_ITEMS = "OrderLineItems";
	private static final String GST = "GST";
	private static final String UNIT_PRICE = "UnitPrice";
	private static final String ITEM_CODE = "ItemCode";
	private static final String PRODUCT_CODE = "ProductCode";
	private static final String QUANTITY = "Quantity";
	private static final String TOTAL_EXCL_GST = "TotalExclGST";
	private static final String TOTAL_INCL_GST = "TotalInclGST";
	private static final String LINE_ITEM_NOTE = "LineItemNote";
	private static final String PACK_SIZE = "PackSize";
	private static final String UOM = "UOM";
	private static final String ORDER_SUMMARY = "OrderSummary";
	private static final String ORDER_LINE_ITEMS_COUNT = "OrderLineItemsCount";
	private static final String NO_OF_PRODUCTS = "NoOfProducts";
	private static final String TOTAL_GST = "TotalGST";
	private static final String DESCRIPTION = "Description";

	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Formats the startDate and endDate query parameters, e.g. 5 March 2024 gives 2024-03-05;
	 * shared by all threads, so parseOrderList formats under a lock on it.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");


	/**
	 * Order states, each with a numeric code; declaration order does not follow code order, and
	 * the codes have gaps (9 to 98) plus the extra values -1 and 1000.
	 */
	public static enum Status {

		ANY(-1),
		WAIT_PICK(0),
		PICK_LIST(1), 
		PART_PICK(8), 
		DESPATCH(5), 
		DESPATCHED(2), 
		INVOICED(3), 
		ONHOLD(4),
		BACK_ORDER(7),
		CANCELLED(99),
		SENT(6),
		PICK_LIST_WMS(9),
		UNRECOGNISED_STATUS(98),
		NOT_SENT(1000);

		private int statusCode;

		Status(int statusCode) {
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}

		/**
		 * Maps a numeric code to its constant; any unlisted code, such as 42 or 1000, gives
		 * NOT_SENT.
		 */
		public static Status setStatus(int statusCode) {
			Status status;
			switch (statusCode) {
			case -1:  status = Order.Status.ANY;break;				
			case 0:  status = Order.Status.WAIT_PICK;break;
			case 1:  status = Order.Status.PICK_LIST;break;
			case 2:  status = Order.Status.DESPATCHED;break;
			case 3:  status = Order.Status.INVOICED;break;
			case 4:  status = Order.Status.ONHOLD;break;
			case 5:  status = Order.Status.DESPATCH;break;

			case 6:  status = Order.Status.SENT;break;	               
			case 7:  status = Order.Status.BACK_ORDER;break;
			case 8:  status = Order.Status.PART_PICK;break;
			case 9:  status = Order.Status.PICK_LIST_WMS;break;
			case 98: status = Order.Status.UNRECOGNISED_STATUS;break;				
			case 99: status = Order.Status.CANCELLED;break;

			default: status = Order.Status.NOT_SENT;break;
			}
			return status;
		}

		/**
		 * Label for the state, chosen by code; NOT_SENT and any other unlisted code give "Not
		 * Sent", so each label returned here is matched again by setStatus(String).
		 */
		public String getDisplayName() {
			String displayName;
			switch(statusCode) {
			case -1: displayName = "Any";break;
			case 0: displayName = "WaitPick";break;
			case 1: displayName = "Picklist";break;
			case 2: displayName = "Despatched";break;
			case 3: displayName = "Invoiced";break;
			case 4: displayName = "Onhold";break;
			case 5: displayName = "Despatch";break;

			case 6: displayName = "Sent";break;
			case 7: displayName = "Backorder";break;
			case 8: displayName = "PartPick";break;
			case 9: displayName = "PickList(WMS,0)";break;
			case 98: displayName = "Unrecognised";break;
			case 99: displayName = "Cancelled";break;

			default: displayName = "Not Sent";break;
			}
			return displayName;
		}

		/**
		 * Parses a label without regard to case; null and unknown text give ANY. Branch order
		 * matters: "despatched" is tested before "despatch", since the shorter prefix would also
		 * match "Despatched". Picklist needs an exact match, so "PickList(WMS,0)" skips it and
		 * reaches the "picklist(wms" branch.
		 */
		public static Status setStatus(String displayName) {
			Status status;
			if(displayName == null)
				status = Order.Status.ANY;
			else if(displayName.toLowerCase().startsWith("any"))
				status = Order.Status.ANY;
			else if(displayName.toLowerCase().equals("picklist"))
				status = Order.Status.PICK_LIST;
			else if(displayName.toLowerCase().startsWith("waitpick"))
				status = Order.Status.WAIT_PICK;
			else if(displayName.toLowerCase().startsWith("partpick"))
				status = Order.Status.PART_PICK;
			else if(displayName.toLowerCase().startsWith("despatched"))
				status = Order.Status.DESPATCHED;
			else if(displayName.toLowerCase().startsWith("despatch"))
				status = Order.Status.DESPATCH;
			else if(displayName.toLowerCase().startsWith("invoiced"))
				status = Order.Status.INVOICED;
			else if(displayName.toLowerCase().startsWith("onhold"))
				status = Order.Status.ONHOLD;
			else if(displayName.toLowerCase().startsWith("backorder"))
				status = Order.Status.BACK_ORDER;
			else if(displayName.toLowerCase().startsWith("cancelled"))
				status = Order.Status.CANCELLED;
			else if(displayName.toLowerCase().startsWith("sent"))
				status = Order.Status.SENT;	               				
			else if(displayName.toLowerCase().startsWith("picklist(wms"))
				status = Order.Status.PICK_LIST_WMS;
			else if(displayName.toLowerCase().startsWith("not sent"))
				status = Order.Status.NOT_SENT;
			else if(displayName.toLowerCase().startsWith("unrecognised"))
				status = Order.Status.UNRECOGNISED_STATUS;
			else
				status = Order.Status.ANY;
			return status;
		}
	}

	/**
	 * Order number, customer reference and the supplier-side reference, all taken from the list
	 * response or the constructor.
	 */
	private String orderNumber, customerReference, bidfoodReference;
	private Calendar orderDate,deliveryDate;
	private Status orderStatus;
	private String warehouseAccCode;
	private boolean webOrder=false;
	private int warehouseId;
	private int warehouseAccNumber;
	private String instructions;
	private ArrayList<Line> lines = new ArrayList<>();
	/**
	 * Stay -1 until parseDetails or setTotal sets them.
	 */
	private int itemsCount=-1,productsCount=-1;
	/**
	 * The two grand totals start at -1 and the GST amount at 0 until detail data arrives.
	 */
	private double totalExclGst=-1,totalGst=0,totalInclGst=-1;

	/**
	 * Filled by parseWarehouseContact from the detail response's BranchContact object.
	 */
	private WarehouseAccount.Contact warehouseContact = new WarehouseAccount.Contact();

	/**
	 * Always two decimal places with a leading digit, e.g. 0.5 prints as 0.50.
	 */
	private final static DecimalFormat DF_2 = new DecimalFormat("0.00");



	/**
	 * Newest first: an earlier order date sorts after a later one. Ties fall to delivery date
	 * (also newest first), then account code and then order number, both in reverse string order.
	 * Null or a non-Order sorts after this order.
	 */
	@Override
	public int compareTo(Object obj) {
		if(obj==null) return -1;
		if(obj instanceof Order==false) return -1;
		Order another = (Order) obj;

		int result=0;
		// Calendar before/after compare instants, so equal times fall through to the delivery-date
		// test. For example, an order dated 2 May sorts ahead of one dated 1 May.
		if(this.orderDate.before(another.orderDate))
			result = 1;
		else if(this.orderDate.after(another.orderDate))
			result = -1;
		else {
			if(this.deliveryDate.before(another.deliveryDate))
				result = 1;
			else if(this.deliveryDate.after(another.deliveryDate))
				result = -1;
			else {
				// String compareTo negated, so equal dates with account codes "B" and "A" put "B"
				// first.
				int warehouseCom = this.warehouseAccCode.compareTo(another.warehouseAccCode);
				if(warehouseCom!=0)
					result = 0-warehouseCom;
				else
					result = 0-this.orderNumber.compareTo(another.orderNumber);
			}
		}
		return result;	
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}
	public WarehouseAccount.Contact getWarehouseContact() {
		return warehouseContact;
	}


	/**
	 * Used only by the list parser, so the counts, totals and line list keep their field
	 * initializers.
	 */
	private Order() {

	}

	/**
	 * Sets the header fields and resets counts to -1, totals to -1 and GST to 0, with no lines.
	 */
	public Order(String orderNo, String customerRef, String bidfoodRef,
			Calendar orderDate, Calendar deliverDate, Order.Status orderStatus,
			String warehouseAccCode, int warehouseId, int warehouseAccNumber, boolean webOrder) {
		this.orderNumber = orderNo;
		this.customerReference = customerRef;
		this.bidfoodReference = bidfoodRef;

		this.orderDate = orderDate;
		this.deliveryDate = deliverDate;
		this.orderStatus = orderStatus;
		this.warehouseAccCode = warehouseAccCode;
		this.warehouseId = warehouseId;
		this.warehouseAccNumber = warehouseAccNumber;
		this.webOrder = webOrder;

		itemsCount=-1;productsCount=-1;
		totalExclGst=-1;totalInclGst=-1;totalGst=0;
		lines = new ArrayList<>();
	}



	/**
	 * Fetches the order history and returns orders keyed by order number. On 400 or 401 it
	 * refreshes auth and repeats the request, up to Authorization.MAX_REFRESH_ATTEMPT refreshes,
	 * so it sends at most that many plus one requests. Any other non-200 code throws at once.
	 * IOException is wrapped as HttpConnectionException and JSON failures as
	 * InvalidResponseContentException.
	 */
	protected static HashMap<String,Order> parseOrderList(Order.Status status, String searchText,String warehouseAcNum,Calendar dateStart, Calendar dateEnd,HttpClient httpClient,Authorization auth)throws InvalidAuthorizationException, InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
		String httpResponseContent = "";
		String url="";
		try{
			url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/account/GetPreviousPurchaseHistory?orderStatus="+status.getStatusCode()+"&";
			// A null or blank account falls back to ALL_WAREHOUSE_ACCOUNT; otherwise the value is
			// added as given, without encoding.
			if(warehouseAcNum==null||warehouseAcNum.trim().length()==0)
				url+="accountSelected="+ALL_WAREHOUSE_ACCOUNT+"&";
			else
				url+="accountSelected="+warehouseAcNum+"&";
			// Search text is trimmed, then UTF-8 URL-encoded; null sends an empty parameter. For
			// example, status ANY, search "fish ", no account and no dates give
			// ...?orderStatus=-1&accountSelected=0&searchText=fish&startDate=undefined&endDate=undefined.
			if(searchText==null)
				url += "searchText=&";
			else
				url += "searchText="+URLEncoder.encode(searchText.trim(),"UTF-8")+"&";

			String endDate="undefined",startDate="undefined";
			// SimpleDateFormat keeps internal state and is not thread-safe, so the shared instance
			// is used only while holding its lock.
			synchronized (DATE_FORMAT) {
				if(dateEnd!=null)
					endDate=DATE_FORMAT.format(dateEnd.getTime());
				if(dateStart!=null)
					startDate=DATE_FORMAT.format(dateStart.getTime());
			}
			url+="startDate="+startDate+"&";
			url+="endDate="+endDate;
			
			int attemptToRefresh = 0;
			while (true) {
				// A new request is built on each pass, so a retry after auth.refresh goes out with
				// the refreshed authorization.
				HttpHelper http  = new HttpHelper();
				HttpGet get = http.buildHttpGet(url, false,auth);
				HttpResponse httpresponse = httpClient.execute(get);
				int httpResponseCode   = httpresponse.getStatusLine().getStatusCode();
				// The body is read before the connection is released, so it is still readable
				// here, and it is kept for parsing.
				httpResponseContent = http.getTextResponseContent(httpresponse);

				get.releaseConnection();

				if(httpResponseCode==HttpStatus.SC_OK){	
					return parserOrderList(httpResponseContent);
				}
				else if (httpResponseCode==HttpStatus.SC_UNAUTHORIZED||httpResponseCode==HttpStatus.SC_BAD_REQUEST) {	
					// The counter is local to this call, so each call gets its own full set of
					// refresh attempts.
					if(attemptToRefresh<Authorization.MAX_REFRESH_ATTEMPT){
						attemptToRefresh++;
						auth.refresh(httpClient);
					}else{
						
						
						// authentication fail
						throw new InvalidAuthorizationException(url,"GET",httpResponseCode);
					}
				}else{
					
					// response code other than ok and not authenticated
					throw new InvalidResponseCodeException(url,"GET",httpResponseCode);
				}
			}	
		}catch(InvalidAuthorizationException exp){throw exp;}
		catch (IOException e) {
			// IO exception while connecting and receiving server response
			throw new HttpConnectionException(url,"GET",e);
		}catch(InvalidResponseCodeException exp){throw exp;}catch(InvalidResponseContentException exp){throw exp;}
		catch(InvalidRequestException exp){throw exp;}
		catch(InvalidJSONException exp){
			throw new InvalidResponseContentException(url,"GET",exp.getDescription(),exp.getJsonString());
		}
	}
	
	/**
	 * Always asks the server for status ANY. With all false, it drops BACK_ORDER orders from the
	 * result.
	 */
	protected static HashMap<String,Order> parseOrderList(boolean all, String searchText,String warehouseAcNum,Calendar dateStart, Calendar dateEnd,HttpClient httpClient,Authorization auth) throws InvalidJSONException, InvalidAuthorizationException, InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
		HashMap<String,Order> result = parseOrderList(Status.ANY, searchText, warehouseAcNum, dateStart, dateEnd, httpClient, auth);
		
		if(all)
			return result;
		else{
			HashMap<String,Order> filtered = new HashMap<String,Order>();
			for(Order order:result.values()){
				if(!order.getOrderStatus().equals(Status.BACK_ORDER))
					filtered.put(order.getOrderNumber(), order);
			}
			
			return filtered;
		}
		
	}

	/**
	 * Loads detail data into this order, using its number, web-order flag and warehouse id in the
	 * query. It uses the same refresh-and-retry loop and exception mapping as the list request.
	 */
	protected void parseOrderDetails(HttpClient httpClient,Authorization auth) throws InvalidAuthorizationException, InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, ServiceUnavailableException {
		String httpResponseContent = "";
		String url = "";
		try{

			url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/account/GetOrderDetail?orderId="+getOrderNumber()+"&weborder="+isWebOrder()+"&warehouseid="+getWarehouseId();
			int attemptToRefresh = 0;
			while (true) {
				HttpHelper http = new HttpHelper();
				HttpGet get = http.buildHttpGet(url, false,auth);
				HttpResponse httpresponse = httpClient.execute(get);
				int httpResponseCode   = httpresponse.getStatusLine().getStatusCode();
				httpResponseContent = http.getTextResponseContent(httpresponse);

				get.releaseConnection();

				if(httpResponseCode==HttpStatus.SC_OK){						
					// Fills this instance in place; the caller keeps using the same Order object.
					parseDetails(httpResponseContent);
					return;
				}
				else if (httpResponseCode==HttpStatus.SC_UNAUTHORIZED||httpResponseCode==HttpStatus.SC_BAD_REQUEST) {	
					if(attemptToRefresh<Authorization.MAX_REFRESH_ATTEMPT){
						attemptToRefresh++;
						auth.refresh(httpClient);
					}else{
						// authentication fail
						throw new InvalidAuthorizationException(url,"GET",httpResponseCode);
					}
				}else{
					// response code other than ok and not authenticated				
					throw new InvalidResponseCodeException(url,"GET",httpResponseCode);
				}
			}	
		}catch(InvalidAuthorizationException exp){throw exp;}
		catch (IOException e) {
			// IO exception while connecting and receiving server response
			throw new HttpConnectionException(url,"GET",e);
		}catch(InvalidResponseCodeException exp){throw exp;}
		catch(InvalidResponseContentException exp){throw exp;}
		catch(InvalidRequestException exp){throw exp;}
		catch(InvalidJSONException exp){
			throw new InvalidResponseContentException(url,"GET",exp.getDescription(),exp.getJsonString());
		}
	}

	/**
	 * Builds the order map from the PreviousPurchaseHistory array. A repeated order number keeps
	 * only the last entry with that number. Any missing key or unparsable date is logged and
	 * rethrown as InvalidJSONException carrying the raw response.
	 */
	private static HashMap<String,Order> parserOrderList(String responseContentJson) throws InvalidJSONException{
		try{
			HashMap<String,Order> result = new HashMap<String,Order>();

			JSONObject jObj = new JSONObject(responseContentJson);
			JSONArray jArray = jObj.getJSONArray(PREVIOUS_PURCHASE_HISTORY);
			for(int i=0; i < jArray.length();i++){
				jObj = jArray.getJSONObject( i );
				JSONObject items = jObj.getJSONObject(ITEMS);	

				Order order = new Order();
				order.orderNumber = items.getString(ORDER_NO);
				order.bidfoodReference = items.getString(OUR_REF);
				order.customerReference = items.getString(CUS_REF);
				String dateStr =items.getString(DEL_DUE_DATE);
				order.deliveryDate = Calendar.getInstance();
				// Both dates use the pattern yyyy-MM-dd'T'HH:mm:ss in the device's default time
				// zone, under a lock on the shared formatter.
				synchronized (DATETIME_FORMAT) {
					order.deliveryDate.setTime(DATETIME_FORMAT.parse(dateStr));
					dateStr =  items.getString(ORD_DATE);
					order.orderDate = Calendar.getInstance();
					order.orderDate.setTime(DATETIME_FORMAT.parse(dateStr));
				}
				order.warehouseId = items.getInt(WAREHOUSE);
				// The status arrives as text and goes through label matching, not the numeric
				// code; e.g. "Despatched" gives DESPATCHED and an unknown label gives ANY.
				order.orderStatus = Status.setStatus(items.getString(ORDER_STATUS));
				order.webOrder = items.getBoolean(WEB_ORDER);
				order.warehouseAccCode = items.getString(ACCOUNT_CODE);
				// Optional; -100 when the entry has no usable Account value.
				order.warehouseAccNumber = items.optInt(ACCOUNT,-100);
				

				result.put(order.orderNumber,order);
			}
			return result;
		}
		catch (Exception e) {
			Log.e("MyOrder", "Exception when parse order list: "+e.getMessage());
			throw new InvalidJSONException("Exception when parse order list: "+e.getMessage(),responseContentJson);
		}
	}

	/**
	 * Copies detail fields onto this order as it reads them, so an exception partway through
	 * leaves the earlier fields updated. Totals come from OrderSummary and lines from the
	 * top-level OrderLineItems array.
	 */
	private void parseDetails(String responseContentJson) throws InvalidJSONException{
		try{
			JSONObject orderObj = new JSONObject(responseContentJson);

			instructions = orderObj.getString(SPECIAL_INSTRUCTIONS);
			String orderNo = orderObj.getString(ORDER_ID);
			// A value that reads as the text "null", in any case, leaves the order number from the
			// list response in place.
			if(orderNo!=null&&!orderNo.toLowerCase().equals("null"))
				this.orderNumber = orderObj.getString(ORDER_ID);

			JSONObject contactObj = orderObj.getJSONObject(BRANCH_CONTACT);
			parseWarehouseContact(contactObj);

			JSONObject jObj = orderObj.getJSONObject(ORDER_SUMMARY);
			totalExclGst = jObj.getDouble(TOTAL_EXCL_GST);
			totalGst = jObj.getDouble(TOTAL_GST);
			totalInclGst = jObj.getDouble(TOTAL_INCL_GST); 
			itemsCount = jObj.getInt(ORDER_LINE_ITEMS_COUNT);
			productsCount = jObj.getInt(NO_OF_PRODUCTS);

			// The raw text is parsed again because jObj now points at the summary object, and the
			// line array sits at the top level.
			jObj = new JSONObject( responseContentJson);
			JSONArray jArray = jObj.getJSONArray(ORDER_LINE_ITEMS);
			// Clearing first means that calling this again replaces the lines instead of adding to
			// them.
			lines.clear();
			for(int i=0; i < jArray.length();i++){
				jObj = jArray.getJSONObject( i );
				Line line = Line.parseLine(jObj);
				lines.add(line);
			}

			return;			
		}
		catch (Exception e) {
			Log.e("MyOrder","Exception when parse order details: "+e.getMessage(),e);
			throw new InvalidJSONException("Exception when parse order line: "+e.getMessage(),responseContentJson);
		}
	}



	/**
	 * Copies the trimmed address, city, post code and phone into the shared contact object. A
	 * missing key throws, and the exception carries that contact JSON.
	 */
	private void parseWarehouseContact(JSONObject jObj) throws InvalidJSONException {
		try{
			warehouseContact.setAddress(jObj.getString(ADDRESS).trim());
			warehouseContact.setCity(jObj.getString(CITY).trim());
			warehouseContact.setPostCode(jObj.getString(POST_CODE).trim());
			warehouseContact.setPhone(jObj.getString(PHONE).trim());
			return;
		}
		catch (Exception e) {
			Log.e("MyOrder", "Exception when parse warehouse contacts: "+e.getMessage(),e);
			throw new InvalidJSONException("Exception when parse warehouse contacts: "+e.getMessage(),jObj.toString());
		}
	}


	/**
	 * Replaces the number only while it still equals the supplier-side reference. For example,
	 * number "R1" and reference "R1" give the new value, but a different reference leaves the
	 * number as it is.
	 */
	public void updateOrderNumber(String bidfoodOrderNUmber) {
		if(orderNumber.equals(bidfoodReference))
			orderNumber = bidfoodOrderNUmber;
	}

	public int getWarehouseAccNumber() {
		return warehouseAccNumber;
	}

	public String getWarehouseAccCode() {
		return warehouseAccCode;
	}

	public Calendar getOrderDate() {
		return orderDate;
	}

	public Calendar getDeliveryDate() {
		return deliveryDate;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public String getBidfoodReference() {
		return bidfoodReference;
	}
	public Order.Status getOrderStatus() {
		return orderStatus;
	}

	public int getWarehouseId() {
		return this.warehouseId;
	}

	public boolean isWebOrder() {
		return webOrder;
	}

	public int getItemsCount() {
		return itemsCount;
	}

	public int getProductsCount() {
		return productsCount;
	}

	public double getTotalExclGst() {
		return totalExclGst;
	}
	public double getTotalGst() {
		return totalGst;
	}

	public double getTotalInclGst() {
		return totalInclGst;
	}


	/**
	 * Count of parsed or set lines; it stays 0 until detail data arrives or setLines is called.
	 */
	public int getOrderLinesCount() {
		return lines.size();
	}

	public Line getOrderLine(int i){
		return lines.get(i);
	}

	/**
	 * Exact, case-sensitive match on product code; the result is a new list, empty when nothing
	 * matches.
	 */
	public ArrayList<Line> getOrderLinesOfProduct(String productCode){
		ArrayList<Line> lineList = new ArrayList<Order.Line>();
		for(Line line:lines){
			if(line.getProductCode().equals(productCode))
				lineList.add(line);
		}
		return lineList;
	}

	/**
	 * Walks the form's products in order and collects each one's lines, so a product listed twice
	 * has its lines added twice.
	 */
	public ArrayList<Line> linesInOrderForm(OrderForm orderForm){
		ArrayList<Line> lineList = new ArrayList<Order.Line>();
		for(Product product:orderForm.getAllProducts()){
			String productCode = product.getProductCode();
			ArrayList<Line> lines = this.getOrderLinesOfProduct(productCode);
			for(Line line:lines)
			lineList.add(line);
		}
		return lineList;
	}
	/**
	 * Sets the summary values directly, as an alternative to parseDetails.
	 */
	public void setTotal(int itemCount, int prodCount, double exclGst,double inclGst,
			double totalGst) {
		this.itemsCount = itemCount;
		this.productsCount = prodCount;
		this.totalExclGst = exclGst;
		this.totalInclGst = inclGst;
		this.totalGst = totalGst;
	}

	/**
	 * Keeps the caller's list object, so later changes to that list show up in this order.
	 */
	public void setLines(ArrayList<Line> lines) {
		this.lines = lines;
	}
	@Override
	public String toString() {
		String str = "Order Number: "+orderNumber+"\n";
		str+="Order Status: "+orderStatus+"\n";
		str+="Order Date: "+DATE_FORMAT.format(orderDate.getTime())+"\n";
		str+="Deliver Date: "+DATE_FORMAT.format(deliveryDate.getTime())+"\n";
		str+="Items Count: "+itemsCount+"\n";
		str+="Products Count: "+productsCount+"\n";
		// Prints e.g. $10.00+$1.50=$11.50; before detail data arrives this reads
		// $-1.00+$0.00=$-1.00.
		str+="$"+DF_2.format(totalExclGst)+"+$"+DF_2.format(totalGst)+"=$"+DF_2.format(totalInclGst)+"\n";

		for(Line line : lines){
			str+=line.toString()+"\n";
		}
		return str;
	}

	/**
	 * Equality uses only the order number, matching the key used in the maps returned by the list
	 * parsers.
	 */
	@Override
	public boolean equals(Object o) {
		if(o==null||o instanceof Order==false)
			return false;
		return orderNumber.equals(((Order)o).orderNumber);
	}


	/**
	 * One order line, holding product and item codes, quantity, prices and GST amounts.
	 */
	public static class Line implements Serializable{
		private String productCode, note,itemCode,description,uom,packSize;
		private double quantity,totalExclGst,totalInclGst,gst,unitPrice;

		public String getDescription() {
			return description;
		}

		public String getPackSize() {
			return packSize;
		}

		public Line(String productCode,String description, String itemCode,String uom, String note,
				String packSize, double quantity,double unitPrice,double totalExclGst,double totalInclGst,double gst) {
			this.productCode = productCode;
			this.description = description;
			this.itemCode = itemCode;
			this.uom = uom;
			this.note = note;
			this.quantity = quantity;
			this.unitPrice = unitPrice;
			this.totalExclGst = totalExclGst;
			this.totalInclGst = totalInclGst;
			this.gst = gst;
			this.packSize = packSize;
		}
		

		private Line() {
		}

		public String getProductCode() {
			return productCode;
		}

		public String getUom() {
			return uom;
		}

		public String getItemCode() {
			return itemCode;
		}

		public String getNote() {
			return note;
		}

		public double getQuantity() {
			return quantity;
		}

		public double getTotalExclGst() {
			return totalExclGst;
		}

		public double getTotalInclGsty() {
			return totalInclGst;
		}

		public double getGst() {
			return gst;
		}

		public double getUnitPrice() {
			return unitPrice;
		}

		/**
		 * Reads every field with a strict getter, so a single missing key fails the line, and with
		 * it the whole parseDetails call.
		 */
		private static Line parseLine(JSONObject jObj) throws InvalidJSONException {
			try{
				Line line = new Line();

				line.gst = jObj.getDouble(GST);
				line.unitPrice = jObj.getDouble(UNIT_PRICE);
				line.itemCode = jObj.getString(ITEM_CODE);
				line.productCode = jObj.getString(PRODUCT_CODE);
				line.quantity = jObj.getDouble(QUANTITY);
				line.totalExclGst = jObj.getDouble(TOTAL_EXCL_GST);
				line.totalInclGst = jObj.getDouble(TOTAL_INCL_GST);
				line.note = jObj.getString(LINE_ITEM_NOTE);
				line.uom = jObj.getString(UOM);
				line.description = jObj.getString(DESCRIPTION);
				line.packSize = jObj.getString(PACK_SIZE);

				return line;
			}
			catch (Exception e) {
				Log.e("MyOrder","Exception when parse order line: "+e.getMessage(),e);
				throw new InvalidJSONException("Exception when parse order line: "+e.getMessage(),jObj.toString());
			}
		}


		@Override
		public String toString() {
			String str="Product Code: "+productCode+"\n";
			str+="Item Code: "+itemCode+"\n";
			
			// Prints e.g. 2.00EA@$3.50=$7.00+$1.05=$8.05, showing quantity and unit, unit price,
			// the total before GST, the GST and the total including GST.
			str+=DF_2.format(quantity)+uom+"@$"+DF_2.format(unitPrice)+"=$"+DF_2.format(totalExclGst)+"+$"+DF_2.format(gst)+"=$"+DF_2.format(totalInclGst)+"\n";
		
			return str;
		}


	}

	private static final String UNDEFINED_DATE = "undefined";
	
	/**
	 * Shared parser for the order and delivery timestamps in list entries; parserOrderList uses it
	 * only inside a lock on it.
	 */
	private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat(DATE_PATTERN);
	
}
