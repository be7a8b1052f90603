package nz.co.norvoza.myorder.mybidfood.http;

import java.io.Serializable;

/**
 * A local account registered by the user: username, password, email and the address it belongs
 * to. Accounts sort by username, ignoring case, as the LocalAccount table keys them.
 */
public class LocalAccount implements Serializable, Comparable<LocalAccount> {
    private String username;
    private String password;
    private String email;
    private String url;

    public LocalAccount(String username, String password, String email, String url) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(LocalAccount another) {
        return username.compareToIgnoreCase(another.username);
    }
}
