/*
 * Brings the Phone harness to the main menu once, then checks the splash image index, the menu's
 * first and last item texts, and that a key sequence opens a screen showing a version.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends Phone {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Runs once for the whole class, so the test starts from the state this call leaves.
        toMainMenu();
    }

    @Test
    public void theSplashesEndAtTheFirstMissingImageThenTheMainMenuShowsItsItemsAndAbout() throws Exception {
        assertEquals("vive.png and d0.png shown, d1.png missing", 1, field("imageIndex"));
        assertEquals(Engine.getText(21), text(0));
        assertEquals(Engine.getText(74), text(screen().getItemCount() - 1));
        keys(2, 2, 2, 2);
        key(7);
        waitTitle(23);
        assertTrue(text(0).startsWith("Version "));
        key(6);
        waitTitle(8);
    }
}
