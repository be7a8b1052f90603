/*
 * Checked exception with the fixed message "Service Unavailable" and no cause.
 */
package nz.co.norvoza.myorder.mybidfood.http;

public class ServiceUnavailableException extends Exception {

    public ServiceUnavailableException() {
        super("Service Unavailable");
    }
}
