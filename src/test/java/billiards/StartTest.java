/*
 * Checks that keys skip the splash quickly and that the main menu lists its six entries in order.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void aKeySkipsTheSplashThenTheMainMenuShows() throws Exception {
        List menu = Phone.start();
        // left alone, the splash runs for over four seconds
        assertTrue(System.currentTimeMillis() - Phone.splashShown < 3000);
        assertEquals("Nine Ball", menu.getTitle());
        String[] entries = { "Single Player", "Versus", "Introduction", "Options", "About", "Quit" };
        assertEquals(entries.length, menu.size());
        // Each entry is compared by position, so order matters as well as the labels.
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }
}
