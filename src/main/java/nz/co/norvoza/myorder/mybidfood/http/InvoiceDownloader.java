/*
 * Queries the invoice and credit search API in 28-day windows that step backwards in time.
 * getFirstInvoiceList anchors the first window at lastDate, or leaves its end open when lastDate
 * is null, and getNextInvoiceList queries the current window. After each query, both methods shift
 * the shared startDate and endDate back 28 days, so getFirstInvoiceList must run first.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InvoiceDownloader {

    /**
     * Produces a four-digit year, month and day joined by hyphens for the startDate and endDate
     * query parameters.
     */
    private static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private Authorization authorization;
    /**
     * Bounds of the window queried next.
     */
    private Calendar startDate;
    private Calendar endDate;
    private Calendar lastDate;
    private OkHttpClient client;

    public InvoiceDownloader(Authorization authorization, Calendar lastDate) {
        this.authorization = authorization;
        if(this.startDate == null) {
            this.lastDate = lastDate;
        } else {
            this.lastDate = (Calendar)lastDate.clone();
        }
        client = new OkHttpClient();
    }

    public ArrayList<Invoice> getFirstInvoiceList() {
        // Example: lastDate at day D gives D-28 to D, then D-56 to D-28 on the next call; with no
        // lastDate the end is sent as undefined and the start is 28 days before now.
        if(lastDate == null) {
            endDate = null;
            startDate = Calendar.getInstance();
            startDate.add(Calendar.DAY_OF_YEAR, -28);
        } else {
            // Clones keep the add on startDate from changing lastDate, since Calendar is mutable.
            endDate = (Calendar) lastDate.clone();
            startDate = (Calendar) lastDate.clone();
            startDate.add(Calendar.DAY_OF_YEAR, -28);
        }
        ArrayList<Invoice> invoices = getInvoiceList(startDate, endDate);

        // A clone, so the following add on startDate does not also move endDate.
        endDate = (Calendar)startDate.clone();
        startDate.add(Calendar.DAY_OF_YEAR, -28);

        return invoices;
    }

    public ArrayList<Invoice> getNextInvoiceList() {

        // startDate must already be set by getFirstInvoiceList, or cloning it below throws
        // NullPointerException.
        ArrayList<Invoice> invoices = getInvoiceList(startDate, endDate);

        // Move the 28-day window further into the past
        endDate = (Calendar)startDate.clone();
        startDate.add(Calendar.DAY_OF_YEAR, -28);

        return invoices;
    }

    private ArrayList<Invoice> getInvoiceList(Calendar startDate, Calendar endDate) {

        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/account/GetPreviousInvoiceCreditSearch";

        HttpUrl.Builder httpBuider = HttpUrl.parse(url).newBuilder();
        httpBuider.addQueryParameter("invoiceOrCredit", String.valueOf(Invoice.Type.ALL.getCode()));
        httpBuider.addQueryParameter("accountSelected", "0");
        httpBuider.addQueryParameter("searchText", "");

        // A missing date is sent as the literal text undefined rather than leaving the parameter
        // out.
        String startDateStr = "undefined";
        if(startDate != null)
            startDateStr = SHORT_DATE_FORMAT.format(startDate.getTime());
        httpBuider.addQueryParameter("startDate", startDateStr);

        String endDateStr = "undefined";
        if(endDate != null)
            endDateStr = SHORT_DATE_FORMAT.format(endDate.getTime());
        httpBuider.addQueryParameter("endDate", endDateStr);

        Log.e("MyOrder", "URL: " + httpBuider.build().toString());

        Request request = new Request.Builder()
                .url(httpBuider.build())
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Encoding", "gzip, deflate")
                .addHeader("Accept-Language", "\"\"")
                .addHeader("Cache-Control", "No-Cache")
                .addHeader("Connection", "Keep-Alive")
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko")
                .addHeader("Host", "www.orderportal.example")
                .addHeader("Referer", "https://www.orderportal.example/")
                .addHeader("Authorization", authorization.getAuthorizationHeaderValue())
                .build();

        try {

            // execute blocks the calling thread until the response arrives, so this cannot run on
            // the Android main thread.
            Response response = client.newCall(request).execute();

            int statusCode = response.code();
            String responseBody = response.body().string();

            Log.i("MyOrder", "OkHttp response status code and body " + statusCode + "\n" + responseBody);

        } catch(Exception exp) {

            // Network and read failures end up here and are only logged, never passed on to the
            // caller.
            Log.e("MyOrder", "OkHttp request ", exp);

        }

        return null;
    }

}
