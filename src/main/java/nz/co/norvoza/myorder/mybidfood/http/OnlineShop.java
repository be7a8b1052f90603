/*
 * Holds one signed-in session against the remote ordering service and the data loaded through it:
 * authorization, user details, warehouse accounts, basket, order forms, holidays and settings.
 * Both static login methods build an instance, obtain an Authorization, then read user info,
 * warehouses, basket and order forms. Later instance requests reuse the same HttpClient, and all
 * but the holiday download send the stored Authorization. Three static helpers instead open a
 * one-use client for one-off checks: password validation, reminder data and the warehouse list.
 * State crosses Android process hand-offs through Parcelable, which writes nine fields as
 * Serializable values in a fixed order. The nested PrevPurchase keeps fetched orders and invoices
 * with filter settings and a cursor for stepping through them.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.mybidfood.alarm.ReminderContent;
import nz.co.norvoza.util.Util;

@SuppressWarnings( "ALL" )
public class OnlineShop implements Parcelable
{
    /**
     * Every instance request goes through this client. It is not parcelled, so each constructor
     * builds a new one.
     */
    private HttpClient client;
    private Authorization authorization;
    private UserInfo userInfo;
    private HashMap<String, WarehouseAccount> warehouses;
    private Basket basket;
    private HashMap<String, OrderForm> orderFormsList;
    /**
     * These four fields are not written to the parcel, so they are null after unparcelling until
     * set again. getCurrentSettingOrderForm and getCurrentCheckoutWarehouseCode rebuild theirs
     * lazily; the delivered-from-tomorrow map needs setOrdersDeliveredAfterToday.
     */
    private OrderForm currentOrderForm;
    private OrderForm currentSettingOrderForm;
    private String currentCheckoutWarehouseCode;
    private HashMap<String, Order> ordersListDeliveredFromTomorrow;
    /**
     * Starts empty. setPublicHolidays refills this same list instance, which is also the one
     * handed to every warehouse. downloadPublicHolidays and unparcelling replace the instance.
     */
    private ArrayList<PublicHoliday> publicHolidays = new ArrayList<>();
    private CheckoutSetting checkoutSetting;
    private ArrayList<LocalAccount> localAccounts = new ArrayList<>();
    private MyBidfoodAccount myBidfoodAccount;

    public static final String ANDROID_PARCEL_NAME = "OnlineShopParcel";
    /**
     * Android looks up this static field to rebuild an OnlineShop from a parcel; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator()
    {
        public OnlineShop createFromParcel( Parcel in )
        {
            return new OnlineShop( in );
        }
        public OnlineShop[] newArray( int size )
        {
            return new OnlineShop[ size ];
        }
    };

    /**
     * Only the static login methods create instances this way. Before building the client, it
     * replaces the process-wide default java.net cookie handler with a new, empty CookieManager.
     */
    private OnlineShop()
    {
        CookieHandler.setDefault( new CookieManager() );
        client = HttpClientBuilder.create().build();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering one side alone
     * hands a field the wrong object: either a ClassCastException, or a silent swap between the
     * two HashMap fields. The client is rebuilt here as in the private constructor.
     */
    public OnlineShop( Parcel in )
    {
        CookieHandler.setDefault( new CookieManager() );
        client = HttpClientBuilder.create().build();

        authorization = ( Authorization )in.readSerializable();
        userInfo = ( UserInfo )in.readSerializable();
        warehouses = ( HashMap<String, WarehouseAccount> )in.readSerializable();
        basket = ( Basket )in.readSerializable();
        orderFormsList = ( HashMap<String, OrderForm> )in.readSerializable();
        publicHolidays = ( ArrayList<PublicHoliday> )in.readSerializable();
        checkoutSetting = ( CheckoutSetting )in.readSerializable();
        localAccounts = ( ArrayList<LocalAccount> )in.readSerializable();
        myBidfoodAccount = ( MyBidfoodAccount )in.readSerializable();
    }

    public MyBidfoodAccount getMyBidfoodAccount()
    {
        return myBidfoodAccount;
    }
    /**
     * When an account object already exists, its contents are overwritten through copy instead of
     * replacing the reference, so callers already holding that object see the new values.
     */
    public void setMyBidfoodAccount( MyBidfoodAccount myBidfoodAccount )
    {
        if ( this.myBidfoodAccount == null )
            this.myBidfoodAccount = myBidfoodAccount;
        else
            this.myBidfoodAccount.copy( myBidfoodAccount );
    }

    /**
     * Returns true only when the remote fetch succeeds. Any exception is swallowed: an existing
     * account is left unchanged, and if there was none a default one is built from the loaded user
     * info and warehouses. Those two must therefore already be read before this can fall back.
     */
    public boolean readMyBidfoodAccount( String loginId, String password )
    {
        boolean loaded = false;
        try
        {
            if ( myBidfoodAccount == null )
            {
                myBidfoodAccount = MyBidfoodAccount.getMyBidfoodAccount( loginId, password );
            }
            else
            {
                myBidfoodAccount.copy( MyBidfoodAccount.getMyBidfoodAccount( loginId, password ) );
            }
            loaded = true;
        }
        catch( Exception exp )
        {
            if ( myBidfoodAccount == null )
            {
                createDefaultMyBidfoodAccount();
            }
        }
        return loaded;
    }

    /**
     * Does nothing when an account already exists. Name, given and family name and email come from
     * userInfo. The account code and name come from the first warehouse account marked primary, in
     * the map's iteration order; with no primary account, those two are not set here.
     */
    public void createDefaultMyBidfoodAccount()
    {
        if ( myBidfoodAccount == null )
        {
            myBidfoodAccount = new MyBidfoodAccount( userInfo.getName() );

            if ( userInfo != null )
            {
                myBidfoodAccount.setFirstName( userInfo.getGivenName() );
                myBidfoodAccount.setLastName( userInfo.getFamilyName() );
                myBidfoodAccount.setEmail( userInfo.getEmail() );
            }
            Iterator<WarehouseAccount> it = warehouses.values().iterator();
            while( it.hasNext() )
            {
                WarehouseAccount wa = it.next();
                if ( wa.isPrimaryAccount() )
                {
                    myBidfoodAccount.setAccountCode( wa.getAccountCode() );
                    myBidfoodAccount.setAccountName( wa.getAccountName() );
                    break;
                }
            }
        }
    }

    public ArrayList<LocalAccount> getLocalAccounts()
    {
        return localAccounts;
    }

    /**
     * Copies into the existing list so references obtained from getLocalAccounts stay valid.
     * Passing that same list back empties it, because clear runs before addAll.
     */
    public void setLocalAccounts( ArrayList<LocalAccount> localAccounts )
    {
        this.localAccounts.clear();
        this.localAccounts.addAll( localAccounts );
    }

    public CheckoutSetting getCheckoutSetting()
    {
        return checkoutSetting;
    }
    /**
     * Also pushes the setting's checkout reference to every warehouse account as its delivery
     * reference. Warehouses must already be loaded and the setting must be non-null for that loop
     * to run. Accounts fetched later by readWarehouses do not get the reference until this is
     * called again.
     */
    public void setCheckoutSetting( CheckoutSetting checkoutSetting )
    {
        this.checkoutSetting = checkoutSetting;

        Iterator<WarehouseAccount> it = warehouses.values().iterator();
        while( it.hasNext() )
        {
            WarehouseAccount wa = it.next();
            wa.setDeliverReference( checkoutSetting.getCheckoutReference() );
        }
    }

    public Authorization getAuthorization()
    {
        return authorization;
    }

    /**
     * Replaces this instance's authorization. It must run before any read method, since they all
     * send it.
     */
    private void loginWithPassword( String username, String password, boolean stayLogin )
        throws HttpConnectionException, InvalidRequestException, InvalidLoginException,
            InvalidResponseCodeException, InvalidResponseContentException,
            ServiceUnavailableException
    {
        authorization = Authorization.getFromMyBidfood( client, username, password, stayLogin );
        // Only the user's own login decides the saved token: unticked, an earlier one is removed.
        // The throwaway logins with stayLogin false leave the file alone.
        if( !stayLogin )
        {
            authorization.removeFromLocal();
        }
    }

    /**
     * Checks credentials on a separate one-use client without building a shop, leaving existing
     * instances untouched apart from the reset default cookie handler. storeLocal goes straight to
     * Authorization.getFromMyBidfood.
     */
    public static Authorization validatePassword( String username, String password, boolean storeLocal )
            throws HttpConnectionException, InvalidRequestException, InvalidLoginException,
            InvalidResponseCodeException, InvalidResponseContentException,
            ServiceUnavailableException
    {
        CookieHandler.setDefault( new CookieManager() );
        HttpClient client = HttpClientBuilder.create().build();

        Authorization auth = Authorization.getFromMyBidfood( client, username, password, storeLocal );

        return auth;
    }

    /**
     * Builds what a cutoff reminder needs from a fresh login. It finds the warehouse account whose
     * number equals accountNumber, then checks two things: whether the basket has lines for that
     * account, and whether an order or invoice already covers its delivery day. Returns null when
     * no warehouse matches; in that case basket, orders and invoices are not fetched.
     */
    public static ReminderContent getReminderContents( String username, String password, int accountNumber )
            throws HttpConnectionException, InvalidRequestException, InvalidLoginException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        ReminderContent reminderContent = null;
        CookieHandler.setDefault( new CookieManager() );
        HttpClient client = HttpClientBuilder.create().build();

        Log.e("MyOrder","Login");
        Authorization auth = Authorization.getFromMyBidfood( client, username, password, false );

        Log.e("MyOrder","UserInfo");
        UserInfo.getFromMyBidfood( client, auth );

        Log.e("MyOrder","Warehouses");
        HashMap<String, WarehouseAccount> warehouses = WarehouseAccount.getWarehouseAccounts( client, auth );
        // The first account with a matching number is used and the loop stops.
        for( WarehouseAccount wa : warehouses.values() )
        {
            if ( wa.getAccountNumber() == accountNumber )
            {
                ReminderContent.Cutoff cutoff = new ReminderContent.Cutoff(
                    wa.getWarehouseId(),
                    wa.getAccountNumber(),
                    wa.getAccountCode(),
                    wa.getWarehouseShortName(),
                    wa.getCutoffdateTime()
                );
                reminderContent = new ReminderContent( cutoff );
                break;
            }
        }

        Log.e("MyOrder", "Basket" );
        if ( reminderContent != null )
        {
            Basket basket = Basket.getBasket( client, auth );
            // The basket counts as loaded when at least one line belongs to the cutoff's warehouse
            // code; an empty basket gives false.
            if ( basket.getLinesForWarehouseAccount( reminderContent.getCutoff().getWarehouseCode() ).size() > 0 )
                reminderContent.setBasketLoaded( true );
            else
                reminderContent.setBasketLoaded( false );

            // Cloned so subtracting days does not move the cutoff's own delivery date. Orders and
            // invoices are then requested from nine days before delivery with no end date. For a
            // delivery on the 20th, the search starts on the 11th.
            Calendar deliverDate = ( Calendar )reminderContent.getCutoff().getDeliverDate().clone();
            deliverDate.add( Calendar.DAY_OF_YEAR, -9 );

            Log.e("MyOrder", "OrderList" );
            // Starts as not submitted; either loop below can switch it on.
            reminderContent.setOrderSubmitted( false );
            HashMap<String, Order> orders = Order.parseOrderList( Order.Status.ANY,
                "", String.valueOf( accountNumber ), deliverDate, null,
                client, auth );

            for( Order o : orders.values() )
            {
                // Cancelled orders do not count. Any other status delivering on the same calendar
                // day marks the reminder as already submitted.
                if  ( ( o.getOrderStatus() != Order.Status.CANCELLED ) &&
                      ( Util.isSameDay( o.getDeliveryDate(), reminderContent.getCutoff().getDeliverDate() ) ) )
                {
                    reminderContent.setOrderSubmitted( true );
                    break;
                }
            }

            Log.e("MyOrder", "InvoiceList" );
            HashMap<String, Invoice> invoices = Invoice.parseInvoiceList( Invoice.Type.INVOICE,
                String.valueOf( accountNumber ), "", deliverDate, null,
                client, auth );

            for( Invoice invoice : invoices.values() )
            {
                // An invoice for the same delivery day also counts as submitted, even when no
                // order matched.
                if ( Util.isSameDay( invoice.getDeliverDate(), reminderContent.getCutoff().getDeliverDate() ) )
                {
                    reminderContent.setOrderSubmitted( true );
                    break;
                }
            }

            reminderContent.setAuthorization( auth );
            reminderContent.setUsername( username );
            reminderContent.setPassword( password );
        }

        return reminderContent;
    }

    /**
     * Lists the warehouse accounts for a set of credentials on a one-use client, without touching
     * any OnlineShop instance.
     */
    public static HashMap<String,WarehouseAccount> getWarehouses( String username, String password )
            throws HttpConnectionException, InvalidRequestException, InvalidLoginException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        CookieHandler.setDefault( new CookieManager() );
        HttpClient client = HttpClientBuilder.create().build();

        Authorization auth = Authorization.getFromMyBidfood( client, username, password, false );

        HashMap<String, WarehouseAccount> warehouses = WarehouseAccount.getWarehouseAccounts( client, auth );

        return warehouses;
    }

    /**
     * loginWithPassword must come first, because each later read sends the authorization it sets.
     * Any failure propagates, so no partly built shop is returned.
     */
    public static OnlineShop login( String username, String password, boolean stayLogin )
        throws HttpConnectionException, InvalidRequestException, InvalidLoginException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        OnlineShop myOrder = new OnlineShop();
        myOrder.loginWithPassword( username, password, stayLogin );
        myOrder.readUserInfo();
        myOrder.readWarehouses();
        myOrder.readBasket();
        myOrder.readOrderFormsList();
        return myOrder;
    }

    /**
     * Refreshes the given authorization on the new instance's client before storing and using it.
     * The passed object itself is kept, so the caller's reference is the live one.
     */
    public static OnlineShop login( Authorization authorization )
        throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        OnlineShop myOrder = new OnlineShop();
        authorization.refresh( myOrder.client );
        myOrder.authorization = authorization;
        myOrder.readUserInfo();
        myOrder.readWarehouses();
        myOrder.readBasket();
        myOrder.readOrderFormsList();
        return myOrder;
    }

    private void readOrderFormsList() throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        orderFormsList = OrderForm.getOrderFormsList( client, authorization );
    }

    public HashMap<String, OrderForm> getOrderForms()
    {
        return orderFormsList;
    }

    /**
     * Returns a new sorted list on each call, so reordering or trimming it leaves the stored map
     * alone, though the forms are the same objects.
     */
    public ArrayList<OrderForm> getOrderFormsList()
    {
        ArrayList<OrderForm> list = new ArrayList<>( orderFormsList.values() );
        Collections.sort( list );
        return list;
    }

    /**
     * Accepts the form only if an equal value is in the map; otherwise falls back to the first
     * form in sorted order. An empty map makes list.get(0) throw IndexOutOfBoundsException.
     */
    public void setCurrentOrderForm( OrderForm orderForm )
    {
        if ( orderFormsList.containsValue( orderForm ) )
            currentOrderForm = orderForm;
        else
        {
            ArrayList<OrderForm> list = new ArrayList<>( orderFormsList.values() );
            Collections.sort( list );
            currentOrderForm = list.get( 0 );
        }
    }
    /**
     * The map is looked up with the id's decimal text, so 42 looks for key "42". A missing id
     * falls back to the first sorted form, as in the other overload.
     */
    public void setCurrentOrderForm( int orderFormId )
    {
        OrderForm of = orderFormsList.get( String.valueOf( orderFormId ) );
        if ( of != null )
            currentOrderForm = of;
        else
        {
            ArrayList<OrderForm> list = new ArrayList<>( orderFormsList.values() );
            Collections.sort( list );
            currentOrderForm = list.get( 0 );
        }
    }
    public OrderForm getCurrentOrderForm()
    {
        return currentOrderForm;
    }
    /**
     * Matches on each form's own index value, not on a position in any list; returns null when
     * none matches.
     */
    public OrderForm getOrderForm( int index )
    {
        OrderForm orderForm = null;
        Iterator<OrderForm> it = orderFormsList.values().iterator();
        while( it.hasNext() )
        {
            OrderForm of = it.next();
            if ( of.getIndex() == index )
            {
                orderForm = of;
                break;
            }
        }
        return orderForm;
    }

    /**
     * Membership is tested by the form id as a map key, so a different object with the same id is
     * stored exactly as passed. Otherwise the first sorted form is used.
     */
    public void setCurrentSettingOrderForm( OrderForm orderForm )
    {
        if ( orderFormsList.containsKey( String.valueOf( orderForm.getOrderFormId() ) ) )
            currentSettingOrderForm = orderForm;
        else
        {
            ArrayList<OrderForm> list = new ArrayList<>( orderFormsList.values() );
            Collections.sort( list );
            currentSettingOrderForm = list.get( 0 );
        }
    }
    /**
     * Picks a form lazily. It takes the current order form when one is set; otherwise it takes the
     * first sorted form, which then also becomes the current order form. Once set, the value is
     * returned without checking that it is still in the map.
     */
    public OrderForm getCurrentSettingOrderForm()
    {
        if ( currentSettingOrderForm == null )
        {
            if ( currentOrderForm != null )
                currentSettingOrderForm = currentOrderForm;
            else
            {
                ArrayList<OrderForm> list = new ArrayList<>( orderFormsList.values() );
                Collections.sort( list );
                currentOrderForm = list.get( 0 );
                currentSettingOrderForm = list.get( 0 );
            }
            return currentSettingOrderForm;
        }
        else
            return currentSettingOrderForm;
    }

    /**
     * Shortcut that always asks the form to update its products.
     */
    public void readProducts( OrderForm orderForm )
        throws HttpConnectionException, InvalidRequestException,
             InvalidAuthorizationException, InvalidResponseCodeException,
             InvalidResponseContentException, ServiceUnavailableException
    {
        readProducts( orderForm, true );
    }

    public void readProducts( OrderForm orderForm, boolean updateProducts )
        throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        orderForm.readProducts( updateProducts, client, authorization );
    }

    /**
     * The first call stores the fetched basket. Later calls refresh the existing Basket in place
     * through from, so objects holding it see the new lines. On those refreshes, any exception is
     * logged and swallowed and the old contents remain; on the first call, errors reach the
     * caller.
     */
    public void readBasket() throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        if ( basket == null )
        {
            basket = Basket.getBasket( client, authorization );
        }
        else
        {
            try {
                basket.from( Basket.getBasket( client, authorization ) );
            } catch( Exception exp )
            {
                Log.e( "MyOrder","Exception " + exp.getMessage() );
            }
        }
    }

    /**
     * Does nothing when either the basket or the form is null.
     */
    public void standardizeBasket( OrderForm orderForm )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        if ( ( basket != null ) && ( orderForm != null ) )
            basket.standardize( orderForm, client, authorization );
    }
    /**
     * Same as the other overload, using the current order form.
     */
    public void standardizeBasket( )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        if ( ( basket != null ) && ( currentOrderForm != null ) )
            basket.standardize( currentOrderForm, client, authorization );
    }

    /**
     * Passing null clears the cached choice, so the next getCurrentCheckoutWarehouseCode picks
     * again.
     */
    public void setCurrentCheckoutWarehouseCode( String warehouseCode )
    {
        currentCheckoutWarehouseCode = warehouseCode;
    }
    /**
     * Chosen lazily, then cached: the first warehouse account in sorted order that has basket
     * lines, or else the first sorted account. With accounts A and B where only B has lines, B is
     * chosen; with no lines at all, A is. This needs a loaded basket and at least one warehouse,
     * since list.get(0) throws on an empty map.
     */
    public String getCurrentCheckoutWarehouseCode()
    {
        if ( currentCheckoutWarehouseCode == null )
        {
            ArrayList<WarehouseAccount> list = new ArrayList<>( warehouses.values() );
            Collections.sort( list );
            for( WarehouseAccount wa : list )
            {
                if ( basket.getLinesForWarehouseAccount( wa.getAccountCode() ).size() > 0 )
                {
                    currentCheckoutWarehouseCode = wa.getAccountCode();
                    break;
                }
            }
            if ( currentCheckoutWarehouseCode == null )
            {
                currentCheckoutWarehouseCode = list.get( 0 ).getAccountCode();
            }
        }

        return currentCheckoutWarehouseCode;
    }

    /**
     * Replaces the stored user info with a fresh object each time.
     */
    public void readUserInfo() throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        userInfo = UserInfo.getFromMyBidfood( client, authorization );
    }
    /**
     * Replaces the whole map with new account objects. Cut-off times, delivery references and
     * holidays pushed into the old objects must therefore be set again.
     */
    public void readWarehouses() throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        warehouses = WarehouseAccount.getWarehouseAccounts( client, authorization );
    }
    public Basket getBasket()
    {
        return basket;
    }
    public UserInfo getUserInfo()
    {
        return userInfo;
    }
    public HashMap<String, WarehouseAccount> getWarehouses()
    {
        return warehouses;
    }
    /**
     * Linear scan by account number. wa is reset to null on each miss, so the result is the first
     * match, or null when nothing matches.
     */
    public WarehouseAccount getWarehouse( int accountNumber )
    {
        WarehouseAccount wa = null;
        Iterator<WarehouseAccount> it = warehouses.values().iterator();
        while( it.hasNext() )
        {
            wa = it.next();
            if ( wa.getAccountNumber() == accountNumber )
                break;
            else
                wa = null;
        }

        return wa;
    }
    /**
     * Direct map lookup; null when the key is absent.
     */
    public WarehouseAccount getWarehouse( String accountCode )
    {
        return warehouses.get( accountCode );
    }

    /**
     * Only logs when no current order form is set. Otherwise it needs a basket and a checkout
     * setting, whose conflict operation is passed to the basket along with the form.
     */
    public void loadOrder() throws HttpConnectionException, InvalidRequestException, InvalidAuthorizationException, InvalidResponseCodeException, InvalidResponseContentException, ServiceUnavailableException
    {
        if ( currentOrderForm == null )
        {
            Log.i("MyOrder","Null order form" );
        }
        else
            basket.loadOrders( currentOrderForm, client, authorization, checkoutSetting.getBasketConflictOperation() );
    }

    /**
     * Updates the line first, then re-standardizes the whole basket against the current order form
     * when one is set. The true flag is passed straight to updateLineQuantity.
     */
    public void changeProductQtyInBasket( String productCode, String uomName, double newQty )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        basket.updateLineQuantity( productCode, uomName, newQty, true, client, authorization );
        if ( currentOrderForm != null )
            basket.standardize( currentOrderForm, client, authorization );
    }
    /**
     * Builds a new Checkout on each call over the shared basket, client, warehouses, authorization
     * and user info, so checkout works on the same objects this shop holds.
     */
    public Checkout.CheckoutResult checkout( Checkout.CheckoutListener listener )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        Checkout checkout = new Checkout( basket, client, warehouses, authorization, userInfo, listener );
        return checkout.checkout();
    }

    /**
     * Same inputs as checkout but with no listener, running the back-order path instead.
     */
    public Checkout.CheckoutResult backOrderCheckout()
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        Checkout checkout = new Checkout( basket, client, warehouses, authorization, userInfo, null );
        return checkout.checkoutWithBackOrder();
    }

    /**
     * When the start date is today, the end date is dropped and the list is requested open-ended.
     * Otherwise both dates go through as given: a start of today with an end next week sends only
     * the start.
     */
    public HashMap<String, Order> readOrderList( Calendar startDate, Calendar endDate )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        HashMap<String, Order> orders = new HashMap<>();

        Calendar currDate = Calendar.getInstance();
        if ( ( startDate != null ) &&
             ( startDate.get( Calendar.YEAR ) == currDate.get( Calendar.YEAR ) ) &&
             ( startDate.get( Calendar.MONTH ) == currDate.get( Calendar.MONTH ) ) &&
             ( startDate.get( Calendar.DAY_OF_MONTH ) == currDate.get( Calendar.DAY_OF_MONTH ) ) )
        {
            orders = Order.parseOrderList( Order.Status.ANY, null, null, startDate, null, client, authorization );
        }
        else
            orders = Order.parseOrderList( Order.Status.ANY, null, null, startDate, endDate, client, authorization );

        return orders;
    }

    /**
     * Rekeys the given orders by order number into a map this instance owns, so later changes to
     * the caller's map do not affect it. Two orders with the same number keep only the one
     * iterated last. This must run before setUnitUomQtyPrevOrdered.
     */
    public void setOrdersDeliveredAfterToday( HashMap<String, Order> orders )
    {
        if ( ordersListDeliveredFromTomorrow == null )
            ordersListDeliveredFromTomorrow = new HashMap<>();

        ordersListDeliveredFromTomorrow.clear();

        Iterator<Order> it = orders.values().iterator();
        while( it.hasNext() )
        {
            Order o = it.next();
            ordersListDeliveredFromTomorrow.put( o.getOrderNumber(), o );
        }
    }
    public HashMap<String, Order> getOrdersListDeliveredFromTomorrow()
    {
        return ordersListDeliveredFromTomorrow;
    }

    /**
     * Fetches all cut-off times in one request and matches them to warehouses by account code. A
     * warehouse without an entry keeps its previous cut-off.
     */
    public void updateCutOffDateTime()
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        HashMap<String, WarehouseAccount.CutOffDateTime> cutOffTimes = WarehouseAccount.CutOffDateTime.parseCutOffDateTimes( client, authorization );
        Iterator<WarehouseAccount> it = warehouses.values().iterator();
        while( it.hasNext() )
        {
            WarehouseAccount wa = it.next();
            WarehouseAccount.CutOffDateTime cutOff = cutOffTimes.get( wa.getAccountCode() );
            if ( cutOff != null )
                wa.updateCutOffDateTime( cutOff.getCutOffDateTime() );
        }
    }

    /**
     * Fills the passed order in place using this session.
     */
    public void readOrderDetails( Order order )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        order.parseOrderDetails( client, authorization );
    }

    /**
     * For each product on the current order form, sums its per-weekday targets over every day from
     * the current delivery day up to, but not including, the next delivery day. It needs the
     * form's warehouse account to be loaded, and does nothing without a current order form.
     */
    public void setOrderTarget()
    {
        if ( currentOrderForm != null )
        {
            ArrayList<Product> products = currentOrderForm.getAllProducts();
            WarehouseAccount warehouseAccount = getWarehouse( currentOrderForm.getWarehouseAccNumber() );
            Calendar deliverThisDay = ( Calendar )warehouseAccount.getCurrentOrderDeliverDay().clone();
            // The clones keep the warehouse's own calendars unchanged while the loop below
            // advances a copy.
            Calendar nextDeliverThisDay = ( Calendar )warehouseAccount.getNextDeliverDay( deliverThisDay ).clone();

            Iterator<Product> it = products.iterator();
            while( it.hasNext() )
            {
                Product product = it.next();
                double currentOrderTarget = 0d;
                Calendar deliveryDate = ( Calendar )deliverThisDay.clone();
                // With delivery on Monday and the next delivery on Thursday, the loop adds the
                // targets for days 1, 2 and 3. When both days are the same, the target is 0.
                while( deliveryDate.before( nextDeliverThisDay ) )
                {
                    // Order targets are indexed Monday = 1 ... Sunday = 7
                    int day = deliveryDate.get( Calendar.DAY_OF_WEEK );
                    if ( day == Calendar.SUNDAY )
                        day = 7;
                    else
                        day = day - 1;

                    currentOrderTarget = currentOrderTarget + product.getOrderTarget( day );
                    deliveryDate.add( Calendar.DAY_OF_YEAR, 1 );
                }
                product.setCurrentOrderTarget( currentOrderTarget );
            }
        }
    }

    /**
     * Recomputes, per product on the current order form, two unit quantities: what is already
     * ordered for the current delivery day, and what sits in back order. Both come from the map
     * set by setOrdersDeliveredAfterToday, which must be filled first. Cancelled orders are
     * ignored.
     */
    public void setUnitUomQtyPrevOrdered()
    {
        if ( currentOrderForm != null )
        {
            ArrayList<Product> products = currentOrderForm.getAllProducts();
            WarehouseAccount warehouseAccount = getWarehouse( currentOrderForm.getWarehouseAccNumber() );
            Calendar deliverThisDay = ( Calendar )warehouseAccount.getCurrentOrderDeliverDay().clone();

            Iterator<Product> it1 = products.iterator();
            while( it1.hasNext() )
            {
                Product product = it1.next();
                // Both totals restart at zero so repeated calls do not accumulate.
                product.setUnitUomQtyAlreadyOrdered( 0d );
                product.setUnitUomQtyInBackOrder( 0d );

                Iterator<Order> it2 = ordersListDeliveredFromTomorrow.values().iterator();
                while( it2.hasNext() )
                {
                    Order order = it2.next();
                    if ( !order.getOrderStatus().equals( Order.Status.CANCELLED ) )
                    {
                        // Back-order lines count whatever their delivery date.
                        if ( order.getOrderStatus().equals( Order.Status.BACK_ORDER ) )
                        {
                            ArrayList<Order.Line> linesOfProduct = order.getOrderLinesOfProduct( product.getProductCode() );
                            Iterator<Order.Line> l = linesOfProduct.iterator();
                            while( l.hasNext() )
                            {
                                Order.Line line = l.next();
                                double quantity = line.getQuantity();
                                String uomCode = line.getUom();
                                Product.UOM uom = product.getUom( uomCode );
                                // Converts the line to unit UOM: a line of 3 in a UOM worth 12
                                // units adds 36.
                                quantity = quantity * uom.getQuantityOfUnitUOM();
                                product.setUnitUomQtyInBackOrder( product.getUnitUomQtyInBackOrder() + quantity );
                            }
                        }
                        else
                        {
                            // Other orders count only when they deliver on the same calendar day
                            // as the current delivery day; the time of day is ignored.
                            Calendar deliveryDate = order.getDeliveryDate();
                            if ( ( deliveryDate.get( Calendar.YEAR ) == deliverThisDay.get( Calendar.YEAR ) ) &&
                                 ( deliveryDate.get( Calendar.MONTH ) == deliverThisDay.get( Calendar.MONTH ) ) &&
                                 ( deliveryDate.get( Calendar.DAY_OF_MONTH ) == deliverThisDay.get( Calendar.DAY_OF_MONTH ) ) )
                            {
                                ArrayList<Order.Line> linesOfProduct = order.getOrderLinesOfProduct( product.getProductCode() );
                                Iterator<Order.Line> l = linesOfProduct.iterator();
                                while( l.hasNext() )
                                {
                                    Order.Line line = l.next();
                                    double quantity = line.getQuantity();
                                    String uomCode = line.getUom();
                                    Product.UOM uom = product.getUom( uomCode );
                                    quantity = quantity * uom.getQuantityOfUnitUOM();
                                    product.setUnitUomQtyAlreadyOrdered( product.getUnitUomQtyAlreadyOrdered() + quantity );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * No file descriptors are written, so this is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nine fields as Serializable values in an order the Parcel constructor must match.
     * Each value, and everything it holds, has to be Serializable, or writeSerializable throws a
     * RuntimeException at parcel time.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeSerializable( authorization );
        parcel.writeSerializable( userInfo );
        parcel.writeSerializable( warehouses );
        parcel.writeSerializable( basket );
        parcel.writeSerializable( orderFormsList );
        parcel.writeSerializable( publicHolidays );
        parcel.writeSerializable( checkoutSetting );
        parcel.writeSerializable( localAccounts );
        parcel.writeSerializable( myBidfoodAccount );
    }

    /**
     * Requests every invoice type for all accounts over the given range. Unlike readOrderList, it
     * has no special case for a start of today.
     */
    public HashMap<String, Invoice> readInvoiceList( Calendar startDate, Calendar endDate )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        HashMap<String, Invoice> invoices;
        invoices = Invoice.parseInvoiceList( Invoice.Type.ALL, null, null, startDate, endDate, client, authorization );

        return invoices;
    }
    /**
     * Fills the passed invoice in place using this session.
     */
    public void readInvoiceDetails( Invoice invoice )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        invoice.parseDetails( client, authorization );
    }

    /**
     * Fetches orders and invoices for the range and wraps them, each sorted, in a new
     * PrevPurchase. The inputs are cloned before adjustment, so callers' calendars are not
     * changed. The PrevPurchase receives the original dates, including an end date of today even
     * though it was sent open-ended.
     */
    public PrevPurchase getHistoryRecords( Calendar startDate, Calendar endDate  )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        Calendar currDate = Calendar.getInstance();

        Calendar adjustedStartDate = null;
        if ( startDate != null )
            adjustedStartDate = ( Calendar )startDate.clone();

        Calendar adjustedEndDate = null;
        if ( endDate != null )
            adjustedEndDate = ( Calendar )endDate.clone();

        // An end date of today is requested as open-ended
        if ( ( adjustedEndDate != null ) &&
                ( adjustedEndDate.get( Calendar.YEAR ) == currDate.get( Calendar.YEAR ) ) &&
                ( adjustedEndDate.get( Calendar.MONTH ) == currDate.get( Calendar.MONTH ) ) &&
                ( adjustedEndDate.get( Calendar.DAY_OF_MONTH ) == currDate.get( Calendar.DAY_OF_MONTH ) ) )
        {
            adjustedEndDate = null;
        }

        HashMap<String, Order> orders = Order.parseOrderList( Order.Status.ANY, null, null, adjustedStartDate, adjustedEndDate, client, authorization );
        HashMap<String, Invoice> invoices = Invoice.parseInvoiceList( Invoice.Type.ALL, null, null, adjustedStartDate, adjustedEndDate, client, authorization );

        ArrayList<Order> orderList = new ArrayList<>( orders.values() );
        Collections.sort( orderList );
        ArrayList<Invoice> invoiceList = new ArrayList<>( invoices.values() );
        Collections.sort( invoiceList );

        PrevPurchase records = new PrevPurchase(
            startDate,
            endDate,
            invoiceList,
            orderList
        );

        return records;
    }

    /**
     * Does the same fetch as getHistoryRecords but refreshes an existing PrevPurchase in place.
     * Dates are copied into its calendars, and both lists are cleared and refilled in sorted
     * order. Filter settings and the current invoice and order cursors are left as they were; the
     * getters re-check them against the new lists.
     */
    public void updateHistoryRecords( Calendar startDate, Calendar endDate, PrevPurchase historyRecords )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        Calendar currDate = Calendar.getInstance();

        Calendar adjustedStartDate = null;
        if ( startDate != null )
            adjustedStartDate = ( Calendar )startDate.clone();

        Calendar adjustedEndDate = null;
        if ( endDate != null )
            adjustedEndDate = ( Calendar )endDate.clone();

        // An end date of today is requested as open-ended
        if ( ( adjustedEndDate != null ) &&
                ( adjustedEndDate.get( Calendar.YEAR ) == currDate.get( Calendar.YEAR ) ) &&
                ( adjustedEndDate.get( Calendar.MONTH ) == currDate.get( Calendar.MONTH ) ) &&
                ( adjustedEndDate.get( Calendar.DAY_OF_MONTH ) == currDate.get( Calendar.DAY_OF_MONTH ) ) )
        {
            adjustedEndDate = null;
        }

        HashMap<String, Order> orders = Order.parseOrderList( Order.Status.ANY, null, null, adjustedStartDate, adjustedEndDate, client, authorization );
        HashMap<String, Invoice> invoices = Invoice.parseInvoiceList( Invoice.Type.ALL, null, null, adjustedStartDate, adjustedEndDate, client, authorization );

        // Copying with setTime keeps the PrevPurchase's calendar objects, so anyone holding them
        // sees the new date. A calendar that was null is cloned in instead.
        if ( startDate == null )
            historyRecords.startDate = null;
        else if ( historyRecords.startDate == null )
            historyRecords.startDate = ( Calendar )startDate.clone();
        else
            historyRecords.startDate.setTime( startDate.getTime() );

        if ( endDate == null )
            historyRecords.endDate = null;
        else if ( historyRecords.endDate == null )
            historyRecords.endDate = ( Calendar )endDate.clone();
        else
            historyRecords.endDate.setTime( endDate.getTime() );

        historyRecords.invoiceList.clear();
        Iterator<Invoice> iterator = invoices.values().iterator();
        while( iterator.hasNext() )
        {
            Invoice invoice = iterator.next();
            historyRecords.invoiceList.add( invoice );
        }
        Collections.sort( historyRecords.invoiceList );

        historyRecords.orderList.clear();
        Iterator<Order> it1 = orders.values().iterator();
        while( it1.hasNext() )
        {
            Order order = it1.next();
            historyRecords.orderList.add( order );
        }
        Collections.sort( historyRecords.orderList );
    }

    /**
     * Searches orders and invoices by reference, which goes in a different argument slot for each
     * list. The date range comes from the results: the start is the earliest order or invoice date
     * and the end the latest. Orders on the 3rd and 9th plus an invoice on the 5th give the 3rd to
     * the 9th; with no results, both dates default to now.
     */
    public PrevPurchase getHistoryRecords( String reference )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        HashMap<String, Order> orders = Order.parseOrderList( Order.Status.ANY, reference, null, null, null, client, authorization );
        HashMap<String, Invoice> invoices = Invoice.parseInvoiceList( Invoice.Type.ALL, null, reference, null, null, client, authorization );

        Calendar startDate = null;
        Calendar endDate = null;

        Iterator<Order> it1 = orders.values().iterator();
        while( it1.hasNext() )
        {
            Order order = it1.next();
            if ( startDate == null )
                startDate = ( Calendar )order.getOrderDate().clone();
            else if ( startDate.after( order.getOrderDate() ) )
                startDate = ( Calendar )order.getOrderDate().clone();

            if ( endDate == null )
                endDate = ( Calendar )order.getOrderDate().clone();
            else if ( endDate.before( order.getOrderDate() ) )
                endDate = ( Calendar )order.getOrderDate().clone();
        }

        Iterator<Invoice> it2 = invoices.values().iterator();
        while( it2.hasNext() )
        {
            Invoice invoice = it2.next();
            if ( startDate == null )
                startDate = ( Calendar )invoice.getInvoiceDate().clone();
            else if ( startDate.after( invoice.getInvoiceDate() ) )
                startDate = ( Calendar )invoice.getInvoiceDate().clone();

            if ( endDate == null )
                endDate = ( Calendar )invoice.getInvoiceDate().clone();
            else if ( endDate.before( invoice.getInvoiceDate() ) )
                endDate = ( Calendar )invoice.getInvoiceDate().clone();
        }

        if ( startDate == null ) startDate = Calendar.getInstance();
        if ( endDate == null ) endDate = Calendar.getInstance();

        PrevPurchase records = new PrevPurchase(
            startDate,
            endDate,
            new ArrayList<>( invoices.values() ),
            new ArrayList<>( orders.values() )
        );

        return records;
    }

    /**
     * Refreshes an existing PrevPurchase from a reference search, sorting both lists and deriving
     * the range as in getHistoryRecords(reference). When nothing is found, the stored dates are
     * left as they were.
     */
    public void updateHistoryRecords( String reference, PrevPurchase historyRecords )
            throws HttpConnectionException, InvalidRequestException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException
    {
        HashMap<String, Order> orders = Order.parseOrderList( Order.Status.ANY, reference, null, null, null, client, authorization );
        HashMap<String, Invoice> invoices = Invoice.parseInvoiceList( Invoice.Type.ALL, null, reference, null, null, client, authorization );

        Calendar startDate = null;
        Calendar endDate = null;

        historyRecords.orderList.clear();

        Iterator<Order> it1 = orders.values().iterator();
        while( it1.hasNext() )
        {
            Order order = it1.next();
            if ( startDate == null )
                startDate = ( Calendar )order.getOrderDate().clone();
            else if ( startDate.after( order.getOrderDate() ) )
                startDate = ( Calendar )order.getOrderDate().clone();

            if ( endDate == null )
                endDate = ( Calendar )order.getOrderDate().clone();
            else if ( endDate.before( order.getOrderDate() ) )
                endDate = ( Calendar )order.getOrderDate().clone();

            historyRecords.orderList.add( order );
        }
        Collections.sort( historyRecords.orderList );

        historyRecords.invoiceList.clear();

        Iterator<Invoice> it2 = invoices.values().iterator();
        while( it2.hasNext() )
        {
            Invoice invoice = it2.next();
            if ( startDate == null )
                startDate = ( Calendar )invoice.getInvoiceDate().clone();
            else if ( startDate.after( invoice.getInvoiceDate() ) )
                startDate = ( Calendar )invoice.getInvoiceDate().clone();

            if ( endDate == null )
                endDate = ( Calendar )invoice.getInvoiceDate().clone();
            else if ( endDate.before( invoice.getInvoiceDate() ) )
                endDate = ( Calendar )invoice.getInvoiceDate().clone();

            historyRecords.invoiceList.add( invoice );
        }
        Collections.sort( historyRecords.invoiceList );

        // Dates are copied with setTime into the existing calendars, so the PrevPurchase's start
        // and end must already be set for this to work.
        if ( startDate != null )
            historyRecords.startDate.setTime( startDate.getTime() );
        if ( endDate != null )
            historyRecords.getEndDate().setTime( endDate.getTime() );
    }

    public ArrayList<PublicHoliday> getPublicHolidays()
    {
        return publicHolidays;
    }

    /**
     * Copies into the same list instance and hands that instance to every warehouse, so this shop
     * and all warehouses share one list. Warehouses must already be loaded.
     */
    public void setPublicHolidays( ArrayList<PublicHoliday> holidays )
    {
        publicHolidays.clear();
        Iterator<PublicHoliday> it1 = holidays.iterator();
        while( it1.hasNext() )
        {
            publicHolidays.add( it1.next() );
        }

        Iterator<WarehouseAccount> it2 = warehouses.values().iterator();
        while( it2.hasNext() )
        {
            WarehouseAccount wa = it2.next();
            wa.setPublicHolidays( publicHolidays );
        }
    }

    /**
     * Unlike setPublicHolidays, this replaces the list instance itself. References obtained
     * earlier from getPublicHolidays therefore keep the old contents.
     */
    public void downloadPublicHolidays()
    {
        publicHolidays = PublicHolidayDownloader.getPublicHolidays( client );

        Iterator<WarehouseAccount> it = warehouses.values().iterator();
        while( it.hasNext() )
        {
            WarehouseAccount wa = it.next();
            wa.setPublicHolidays( publicHolidays );
        }
    }

    /**
     * Holds one fetched set of past orders and invoices plus the view state over it. That state is
     * which content and display are shown, filters by warehouse code, order status and invoice
     * type, and a current invoice and order. Filtered lists are rebuilt on demand from the full
     * lists, and the cursors are checked against them on each move.
     */
    public static class PrevPurchase implements Serializable
    {
        private Calendar startDate;
        private Calendar endDate;

        /**
         * Codes 1 to 4 identify the four views. setCurrentDisplay maps 2, 3 and 4 back to their
         * values and any other code, including 1, to INVOICE_LIST.
         */
        public static enum CurrentDisplay {INVOICE_LIST( 1 ), SELECTED_INVOICE( 2 ), ORDER_LIST( 3 ), SELECTED_ORDER( 4 );
            private int displayCode;
            CurrentDisplay( int displayCode ) {this.displayCode = displayCode;}
            public int getDisplayCode() { return displayCode; }
            public static CurrentDisplay setCurrentDisplay( int displayCode )
            {
                return  ( displayCode == 2 ) ? SELECTED_INVOICE :
                        ( displayCode == 3 ) ? ORDER_LIST :
                        ( displayCode == 4 ) ? SELECTED_ORDER :
                        INVOICE_LIST;
            }
        }
        private CurrentDisplay currentDisplay = CurrentDisplay.INVOICE_LIST;

        /**
         * orderList and invoiceList hold everything fetched. currentOrderList and
         * currentInvoiceList are the filtered views, rebuilt each time their getter runs.
         */
        private ArrayList<Order> orderList = new ArrayList<>();
        private ArrayList<Order> currentOrderList = new ArrayList<>();
        private Order currentOrder;

        private ArrayList<Invoice> invoiceList = new ArrayList<>();
        private ArrayList<Invoice> currentInvoiceList = new ArrayList<>();
        private Invoice currentInvoice;

        /**
         * In the filters, ANY status, ALL type and a null warehouse code each mean no filtering on
         * that field.
         */
        private CurrentContent currentContent = CurrentContent.INVOICE;
        private Invoice.Type currentInvoiceType = Invoice.Type.ALL;
        private Order.Status currentOrderStatus = Order.Status.ANY;
        private String currentWarehouseCode = null;

        /**
         * Keeps the passed lists themselves, substituting empty lists for null, and points each
         * cursor at the first element or null. The filtered lists start as full copies. Dates are
         * stored as given, not cloned.
         */
        public PrevPurchase( Calendar startDate, Calendar endDate, ArrayList<Invoice> invoiceList, ArrayList<Order> orderList )
        {
            if ( invoiceList != null )
                this.invoiceList = invoiceList;
            else
                this.invoiceList = new ArrayList<>();
            currentInvoiceList = new ArrayList<>( this.invoiceList );

            if ( orderList != null )
                this.orderList = orderList;
            else
                this.orderList = new ArrayList<>();
            currentOrderList = new ArrayList<>( this.orderList );

            if ( this.invoiceList.size() > 0 )
                currentInvoice = this.invoiceList.get( 0 );
            else
                currentInvoice = null;

            if ( this.orderList.size() > 0 )
                currentOrder = this.orderList.get( 0 );
            else
                currentOrder = null;

            this.startDate = startDate;
            this.endDate = endDate;
        }

        /**
         * Rebuilds the same list object on every call, so a list obtained earlier changes when
         * this runs again. An order passes when the warehouse filter is null or equals its account
         * code, and the status filter is ANY or equals its status.
         */
        public ArrayList<Order> getCurrentOrderList()
        {
            currentOrderList.clear();

            Iterator<Order> it = orderList.iterator();
            while ( it.hasNext() )
            {
                Order order = it.next();

                String warehouseAccCode = order.getWarehouseAccCode();
                if ( ( currentWarehouseCode == null ) || ( warehouseAccCode.equals( currentWarehouseCode ) ) )
                {
                    Order.Status status = order.getOrderStatus();
                    if  ( ( currentOrderStatus.equals( Order.Status.ANY ) ) || ( status.equals( currentOrderStatus ) ) )
                        currentOrderList.add( order );
                }
            }

            return currentOrderList;
        }

        /**
         * Same filtering as getCurrentOrderList, using the invoice's warehouse account code and
         * type, with ALL meaning no type filter.
         */
        public ArrayList<Invoice> getCurrentInvoiceList()
        {
            currentInvoiceList.clear();

            Iterator<Invoice> it = invoiceList.iterator();
            while ( it.hasNext() )
            {
                Invoice invoice = it.next();

                String warehouseAccCode = invoice.getWarehouseAccountCode();
                if ( ( currentWarehouseCode == null ) || ( warehouseAccCode.equals( currentWarehouseCode ) ) )
                {
                    Invoice.Type type = invoice.getType();
                    if  ( ( currentInvoiceType.equals( Invoice.Type.ALL ) ) || ( type.equals( currentInvoiceType ) ) )
                        currentInvoiceList.add( invoice );
                }
            }

            return currentInvoiceList;
        }

        /**
         * setCurrentContent maps code 2 to ORDER and any other code to INVOICE; getDisplayName
         * gives the label on the same split.
         */
        public static enum CurrentContent
        {
            INVOICE( 1 ), ORDER( 2 );
            private int contentCode;
            CurrentContent( int contentCode ) { this.contentCode = contentCode; }
            public int getContentCode() { return contentCode; }

            public static CurrentContent setCurrentContent( int contentCode )
            {
                return ( contentCode == 2 ) ? ORDER : INVOICE;
            }
            public String getDisplayName()
            {
                return  ( contentCode == 2 ) ? "Order" : "Invoice";
            }
        }

        public Calendar getStartDate() {
            return startDate;
        }

        public void setStartDate(Calendar startDate) {
            this.startDate = startDate;
        }

        public void setEndDate(Calendar endDate) {
            this.endDate = endDate;
        }

        public Calendar getEndDate() {
            return endDate;
        }

        /**
         * Re-checks the cursor against the filtered list on each call. An empty list clears it, a
         * cursor no longer in the list moves to the first entry, and a null cursor takes the first
         * entry when one exists.
         */
        public Invoice getCurrentInvoice()
        {
            ArrayList<Invoice> displayList = getCurrentInvoiceList();

            if ( currentInvoice == null )
            {
                if ( displayList.size() > 0 )
                    currentInvoice = displayList.get( 0 );
            }
            else
            {
                if ( displayList.size() > 0 )
                {
                    if ( !displayList.contains( currentInvoice ) )
                        currentInvoice = displayList.get( 0 );
                }
                else
                {
                    currentInvoice = null;
                }
            }

            return currentInvoice;
        }

        /**
         * A null cursor over a non-empty list counts as having a previous entry, since
         * getPrevInvoice then wraps to the last one. A cursor missing from the list gives index
         * -1, which also reports true.
         */
        public boolean hasPrevInvoice()
        {
            boolean hasPrev = false;

            ArrayList<Invoice> displayList = getCurrentInvoiceList();
            if ( displayList.size() != 0 )
            {
                if ( currentInvoice == null )
                {
                    hasPrev = true;
                }
                else
                {
                    int index = displayList.indexOf( currentInvoice );
                    if ( index != 0 )
                    {
                        hasPrev = true;
                    }
                }
            }

            return hasPrev;
        }
        /**
         * Steps backward through the filtered list, with null as the position past either end.
         * From the first entry it clears the cursor and returns null; from null, or from a
         * filtered-out cursor, it jumps to the last entry. With entries A, B, C and cursor A,
         * successive calls return null, then C, then B.
         */
        public Invoice getPrevInvoice()
        {
            Invoice invoice = null;

            ArrayList<Invoice> displayList = getCurrentInvoiceList();
            if ( displayList.size() == 0 )
            {
                currentInvoice = null;
            }
            else
            {
                int count = displayList.size();
                if ( currentInvoice == null )
                {
                    currentInvoice = displayList.get( count - 1 );
                    invoice = currentInvoice;
                }
                else
                {
                    if ( !displayList.contains( currentInvoice ) )
                    {
                        currentInvoice = displayList.get( count - 1 );
                        invoice = currentInvoice;
                    }
                    else
                    {
                        int index = displayList.indexOf( currentInvoice );
                        if ( index == 0 )
                            currentInvoice = null;
                        else
                        {
                            currentInvoice = displayList.get( index - 1 );
                            invoice = currentInvoice;
                        }
                    }
                }
            }

            return invoice;
        }

        /**
         * Mirror of hasPrevInvoice: a null cursor over a non-empty list, or a cursor missing from
         * it, reports true.
         */
        public boolean hasNextInvoice()
        {
            boolean hasNext = false;

            ArrayList<Invoice> displayList = getCurrentInvoiceList();
            if ( displayList.size() != 0 )
            {
                if ( currentInvoice == null )
                {
                    hasNext = true;
                }
                else
                {
                    int index = displayList.indexOf( currentInvoice );
                    if ( index < ( displayList.size() - 1 ) )
                        hasNext = true;
                }
            }

            return hasNext;
        }
        /**
         * Steps forward with the same null position. From the last entry it clears the cursor and
         * returns null; from null, or from a filtered-out cursor, it goes to the first entry. It
         * uses lastIndexOf, so an invoice listed twice continues after its later copy.
         */
        public Invoice getNextInvoice()
        {
            Invoice invoice = null;

            ArrayList<Invoice> displayList = getCurrentInvoiceList();
            if ( displayList.size() == 0 )
            {
                currentInvoice = null;
            }
            else
            {
                if ( currentInvoice == null )
                {
                    currentInvoice = displayList.get( 0 );
                    invoice = displayList.get( 0 );
                }
                else
                {
                    if ( !displayList.contains( currentInvoice ) )
                    {
                        currentInvoice = displayList.get( 0 );
                        invoice = displayList.get( 0 );
                    }
                    else
                    {
                        int index = displayList.lastIndexOf( currentInvoice );
                        if ( index == ( displayList.size() - 1 ) )
                            currentInvoice = null;
                        else
                        {
                            currentInvoice = displayList.get( index + 1 );
                            invoice = currentInvoice;
                        }
                    }
                }
            }

            return invoice;
        }
        /**
         * Same re-check as getCurrentInvoice. The result is collected in a local, so null is
         * returned exactly when the cursor ends up null.
         */
        public Order getCurrentOrder()
        {
            Order order = null;

            ArrayList<Order> displayList = getCurrentOrderList();

            if ( currentOrder == null )
            {
                if ( displayList.size() != 0 )
                {
                    currentOrder = displayList.get( 0 );
                    order = currentOrder;
                }
            }
            else
            {
                if ( displayList.size() == 0 )
                    currentOrder = null;
                else
                {
                    if ( displayList.contains( currentOrder ) )
                        order = currentOrder;
                    else
                    {
                        currentOrder = displayList.get( 0 );
                        order = currentOrder;
                    }
                }
            }

            return order;
        }

        /**
         * Order counterpart of hasPrevInvoice, with the same null and missing-cursor rules.
         */
        public boolean hasPrevOrder()
        {
            boolean hasPrev = false;

            ArrayList<Order> displayList = getCurrentOrderList();
            if ( displayList.size() != 0 )
            {
                if ( currentOrder == null )
                {
                    hasPrev = true;
                }
                else
                {
                    int index = displayList.indexOf( currentOrder );
                    if ( index != 0 )
                    {
                        hasPrev = true;
                    }
                }
            }

            return hasPrev;
        }
        /**
         * Order counterpart of getPrevInvoice. With orders A, B, C and cursor A, successive calls
         * return null, then C, then B.
         */
        public Order getPrevOrder()
        {
            Order order = null;

            ArrayList<Order> displayList = getCurrentOrderList();
            if ( displayList.size() == 0 )
            {
                currentOrder = null;
            }
            else
            {
                int count = displayList.size();
                if ( currentOrder == null )
                {
                    currentOrder = displayList.get( count - 1 );
                    order = currentOrder;
                }
                else
                {
                    if ( !displayList.contains( currentOrder ) )
                    {
                        currentOrder = displayList.get( count - 1 );
                        order = currentOrder;
                    }
                    else
                    {
                        int index = displayList.indexOf( currentOrder );
                        if ( index == 0 )
                            currentOrder = null;
                        else
                        {
                            currentOrder = displayList.get( index - 1 );
                            order = currentOrder;
                        }
                    }
                }
            }

            return order;
        }

        /**
         * Order counterpart of hasNextInvoice.
         */
        public boolean hasNextOrder()
        {
            boolean hasNext = false;

            ArrayList<Order> displayList = getCurrentOrderList();
            if ( displayList.size() != 0 )
            {
                if ( currentOrder == null )
                {
                    hasNext = true;
                }
                else
                {
                    int index = displayList.indexOf( currentOrder );
                    if ( index < ( displayList.size() - 1 ) )
                        hasNext = true;
                }
            }

            return hasNext;
        }
        /**
         * Order counterpart of getNextInvoice: from the last entry it returns null, and the next
         * call returns the first.
         */
        public Order getNextOrder()
        {
            Order order = null;

            ArrayList<Order> displayList = getCurrentOrderList();
            if ( displayList.size() == 0 )
            {
                currentOrder = null;
            }
            else
            {
                if ( currentOrder == null )
                {
                    currentOrder = displayList.get( 0 );
                    order = currentOrder;
                }
                else
                {
                    if ( !displayList.contains( currentOrder ) )
                    {
                        currentOrder = displayList.get( 0 );
                        order = currentOrder;
                    }
                    else
                    {
                        int index = displayList.lastIndexOf( currentOrder );
                        if ( index == ( displayList.size() - 1 ) )
                            currentOrder = null;
                        else
                        {
                            currentOrder = displayList.get( index + 1 );
                            order = currentOrder;
                        }
                    }
                }
            }

            return order;
        }

        public CurrentContent getCurrentContent() {
            return currentContent;
        }
        /**
         * Switching content also moves a display that belongs to the other content to this
         * content's list view. A display already on this content, list or selected, is kept.
         * Switching to ORDER from SELECTED_INVOICE gives ORDER_LIST.
         */
        public void setCurrentContent(CurrentContent currentContent)
        {
            if ( currentContent.equals( CurrentContent.INVOICE ) )
            {
                if ( currentDisplay.equals( CurrentDisplay.ORDER_LIST ) ||
                     currentDisplay.equals( CurrentDisplay.SELECTED_ORDER ) )
                {
                    currentDisplay = CurrentDisplay.INVOICE_LIST;
                }
            }
            else
            {
                if ( currentDisplay.equals( CurrentDisplay.INVOICE_LIST ) ||
                     currentDisplay.equals( CurrentDisplay.SELECTED_INVOICE ) )
                {
                    currentDisplay = CurrentDisplay.ORDER_LIST;
                }
            }
            this.currentContent = currentContent;
        }

        public CurrentDisplay getCurrentDisplay() {
            return currentDisplay;
        }

        /**
         * Stored as given, with no check against currentContent.
         */
        public void setCurrentDisplay(CurrentDisplay currentDisplay) {
            this.currentDisplay = currentDisplay;
        }

        public Invoice.Type getCurrentInvoiceType() {
            return currentInvoiceType;
        }

        /**
         * Refreshes the filtered list first. The match uses indexOf, so the equal invoice from the
         * list, not the argument, becomes the cursor. No match or a null argument selects the
         * first filtered invoice, and an empty full or filtered list clears the cursor.
         */
        public void setCurrentInvoice( Invoice currentInvoice )
        {
            if ( ( invoiceList == null ) || ( invoiceList.size() == 0 ) )
                this.currentInvoice = null;
            else
            {
                currentInvoiceList = getCurrentInvoiceList();
                if ( ( currentInvoiceList == null ) || ( currentInvoiceList.size() == 0 ) )
                    this.currentInvoice = null;
                else
                {
                    if ( currentInvoice == null )
                    {
                        this.currentInvoice = currentInvoiceList.get( 0 );
                    }
                    else
                    {
                        int index = currentInvoiceList.indexOf( currentInvoice );
                        if ( index > -1 )
                            this.currentInvoice = currentInvoiceList.get( index );
                        else
                            this.currentInvoice = currentInvoiceList.get( 0 );
                    }
                }
            }
        }

        /**
         * Matches the invoice number exactly within the filtered list. An unmatched or null number
         * selects the first filtered invoice.
         */
        public void setCurrentInvoice( String invoiceNumber )
        {
            if ( ( invoiceList == null ) || ( invoiceList.size() == 0 ) )
                this.currentInvoice = null;
            else
            {
                currentInvoiceList = getCurrentInvoiceList();
                if ( ( currentInvoiceList == null ) || ( currentInvoiceList.size() == 0 ) )
                    this.currentInvoice = null;
                else
                {
                    if ( invoiceNumber != null )
                    {
                        Iterator<Invoice> it = currentInvoiceList.iterator();
                        while( it.hasNext() )
                        {
                            Invoice invoice = it.next();
                            if ( invoice.getInvoiceNumber().equals( invoiceNumber ) )
                            {
                                this.currentInvoice = invoice;
                                return;
                            }
                        }
                        this.currentInvoice = currentInvoiceList.get( 0 );
                    }
                    else
                        this.currentInvoice = currentInvoiceList.get( 0 );
                }
            }
        }

        /**
         * Same selection rules as setCurrentInvoice, plus the reference fallback below for an
         * order not found by equality.
         */
        public void setCurrentOrder( Order currentOrder )
        {
            if ( ( orderList == null ) || ( orderList.size() == 0 ) )
                this.currentOrder = null;
            else
            {
                currentOrderList = getCurrentOrderList();
                if ( ( currentOrderList == null ) || ( currentOrderList.size() == 0 ) )
                    this.currentOrder = null;
                else
                {
                    if ( currentOrder == null )
                    {
                        this.currentOrder = currentOrderList.get( 0 );
                    }
                    else
                    {
                        int index = currentOrderList.indexOf( currentOrder );
                        if ( index > -1 )
                            this.currentOrder = currentOrderList.get( index );
                        else
                        {
                            // An order still numbered by its reference takes the number of the listed order with that reference
                            if ( currentOrder.getOrderNumber().equals( currentOrder.getBidfoodReference() ) )
                            {
                                Iterator<Order> it = currentOrderList.iterator();
                                while( it.hasNext() )
                                {
                                    Order order = it.next();
                                    if ( order.getBidfoodReference().equals( currentOrder.getBidfoodReference() ) )
                                    {
                                        // The passed order object is renumbered to the listed
                                        // order's number, but the listed order becomes the cursor.
                                        currentOrder.updateOrderNumber( order.getOrderNumber() );
                                        this.currentOrder = order;
                                        return;
                                    }
                                }

                            }
                            this.currentOrder = currentOrderList.get( 0 );
                        }
                    }
                }
            }
        }
        /**
         * Matches either the order number exactly or the reference ignoring case, taking the first
         * such order in the filtered list; otherwise it takes the first filtered order.
         */
        public void setCurrentOrder( String orderNumber )
        {
            if ( ( orderList == null ) || ( orderList.size() == 0 ) )
                this.currentOrder = null;
            else
            {
                currentOrderList = getCurrentOrderList();
                if ( ( currentOrderList == null ) || ( currentOrderList.size() == 0 ) )
                    this.currentOrder = null;
                else
                {
                    if ( orderNumber != null )
                    {
                        Iterator<Order> it = currentOrderList.iterator();
                        while( it.hasNext() )
                        {
                            Order order = it.next();
                            if ( order.getOrderNumber().equals( orderNumber ) ||
                                 order.getBidfoodReference().equalsIgnoreCase( orderNumber ) )
                            {
                                this.currentOrder = order;
                                return;
                            }
                        }
                        this.currentOrder = currentOrderList.get( 0 );
                    }
                    else
                        this.currentOrder = currentOrderList.get( 0 );
                }
            }
        }

        /**
         * Only an actual change resets the display to INVOICE_LIST; setting the same type keeps
         * the current display.
         */
        public void setCurrentInvoiceType( Invoice.Type currentInvoiceType )
        {
            if ( !this.currentInvoiceType.equals( currentInvoiceType ) )
            {
                this.currentInvoiceType = currentInvoiceType;
                currentDisplay = CurrentDisplay.INVOICE_LIST;
            }
        }

        public Order.Status getCurrentOrderStatus() {
            return currentOrderStatus;
        }

        /**
         * Only an actual change resets the display to ORDER_LIST; setting the same status keeps
         * the current display.
         */
        public void setCurrentOrderStatus(Order.Status currentOrderStatus)
        {
            if ( !this.currentOrderStatus.equals( currentOrderStatus ) )
            {
                this.currentOrderStatus = currentOrderStatus;
                currentDisplay = CurrentDisplay.ORDER_LIST;
            }
        }

        public String getCurrentWarehouseCode() {
            return currentWarehouseCode;
        }

        /**
         * Change detection treats null as a value: null to null is no change, while null to a
         * code, or a code to null, is a change. A change sends the display back to the list view
         * of the current content.
         */
        public void setCurrentWarehouseCode( String currentWarehouseCode )
        {
            boolean changed = ( currentWarehouseCode == null ) ? ( this.currentWarehouseCode != null )
                    : !currentWarehouseCode.equals( this.currentWarehouseCode );
            this.currentWarehouseCode = currentWarehouseCode;
            if ( changed )
            {
                if ( currentContent.equals( CurrentContent.INVOICE ) )
                {
                    currentDisplay = CurrentDisplay.INVOICE_LIST;
                }
                else
                {
                    currentDisplay = CurrentDisplay.ORDER_LIST;
                }
            }
        }

        public ArrayList<Order> getOrderList() {
            return orderList;
        }

        public ArrayList<Invoice> getInvoiceList() {
            return invoiceList;
        }

        /**
         * True only while invoice content is shown with a selected invoice whose credit request is
         * REQUESTED. The cursor is read directly, without the filtered-list re-check.
         */
        public boolean hasCreditRequestToSubmit()
        {
            boolean creditToSubmit = false;
            if ( ( currentContent == CurrentContent.INVOICE ) && ( currentDisplay == CurrentDisplay.SELECTED_INVOICE ) )
            {
                if ( currentInvoice != null )
                {
                    if ( currentInvoice.getCreditRequestStatus() == Invoice.CreditRequest.Status.REQUESTED )
                    {
                        creditToSubmit = true;
                    }
                }
            }
            return creditToSubmit;

        }
        /**
         * Scans the full, unfiltered invoice list and returns the first invoice in list order
         * whose credit request is REQUESTED, or null if there is none.
         */
        public Invoice getInvoiceWithCreditRequestToSubmit()
        {
            Iterator<Invoice> iterator = invoiceList.iterator();
            Invoice creditInvoice = null;
            while( iterator.hasNext() )
            {
                Invoice invoice = iterator.next();
                if ( invoice.getCreditRequestStatus() == Invoice.CreditRequest.Status.REQUESTED )
                {
                    creditInvoice = invoice;
                    break;
                }
            }
            return creditInvoice;

        }
    }
}
