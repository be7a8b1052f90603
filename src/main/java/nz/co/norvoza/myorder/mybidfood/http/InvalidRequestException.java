package nz.co.norvoza.myorder.mybidfood.http;

import cz.msebera.android.httpclient.entity.ContentType;

/**
 * Describes a rejected request; bodyContentType and requestBody may be null and print in the
 * message as "NULL" and an empty string. The body is rendered with its own toString.
 */
public class InvalidRequestException extends Exception {

    // Member variables
    private String url; // Url of the http request which caused the invalid request exception
    private String requestMethod; // Http request method
    private ContentType bodyContentType; // Content type of the http request body
    private Object requestBody; // Request body object

    // Constructor
    protected InvalidRequestException(String url, String requestMethod,
                                      ContentType bodyContentType, Object requestBody) {
        // Call super class and set member variables
        super("Invalid http request: URL: " + url
                + " METHOD: " + requestMethod
                + " BODY_CONTENT_TYPE: " + (bodyContentType == null ? "NULL" : bodyContentType.getMimeType())
                + " REQUEST_BODY: " + (requestBody == null ? "" : requestBody.toString()));

        this.url = url;
        this.requestMethod = requestMethod;
        this.bodyContentType = bodyContentType;
        this.requestBody = requestBody;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public ContentType getBodyContentType() {
        return bodyContentType;
    }

    public Object getRequestBody() {
        return requestBody;
    }
}
