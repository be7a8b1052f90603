package nz.co.norvoza.myorder.mybidfood.http;

import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.IOException;
import java.io.Serializable;

/**
 * The user's own details for a login: account name and code, first and last name, email, phone
 * and mobile. Every field starts as "" and is never null, because the database binds each one
 * with bindString.
 */
public class MyBidfoodAccount implements Serializable {
    private String loginId;
    private String accountName = "";
    private String accountCode = "";
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String phone = "";
    private String mobile = "";

    public MyBidfoodAccount(String loginId) {
        this.loginId = loginId;
    }

    /**
     * Signs in on its own client and builds the account from what the shop serves for the login,
     * as OnlineShop.createDefaultMyBidfoodAccount does: names and email from the user info,
     * account code and name from the primary warehouse account. Any failure is thrown; null is
     * never returned.
     */
    public static MyBidfoodAccount getMyBidfoodAccount(String loginId, String password)
            throws HttpConnectionException, InvalidRequestException, InvalidLoginException,
            InvalidAuthorizationException, InvalidResponseCodeException,
            InvalidResponseContentException, ServiceUnavailableException {
        CloseableHttpClient client = HttpClientBuilder.create().build();
        try {
            Authorization auth = Authorization.getFromMyBidfood(client, loginId, password, false);
            UserInfo userInfo = UserInfo.getFromMyBidfood(client, auth);

            MyBidfoodAccount account = new MyBidfoodAccount(userInfo.getName());
            account.setFirstName(userInfo.getGivenName());
            account.setLastName(userInfo.getFamilyName());
            account.setEmail(userInfo.getEmail());
            for (WarehouseAccount wa : WarehouseAccount.getWarehouseAccounts(client, auth).values()) {
                if (wa.isPrimaryAccount()) {
                    account.setAccountCode(wa.getAccountCode());
                    account.setAccountName(wa.getAccountName());
                    break;
                }
            }
            return account;
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Takes every detail of the other account, keeping this instance.
     */
    public void copy(MyBidfoodAccount account) {
        this.loginId = account.loginId;
        this.accountName = account.accountName;
        this.accountCode = account.accountCode;
        this.firstName = account.firstName;
        this.lastName = account.lastName;
        this.email = account.email;
        this.phone = account.phone;
        this.mobile = account.mobile;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
