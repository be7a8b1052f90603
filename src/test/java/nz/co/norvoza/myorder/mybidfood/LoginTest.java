package nz.co.norvoza.myorder.mybidfood;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void firstLoginAnswersTheSetupAndShowsTheOrderForms() {
        MainActivity main = loginToMain();
        String screen = texts(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Daily Fresh"));
        assertTrue(screen, screen.contains("Milk Standard 2L"));
    }
}
