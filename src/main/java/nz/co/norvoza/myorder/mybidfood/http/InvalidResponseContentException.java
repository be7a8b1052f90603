/*
 * Checked exception for a response whose body could not be accepted, keeping the URL, request
 * method, a description of the problem and the offending content both in its message and through
 * getters; the protected constructor limits creation to this package and its subclasses.
 */
package nz.co.norvoza.myorder.mybidfood.http;

public class InvalidResponseContentException extends Exception {

    private String description;
    private String invalidContent;
    private String requestMethod;
    private String url;

    protected InvalidResponseContentException(String url, String requestMethod, String description, String invalidContent) {
        super("Invalid http response body content: URL: " + url + " METHOD: " + requestMethod + " DESCRIPTION: " + description + " CONTENT: " + invalidContent);

        this.description = description;
        this.invalidContent = invalidContent;
        this.requestMethod = requestMethod;
        this.url = url;
    }

    public String getInvalidContent() {
        return invalidContent;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }
}
