/*
 * Quits from the main menu into the scrolling credits. It cuts them short with a key and checks
 * that the MIDlet is destroyed and the emulator is back at its launcher.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class QuitTest {

    @Test
    public void quitScrollsTheCreditsUntilAKeyThenTheMidletIsDestroyed() throws Exception {
        Phone.start();
        Phone.choose("Quit");
        final CreditsScreen credits = (CreditsScreen) Phone.current();
        assertEquals(" Technical Writers", credits.creditLines[7]);
        assertEquals(" Producer", credits.creditLines[14]);
        Phone.await("the credits scrolling", new Phone.Condition() {
            public boolean holds() {
                // A scroll offset under 40 shows the credits have begun to move.
                return CreditsScreen.scrollY < 40;
            }
        });
        Phone.key(Phone.KEY_5);
        Phone.await("the MIDlet destroyed", new Phone.Condition() {
            public boolean holds() {
                return BilliardsMIDlet.instance == null;
            }
        });
        // The key stopped the scroll before it passed -100.
        assertTrue(CreditsScreen.scrollY > -100);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
