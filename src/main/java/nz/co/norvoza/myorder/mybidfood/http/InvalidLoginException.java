package nz.co.norvoza.myorder.mybidfood.http;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * invalidLogin is null when parseInvalidLogin found no details (an unknown login id).
 */
public class InvalidLoginException extends Exception {

    // Member variables
    private InvalidLogin invalidLogin; // Information related to the invalid login

    // Constructor
    protected InvalidLoginException(InvalidLogin invalidLogin) {
        // Call super class and set member variables
        super("Invalid Login: " + invalidLogin);

        this.invalidLogin = invalidLogin;
    }

    public InvalidLogin getInvalidLogin() {
        return invalidLogin;
    }

    // Class representing the details of an invalid login
    // Its parameters are obtained from the server response in the JSON object representation
    public static class InvalidLogin {

        // JSON variables
        private static final String ERROR = "error";
        private static final String ERROR_DESCRIPTION = "error_description";
        private static final String INVALID_GRANT = "invalid_grant";
        private static final String LOGIN_ATTEMPTS = "LoginAttempts";
        private static final String MAX_LOGIN_ATTEMPTS = "MaxLoginAttempts";
        private static final String USER_DELETED = "UserDeleted";
        private static final String CUSTOMER_DELETED = "CustomerDeleted";
        private static final String ACTIVE = "Active";
        private static final String NO_ROLE = "NoRole";
        private static final String SUPPLIER_ROLE = "SupplierRole";
        // Member variables
        private int loginAttempts = 0;
        private int maxLoginAttempts = 10;
        private boolean userDeleted;
        private boolean customerDeleted;
        private boolean active;
        private boolean noRole;
        private boolean supplierRole;

        // Constructor
        private InvalidLogin() {
            // Not used - see method below for construction of object
        }

        // Method used to create invalid login object from json string
        protected static InvalidLogin parseInvalidLogin(String json) throws InvalidJSONException {

            // Variable declarations
            InvalidLogin invalidLogin = null;
            // Two stages: a bad or unexpected "error" part throws InvalidJSONException, while a
            // failure reading error_description returns null instead of throwing.
            JSONObject jObj;

            try {
                // Create object
                invalidLogin = new InvalidLogin();

                // Obtain first part of json - "error" section
                jObj = new JSONObject(json);
                // Missing "error" key, unparsable JSON, or an error other than invalid_grant
                // (compared ignoring case) all end as InvalidJSONException carrying the raw json.
                String error = jObj.getString(ERROR);

                // Check error string is what we expect it to be
                if (!error.toLowerCase().equals(INVALID_GRANT.toLowerCase())) {
                    throw new Exception("Wrong error string in InvalidLogin JSON object ("
                            + error + ")");
                }
            } catch (Exception exp) {
                // Throw new exception
                throw new InvalidJSONException("Exception in parse invalid login json object("
                        + exp.getMessage() + ")", json);
            }

            // Attempt to obtain extended information in json - "error_description" section
            try {
                // Create second json object of "error_description"
                JSONObject errorDescription = new JSONObject(jObj.getString(ERROR_DESCRIPTION));

                // Attempt to obtain information
                invalidLogin.loginAttempts = errorDescription.getInt(LOGIN_ATTEMPTS);
                // error_description is JSON nested inside a string value; all seven keys must be
                // present, since one missing key discards the whole object.
                invalidLogin.maxLoginAttempts = errorDescription.getInt(MAX_LOGIN_ATTEMPTS);
                invalidLogin.userDeleted = errorDescription.getBoolean(USER_DELETED);
                invalidLogin.customerDeleted = errorDescription.getBoolean(CUSTOMER_DELETED);
                invalidLogin.noRole = errorDescription.getBoolean(NO_ROLE);
                invalidLogin.supplierRole = errorDescription.getBoolean(SUPPLIER_ROLE);
                invalidLogin.active = errorDescription.getBoolean(ACTIVE);
            } catch (Exception exp) {
                // If we get an exception set invalid login to null
                invalidLogin = null;
            }

            // Return result
            return invalidLogin;
        }

        public int getLoginAttempts() {
            return loginAttempts;
        }

        public int getMaxLoginAttempts() {
            return maxLoginAttempts;
        }

        public boolean isUserDeleted() {
            return userDeleted;
        }

        public boolean isCustomerDeleted() {
            return customerDeleted;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isNoRole() {
            return noRole;
        }

        public boolean isSupplierRole() {
            return supplierRole;
        }

        /**
         * Gson skips static fields, so only the seven instance fields appear, e.g.
         * {"loginAttempts":3,"maxLoginAttempts":10,...}.
         */
        @Override
        public String toString() {
            // Use Gson library to convert object to json
            Gson gson = new Gson();

            // Return object as json
            return gson.toJson(this, getClass());
        }
    }
}
