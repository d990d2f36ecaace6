/*
 * Opens the Introduction and About forms from the main menu and gathers their text. It then checks
 * that Back returns to the main menu.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Waits for a form titled with the entry's label and joins its items' texts. The cast expects
     * every item to be a StringItem. Back must then show the main menu again.
     */
    private static String open(final String entry) throws Exception {
        Phone.choose(entry);
        Phone.await(entry, new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof Form && entry.equals(Phone.current().getTitle());
            }
        });
        Form form = (Form) Phone.current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        Phone.back();
        // The main menu's title confirms Back went there and not to another list.
        assertEquals("Nine Ball", Phone.awaitList().getTitle());
        return text.toString();
    }

    @Test
    public void introductionShowsTheHelpAndBackReturns() throws Exception {
        assertTrue(open("Introduction").contains("Press # key 9 to call the main menu."));
    }

    @Test
    public void aboutShowsVersionRightsAndContactAndBackReturns() throws Exception {
        String about = open("About");
        assertTrue(about.contains("Ver.: 1.0"));
        assertTrue(about.contains("All Rights Reserved"));
        assertTrue(about.contains("Send mail to customerservice@games.example"));
    }
}
