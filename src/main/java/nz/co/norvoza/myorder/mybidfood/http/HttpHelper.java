package nz.co.norvoza.myorder.mybidfood.http;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPatch;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import static nz.co.norvoza.myorder.mybidfood.http.HttpConstants.HTTPS_PROTOCOL;
import static nz.co.norvoza.myorder.mybidfood.http.HttpConstants.LOGIN_HOST;
import static nz.co.norvoza.myorder.mybidfood.http.HttpConstants.LOGIN_ORIGIN_HEADER_VALUE;
import static nz.co.norvoza.myorder.mybidfood.http.HttpConstants.MYBIDFOOD_HOST;

/**
 * Builds requests for the site's hosts without executing them; every builder sends the same
 * browser-style headers and exactly one Authorization header.
 */
public class HttpHelper {

    // Constructor
    protected HttpHelper() {
    }

    // Build http get request (helper method)
    protected HttpGet buildHttpGet(String url, boolean loginPage, Authorization authorization) {

        // Variable declarations
        HttpGet getRequest = new HttpGet(url);

        // Add header values
        getRequest.addHeader("Accept", "*/*"); //Accept header
        // This header block is repeated verbatim in each builder below, so an edit must be made in
        // all of them.
        getRequest.addHeader("Accept-Encoding", "gzip, deflate"); //Accept encoding header
        getRequest.addHeader("Accept-Language", "\"\""); //Accept language header
        getRequest.addHeader("Cache-Control", "No-Cache"); //Cache control header
        getRequest.addHeader("Connection", "Keep-Alive"); //Connection header
        getRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko"); //Add user agent header

        // Authorization header - only obtain lock on authorization object if not null
        if (authorization != null) {
            // Reads the header value while holding the authorization object's monitor, so it waits
            // out any code synchronized on that same object.
            synchronized (authorization) {
                getRequest.addHeader("Authorization", authorization.getAuthorizationHeaderValue());
            }
        } else {
            getRequest.addHeader("Authorization", "Bearer null");
        }

        // If login page is requested, add specific entries to http header
        if (!loginPage) {
            // Host is set explicitly rather than taken from the URL, so the URL's host must agree
            // with the loginPage flag: false for MYBIDFOOD_HOST, true for LOGIN_HOST.
            getRequest.addHeader("Host", MYBIDFOOD_HOST);
            getRequest.addHeader("Referer", HTTPS_PROTOCOL + MYBIDFOOD_HOST + "/");
        } else {
            // Login requests also carry an Origin header, and the Referer still points at the main
            // site, not the login host.
            getRequest.addHeader("Host", LOGIN_HOST);
            getRequest.addHeader("Origin", LOGIN_ORIGIN_HEADER_VALUE);
            getRequest.addHeader("Referer", HTTPS_PROTOCOL + MYBIDFOOD_HOST + "/");
        }

        // Return completed http get request object
        return getRequest;
    }

    // Build Post request with given post data
    protected HttpPost buidFormUrlEncodedHttpPost(
            String url, boolean loginPage, ArrayList<BasicNameValuePair> postParams, Authorization authorization)
            throws UnsupportedEncodingException {

        // Variable declarations
        HttpPost postRequest = new HttpPost(url);

        // Add header values
        postRequest.addHeader("Accept", "*/*"); //Accept header
        postRequest.addHeader("Accept-Encoding", "gzip, deflate"); //Accept encoding header
        postRequest.addHeader("Accept-Language", "\"\""); //Accept language header
        postRequest.addHeader("Cache-Control", "No-Cache"); //Cache control header
        postRequest.addHeader("Connection", "Keep-Alive"); //Connection header
        postRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko"); //Add user agent header
        // Matches the UrlEncodedFormEntity body built from postParams below.
        postRequest.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());

        // Authorization header - only obtain lock on authorization object if not null
        if (authorization != null) {
            synchronized (authorization) {
                postRequest.addHeader("Authorization", authorization.getAuthorizationHeaderValue());
            }
        } else {
            postRequest.addHeader("Authorization", "Bearer null");
        }

        // If login page is requested, add specific entries to http header
        if (loginPage) {
            // Same header choice as buildHttpGet with the flag tested the other way round: true
            // selects LOGIN_HOST and adds Origin.
            postRequest.addHeader("Host", LOGIN_HOST);
            postRequest.addHeader("Origin", LOGIN_ORIGIN_HEADER_VALUE);
            postRequest.addHeader("Referer", HTTPS_PROTOCOL + MYBIDFOOD_HOST + "/");
        } else {
            // Set correct Hosts and Referer header
            postRequest.addHeader("Host", MYBIDFOOD_HOST);
            postRequest.addHeader("Referer", HTTPS_PROTOCOL + MYBIDFOOD_HOST + "/");
        }

        // Add entity
        UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(postParams);
        postRequest.setEntity(postEntity);

        // Return request
        return postRequest;
    }

    // Build Post request with given post data
    protected HttpPost buildJsonHttpPost(String url, String jsonStr, Authorization authorization)
            throws UnsupportedEncodingException {

        // Variable declarations
        HttpPost postRequest = new HttpPost(url);

        // Add header values
        postRequest.addHeader("Accept", "*/*"); //Accept header
        postRequest.addHeader("Accept-Encoding", "gzip, deflate"); //Accept encoding header
        postRequest.addHeader("Accept-Language", "\"\""); //Accept language header
        postRequest.addHeader("Cache-Control", "No-Cache"); //Cache control header
        postRequest.addHeader("Connection", "Keep-Alive"); //Connection header
        postRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko"); //Add user agent header
        // Unlike the GET and form builders, JSON and plain-text posts set no Host or Referer
        // header, so the host comes from the URL alone.
        postRequest.addHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset("UTF-8").toString());

        // Authorization header - only obtain lock on authorization object if not null
        if (authorization != null) {
            synchronized (authorization) {
                postRequest.addHeader("Authorization", authorization.getAuthorizationHeaderValue());
            }
        } else {
            postRequest.addHeader("Authorization", "Bearer null");
        }

        // Add entity
        StringEntity postEntity = new StringEntity(jsonStr, "UTF-8");
        // jsonStr must not be null: the StringEntity above rejects it, unlike the DELETE builders,
        // which skip a null body.
        postRequest.setEntity(postEntity);

        // Return request
        return postRequest;
    }

    // Build Post request with given post data (plain text)
    protected HttpPost buildPlainTextHttpPost(String url, String plainText, Authorization authorization)
            throws UnsupportedEncodingException {

        // Variable declarations
        HttpPost postRequest = new HttpPost(url);

        // Add header values
        postRequest.addHeader("Accept", "*/*"); //Accept header
        postRequest.addHeader("Accept-Encoding", "gzip, deflate"); //Accept encoding header
        postRequest.addHeader("Accept-Language", "\"\""); //Accept language header
        postRequest.addHeader("Cache-Control", "No-Cache"); //Cache control header
        postRequest.addHeader("Connection", "Keep-Alive"); //Connection header
        postRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko"); //Add user agent header
        // Plain-text variant of buildJsonHttpPost: same headers except Content-Type, again without
        // Host or Referer.
        postRequest.addHeader("Content-Type", ContentType.TEXT_PLAIN.withCharset("UTF-8").toString());

        // Authorization header - only obtain lock on authorization object if not null
        if (authorization != null) {
            synchronized (authorization) {
                postRequest.addHeader("Authorization", authorization.getAuthorizationHeaderValue());
            }
        } else {
            postRequest.addHeader("Authorization", "Bearer null");
        }

        // Add entity
        StringEntity postEntity = new StringEntity(plainText, "UTF-8");
        // plainText must not be null, for the same reason as in buildJsonHttpPost.
        postRequest.setEntity(postEntity);

        // Return request
        return postRequest;
    }

    // Build Patch request with given json data
    protected HttpPatch buildJsonHttpPatch(String url, String jsonStr, Authorization authorization)
            throws UnsupportedEncodingException {

        // Variable declarations
        HttpPatch patchRequest = new HttpPatch(url);

        // Add header values
        patchRequest.addHeader("Accept", "*/*"); //Accept header
        patchRequest.addHeader("Accept-Encoding", "gzip, deflate"); //Accept encoding header
        patchRequest.addHeader("Accept-Language", "\"\""); //Accept language header
        patchRequest.addHeader("Cache-Control", "No-Cache"); //Cache control header
        patchRequest.addHeader("Connection", "Keep-Alive"); //Connection header
        patchRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko"); //Add user agent header
        // PATCH and DELETE always target MYBIDFOOD_HOST; there is no login variant.
        patchRequest.addHeader("Host", MYBIDFOOD_HOST);
        patchRequest.addHeader("Referer", HTTPS_PROTOCOL + MYBIDFOOD_HOST + "/");
        patchRequest.addHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset("UTF-8").toString());

        // Authorization header - only obtain lock on authorization object if not null
        if (authorization != null) {
            synchronized (authorization) {
                patchRequest.addHeader("Authorization", authorization.getAuthorizationHeaderValue());
            }
        } else {
            patchRequest.addHeader("Authorization", "Bearer null");
        }

        // Add entity
        StringEntity patchEntity = new StringEntity(jsonStr, "UTF-8");
        patchRequest.setEntity(patchEntity);

        // Return request
        return patchRequest;
    }

    // Build Http DELETE request with jsonStr
    protected HttpDeleteWithBody buildJsonHttpDelete(String url, String jsonStr, Authorization authorization)
            throws UnsupportedEncodingException {

        // Variable declarations
        HttpDeleteWithBody deleteRequest = new HttpDeleteWithBody(url);

        // Add header values
        deleteRequest.addHeader("Accept", "*/*"); //Accept header
        deleteRequest.addHeader("Accept-Encoding", "gzip, deflate"); //Accept encoding header
        deleteRequest.addHeader("Accept-Language", "\"\""); //Accept language header
        deleteRequest.addHeader("Cache-Control", "No-Cache"); //Cache control header
        deleteRequest.addHeader("Connection", "Keep-Alive"); //Connection header
        deleteRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko"); //Add user agent header
        // Built on HttpDeleteWithBody, which accepts setEntity below; headers match
        // buildJsonHttpPatch.
        deleteRequest.addHeader("Host", MYBIDFOOD_HOST);
        deleteRequest.addHeader("Referer", HTTPS_PROTOCOL + MYBIDFOOD_HOST + "/");
        deleteRequest.addHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset("UTF-8").toString());

        // Authorization header - only obtain lock on authorization object if not null
        if (authorization != null) {
            synchronized (authorization) {
                deleteRequest.addHeader("Authorization", authorization.getAuthorizationHeaderValue());
            }
        } else {
            deleteRequest.addHeader("Authorization", "Bearer null");
        }

        // Add entity
        if (jsonStr != null) {
            // A null jsonStr sends the DELETE with no body at all, not an empty one.
            StringEntity deleteEntity = new StringEntity(jsonStr, "UTF-8");
            deleteRequest.setEntity(deleteEntity);
        }

        // Return request
        return deleteRequest;
    }

    // Build Http DELETE request with plain text
    protected HttpDeleteWithBody buildTextHttpDelete(String url, String plainText, Authorization authorization)
            throws UnsupportedEncodingException {

        // Variable declarations
        HttpDeleteWithBody deleteRequest = new HttpDeleteWithBody(url);

        // Add header values
        deleteRequest.addHeader("Accept", "*/*"); //Accept header
        deleteRequest.addHeader("Accept-Encoding", "gzip, deflate"); //Accept encoding header
        deleteRequest.addHeader("Accept-Language", "\"\""); //Accept language header
        deleteRequest.addHeader("Cache-Control", "No-Cache"); //Cache control header
        deleteRequest.addHeader("Connection", "Keep-Alive"); //Connection header
        deleteRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko"); //Add user agent header
        deleteRequest.addHeader("Host", MYBIDFOOD_HOST);
        deleteRequest.addHeader("Referer", HTTPS_PROTOCOL + MYBIDFOOD_HOST + "/");
        // Same as buildJsonHttpDelete except for the text/plain Content-Type.
        deleteRequest.addHeader("Content-Type", ContentType.TEXT_PLAIN.withCharset("UTF-8").toString());

        // Authorization header - only obtain lock on authorization object if not null
        if (authorization != null) {
            synchronized (authorization) {
                deleteRequest.addHeader("Authorization", authorization.getAuthorizationHeaderValue());
            }
        } else {
            deleteRequest.addHeader("Authorization", "Bearer null");
        }

        // Add entity
        if (plainText != null) {
            // Null plainText leaves the request without a body.
            StringEntity deleteEntity = new StringEntity(plainText, "UTF-8");
            deleteRequest.setEntity(deleteEntity);
        }

        // Return request
        return deleteRequest;
    }

    // Helper method to convert server response into string object
    protected String getTextResponseContent(HttpResponse response) throws IOException {

        // Variable declarations
        InputStreamReader is = new InputStreamReader(response.getEntity().getContent());
        // The reader above uses the platform default charset, and a response without an entity
        // fails there with a NullPointerException.
        BufferedReader rd = new BufferedReader(is);
        String line;
        StringBuffer result = new StringBuffer();
        String content;

        // Read response content into result StringBuffer
        while ((line = rd.readLine()) != null) {
            // readLine drops each line ending and "\n" is put back after every line, the last
            // included: "a\r\nb" reads as "a\nb\n", and an empty body gives "".
            result.append(line + "\n");
        }

        // Obtain response content as String object
        content = result.toString();

        // Close InputStreamReader
        is.close();
        rd.close();

        // Return response content
        return content;
    }
}
