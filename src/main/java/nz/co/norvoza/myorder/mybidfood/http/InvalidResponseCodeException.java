/*
 * Checked exception recording the URL, request method and HTTP status of a rejected response, both
 * in its message and through getters; the protected constructor limits creation to this package
 * and its subclasses.
 */
package nz.co.norvoza.myorder.mybidfood.http;

public class InvalidResponseCodeException extends Exception {

    private int statusCode;
    private String requestMethod;
    private String url;

    protected InvalidResponseCodeException(String url, String requestMethod, int statusCode) {
        super("Invalid http response status code: URL: " + url + " METHOD: " + requestMethod + " STATUS CODE: " + statusCode);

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
