/*
 * Starts the MIDlet twice on a file record store under a new home directory. It checks that the
 * JAD's APP-LANG sets the first start's language and that the second start reads back what the
 * first one saved.
 */
package billiards;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void aFirstStartTakesAppLangAndTheNextStartTheStoredSettings() throws Exception {
        // the record store lives in files under a home of this test's own
        File home = File.createTempFile("home", "");
        // The temp file is only a way to get a fresh path, so it is deleted and made a directory,
        // leaving the record store empty.
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "nineball.jad");
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: Nine Ball,,billiards.BilliardsMIDlet\nAPP-LANG: 1\n");
        writer.close();
        String[] options = { "--rms", "file", "--propertiesjad", jad.getPath() };

        // The main menu's title is the language-1 title, as APP-LANG asks.
        assertEquals("9\u7403", Phone.start(options).getTitle());
        // English, chosen in Options, is saved with the other settings
        Phone.setOption(1, 0);
        Phone.back();
        Phone.awaitList();
        // Position 5 is Quit. Key 5 then ends the credits, which saves the settings.
        Phone.choose(5);
        Phone.key(Phone.KEY_5);
        Phone.await("the MIDlet destroyed", new Phone.Condition() {
            public boolean holds() {
                return BilliardsMIDlet.instance == null;
            }
        });

        // The statics are set away from the saved values, so the asserts below can only pass if
        // the second start loads the store.
        BilliardsMIDlet.score = 2;
        BilliardsMIDlet.language = 1;
        BilliardsMIDlet.illumination = false;
        assertEquals("Nine Ball", Phone.start(options).getTitle());
        assertEquals(0, BilliardsMIDlet.score);
        assertEquals(0, BilliardsMIDlet.language);
        assertEquals(true, BilliardsMIDlet.illumination);
    }
}
