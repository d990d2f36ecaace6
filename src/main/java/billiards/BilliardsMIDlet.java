package billiards;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BilliardsMIDlet extends MIDlet {
    /**
     * Set in the constructor; exitApp and readAppInt use it, so they need the MIDlet built first.
     */
    public static BilliardsMIDlet instance = null; // static instance of this MIDlet
    private BilliardsCanvas gameCanvas = null;
    private Display display = null; // the display manager for this midlet

    public static final String storeName = "NineBallStore";
    public static RecordStore recordStore;
    /**
     * The ids assume the three records were added in this order to an empty store; saveSettings
     * overwrites them with the ids addRecord returns.
     */
    public static int scoreRecordId = 1;
    public static int languageRecordId = 2;
    public static int illuminationRecordId = 3;
    public static int score;
    public static int language;
    public static boolean illumination = true;

    public BilliardsMIDlet() {
        instance = this;
    }

    // The startApp() method is invoked by the system each time the
    // midlet is scheduled to be run.
    public void startApp() {
        // On the first time, create the actual game canvas.
        if (display == null) {
            // Sets the current Display for the Midlet to current MIDlet
            display = Display.getDisplay(this);
            // Creates a new BilliardsCanvas object to handle game and
            // play game
            gameCanvas = new BilliardsCanvas(display);
            // Runs only on the first start, so resuming after a pause keeps the same canvas.
            display.setCurrent(gameCanvas);
        }
    }

    // The pauseApp() method is invoked by the system each time the midlet is
    // paused.
    public void pauseApp() {
    }

    // The destroyApp() method is invoked by the system when the midlet
    // must terminate.
    public void destroyApp(boolean unconditional) {
    }

    // Exit the game
    public static void exitApp() {
        // signal app to terminate
        instance.destroyApp(true);
        // release all midlet resources
        instance.notifyDestroyed();
        instance = null;
    }

    public static void loadSettings() {
        // Each record holds 4 or 1 bytes; getRecord overwrites the buffer in place and dis.reset()
        // rewinds the stream to offset 0 to reread it.
        byte[] buffer = new byte[256];
        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // Opened with create=true, so the store exists for saveSettings, which opens without
            // creating.
            recordStore = RecordStore.openRecordStore(storeName, true);
            int records = recordStore.getNumRecords();
            // Any records at all are taken to mean all three exist.
            if (records > 0) {
                // best score
                recordStore.getRecord(scoreRecordId, buffer, 0);
                dis.reset();
                score = dis.readInt();
                // language
                recordStore.getRecord(languageRecordId, buffer, 0);
                dis.reset();
                language = dis.readInt();
                // illumination
                recordStore.getRecord(illuminationRecordId, buffer, 0);
                dis.reset();
                illumination = dis.readBoolean();
            } else {
                // language
                language = readAppInt("APP-LANG");
                // best score
                score = 0;
                // illumination
                illumination = true;
            }
        } catch (RecordStoreException e) {
            // could not read any saved scores
            System.out.println("RecordStoreException");
        } catch (IOException e) {
            System.out.println("IOException");
        } finally {
            // Closed on every path, a failed read included; the error from a store that did not
            // open is ignored. saveSettings closes the same way.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            int records = recordStore.getNumRecords();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            byte[] buffer;
            try {
                // best score
                bos.reset();
                dos.writeInt(score);
                dos.flush();
                buffer = bos.toByteArray();
                // On an empty store, records are appended in the order score, language,
                // illumination, matching the default ids.
                if (records == 0) {
                    scoreRecordId = recordStore.addRecord(buffer, 0,
                        buffer.length);
                } else {
                    recordStore.setRecord(scoreRecordId, buffer, 0,
                        buffer.length);
                }

                // language
                bos.reset();
                dos.writeInt(language);
                dos.flush();
                buffer = bos.toByteArray();
                if (records == 0) {
                    languageRecordId = recordStore.addRecord(buffer, 0,
                        buffer.length);
                } else {
                    recordStore.setRecord(languageRecordId, buffer, 0,
                        buffer.length);
                }

                // illumination
                bos.reset();
                dos.writeBoolean(illumination);
                dos.flush();
                buffer = bos.toByteArray();
                if (records == 0) {
                    illuminationRecordId = recordStore.addRecord(buffer, 0,
                        buffer.length);
                } else {
                    recordStore.setRecord(illuminationRecordId, buffer, 0,
                        buffer.length);
                }
            } catch (IOException e) {
                System.out.println("IOException");
            }
        } catch (RecordStoreNotFoundException e) {
            System.out.println("RecordStoreNotFoundException");
        } catch (RecordStoreException e) {
            System.out.println("RecordStoreException");
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    protected static int readAppInt(String name) {
        String property = instance.getAppProperty(name);
        if ((property == null) || (property.length() <= 0)) {
            return 0;
        } else {
            // A non-numeric value throws NumberFormatException, which loadSettings does not catch.
            return Integer.parseInt(property);
        }
    }
}
