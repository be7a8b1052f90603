/*
 * Holds the signed-in user's profile as returned by the login server's userinfo endpoint.
 * getFromMyBidfood sends an authorized GET, refreshing the Authorization on 401 responses up to a
 * fixed count. On a 200 response it builds an instance through parseUserInfo, which fills every
 * field from the JSON body. The getters expose the parsed values, isPasswordExpired derives expiry
 * from the last change date and the expiry days, and toString writes a subset back as JSON under
 * the same keys.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UserInfo implements Serializable {

    private static final String USER_INFO_FILENAME = "userinfo";
    /**
     * Matches the server timestamp once its fractional seconds are cut off; toString also formats
     * with it.
     */
    private static final String PASSWORD_CHANGED_DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * JSON keys of the userinfo response, shared by parseUserInfo and toString.
     */
    private static final String NAME = "name";
    private static final String GIVEN_NAME = "given_name";
    private static final String FAMILY_NAME = "family_name";
    private static final String EMAIL = "email";
    private static final String USER_ID = "UserID";
    private static final String ACCOUNT = "Account";
    private static final String PASSWORD_EXPIRY_DAYS = "PasswordExpiryDays";
    private static final String DATE_PASSWORD_LAST_CHANGED = "DatePasswordLastChanged";
    private static final String DEMO_USER = "DemoUser";
    private static final String BRANCH_ID = "BranchId";
    private static final String USER_ROLE = "UserRole";
    private static final String HAS_BRANCH_CUSTOMISATION = "HasBranchCustomisation";
    private static final String IS_EXPIRATION_CHECKED = "IsExpirationChecked";
    private static final String IS_SHADOW_USER = "IsShadowUser";
    private static final String IS_ALLOWED_FOR_SHADOW_LOGIN = "IsAllowedForShadowLogin";
    private static final String REORDER_ENABLED = "ReorderEnabled";
    private static final String PHANTOM_ACCOUNT_CODE = "PhantomAccountCode";
    private static final String PHANTOM_USER_NAME = "PhantomUsersName";



    private String name;
    private String givenName;
    private String familyName;
    private String email;
    private int userId;
    private int account;
    private int passwordExpiryDays;
    private Date passwordLastChanged;
    private boolean demoUser;
    private int branchId;
    private int userRole;
    private boolean hasBranchCustomisation;
    private boolean isExpirationChecked;
    private boolean isShadowUser;
    private boolean isAllowedForShadowLogin;
    private boolean reorderEnabled;
    private String phantomAccountCode;
    private String phantomUsersName;


    /**
     * Private, so code outside the class gets instances from getFromMyBidfood, which fills them
     * through parseUserInfo.
     */
    private UserInfo() {
    }

    /**
     * Each loop pass builds a fresh request with the current auth. A 401 refreshes auth and
     * retries, so with MAX_REFRESH_ATTEMPT of n there are at most n refreshes and n + 1 requests
     * before InvalidAuthorizationException. Any status other than 200 or 401 fails at once with
     * InvalidResponseCodeException.
     */
    protected static UserInfo getFromMyBidfood(HttpClient httpClient, Authorization auth) throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.LOGIN_HOST) + "/core/connect/userinfo";
        try {
            int refreshAttempt = 0;
            while(true) {
                HttpHelper httpHelper = new HttpHelper();
                HttpGet getRequest = httpHelper.buildHttpGet(url, true, auth);
                HttpResponse response = httpClient.execute(getRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                // The body is read before releaseConnection, while the response is still tied to
                // the connection; it is read for every status, though only a 200 uses it.
                String content = httpHelper.getTextResponseContent(response);
                getRequest.releaseConnection();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.parseUserInfo(content);
                    return userInfo;
                } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (refreshAttempt >= Authorization.MAX_REFRESH_ATTEMPT) {
                        throw new InvalidAuthorizationException(url, "GET", statusCode);
                    } else {
                        refreshAttempt++;
                        auth.refresh(httpClient);
                    }
                } else {
                    throw new InvalidResponseCodeException(url, "GET", statusCode);
                }
            }
        } catch (IOException exp) {
            throw new HttpConnectionException(url, "GET", exp);
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidRequestException exp) {
            throw exp;
        } catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, "GET", exp.getDescription(), exp.getJsonString());
        }
    }

    /**
     * Every key is required: a missing key or a wrong type throws inside JSONObject and is
     * reported as InvalidJSONException with the raw body. Fields set before the failure stay set,
     * but the caller never returns that instance.
     */
    private void parseUserInfo(String json) throws InvalidJSONException {
        try {
            JSONObject jObj = new JSONObject(json);
            this.name = jObj.getString(NAME);
            this.givenName = jObj.getString(GIVEN_NAME);
            this.familyName = jObj.getString(FAMILY_NAME);
            this.email = jObj.getString(EMAIL);
            this.userId = jObj.getInt(USER_ID);
            this.account = jObj.getInt(ACCOUNT);
            this.passwordExpiryDays = jObj.getInt(PASSWORD_EXPIRY_DAYS);
            this.branchId = jObj.getInt(BRANCH_ID);

            // Drop the fractional seconds before parsing
            String dateStr = jObj.getString(DATE_PASSWORD_LAST_CHANGED);
            // The timestamp must contain a '.'; without one, lastIndexOf gives -1, substring
            // throws and parsing fails. For a value shaped like yyyy-MM-ddTHH:mm:ss.fff,
            // everything from the last '.' on is cut, and SimpleDateFormat reads the rest in the
            // default time zone.
            int index = dateStr.lastIndexOf(".");
            dateStr = dateStr.substring(0, index);
            this.passwordLastChanged = new SimpleDateFormat(PASSWORD_CHANGED_DATETIME_PATTERN).parse(dateStr);
            this.demoUser = jObj.getBoolean(DEMO_USER);
            this.hasBranchCustomisation = jObj.getBoolean(HAS_BRANCH_CUSTOMISATION);
            this.isAllowedForShadowLogin = jObj.getBoolean(IS_ALLOWED_FOR_SHADOW_LOGIN);
            this.isExpirationChecked = jObj.getBoolean(IS_EXPIRATION_CHECKED);
            this.isShadowUser = jObj.getBoolean(IS_SHADOW_USER);
            this.phantomAccountCode = jObj.getString(PHANTOM_ACCOUNT_CODE);
            this.phantomUsersName = jObj.getString(PHANTOM_USER_NAME);
            this.reorderEnabled = jObj.getBoolean(REORDER_ENABLED);
            this.userRole = jObj.getInt(USER_ROLE);
        } catch (Exception exp) {
            throw new InvalidJSONException("Exception when parsing UserInfo json object", json);
        }
    }

    public String getName() {
        return name;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmail() {
        return email;
    }

    public int getUserId() {
        return userId;
    }

    public int getAccount() {
        return account;
    }

    public int getPasswordExpiryDays() { return passwordExpiryDays; }

    public Date getPasswordLastChanged() { return passwordLastChanged; }

    public int getBranchId() {
        return branchId;
    }

    public int getUserRole() {
        return userRole;
    }

    public boolean hasBranchCustomisation() {
        return hasBranchCustomisation;
    }

    public boolean isExpirationChecked() {
        return isExpirationChecked;
    }

    public boolean isShadowUser() { return isShadowUser; }

    public boolean isAllowedForShadowLogin() { return isAllowedForShadowLogin; }

    public boolean isReorderEnabled() {
        return reorderEnabled;
    }

    public boolean isDemoUser() {
        return demoUser;
    }

    public String getPhantomAccountCode() {
        return phantomAccountCode;
    }

    public String getPhantomUsersName() {
        return phantomUsersName;
    }

    /**
     * Expiry is the last change time plus passwordExpiryDays whole days in milliseconds. The L
     * suffixes keep the product in long; for example, 90 days is 7,776,000,000 ms, beyond the int
     * range. A current time exactly at expiry counts as expired.
     */
    public boolean isPasswordExpired() {
        long now = new Date().getTime();
        long exprireTime = passwordLastChanged.getTime() + (((passwordExpiryDays * 24L) * 60L * 60L) * 1000L);
        return now >= exprireTime;
    }

    @Override
    public String toString() {
        // Only name, given and family names, email, user id, account, expiry days and the last
        // change date are written. If anything throws, for example formatting a null
        // passwordLastChanged, the result stays "{}".
        String result = "{}";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put(NAME, this.name)
                    .put(GIVEN_NAME, this.givenName)
                    .put(FAMILY_NAME, this.familyName)
                    .put(EMAIL, this.email)
                    .put(USER_ID, new Integer(this.userId))
                    .put(ACCOUNT, new Integer(this.account))
                    .put(PASSWORD_EXPIRY_DAYS, new Integer(this.passwordExpiryDays))
                    .put(DATE_PASSWORD_LAST_CHANGED, new SimpleDateFormat(PASSWORD_CHANGED_DATETIME_PATTERN).format(passwordLastChanged));
            result = jObj.toString();
        } catch (Exception exp) {
        }
        return result;
    }
}
