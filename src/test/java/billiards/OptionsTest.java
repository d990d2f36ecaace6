/*
 * Changes each Options setting on one MIDlet started once for the class. Each test checks the
 * static value the game now uses and the record it saved in the record store.
 */
package billiards;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options are reached by position, since the language option renames them. */
public class OptionsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * After Phone.setOption has left Options, backs out to the main menu and waits for it to take
     * keys. It returns the Options list as it stood when left.
     */
    private static List set(int option, int choice) throws Exception {
        List options = Phone.setOption(option, choice);
        Phone.back();
        Phone.awaitList();
        return options;
    }

    @Test
    public void setNumbersKeepsTheFrameCount() throws Exception {
        set(0, 2);
        assertEquals(2, BilliardsMIDlet.score);
        assertEquals(2, Phone.record(BilliardsMIDlet.scoreRecordId).readInt());
    }

    @Test
    public void languageSwitchesTheMenusAtOnceAndIsKept() throws Exception {
        List options = set(1, 1);
        // The Options title and the main menu title both change in the same step, with no restart.
        assertEquals("\u8bbe\u7f6e", options.getTitle());
        assertEquals("9\u7403", Phone.current().getTitle());
        assertEquals(1, Phone.record(BilliardsMIDlet.languageRecordId).readInt());
    }

    @Test
    public void illuminationOffIsKept() throws Exception {
        set(2, 0);
        assertEquals(false, BilliardsMIDlet.illumination);
        assertEquals(false, Phone.record(BilliardsMIDlet.illuminationRecordId).readBoolean());
    }
}
