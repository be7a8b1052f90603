package nz.co.norvoza.myorder.mybidfood.http;

/**
 * Carries the url, method and status code of a request refused for its authorization; the message
 * is built from the same three values.
 */
public class InvalidAuthorizationException extends Exception {

    // Member variables
    private int statusCode; // Status code as a result of the invalid authorization
    private String requestMethod; // Http request method
    private String url; // Url of the request which caused an invalid authorization exception

    // Constructor
    protected InvalidAuthorizationException(String url, String requestMethod, int statusCode) {
        // Call super class and set member variables
        super("Invalid authorization. URL: " + url + " METHOD: " + requestMethod + " STATUS CODE: " + statusCode);
        this.statusCode = statusCode;
        this.requestMethod = requestMethod;
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }
}
