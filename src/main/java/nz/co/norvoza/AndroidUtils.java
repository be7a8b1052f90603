package nz.co.norvoza;

import android.util.Patterns;

/**
 * Small checks on user input.
 */
public class AndroidUtils {

    /**
     * True for a well-formed email address, as Android's email pattern matches it.
     */
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
