package billiards;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.splash.SplashScreen;

/** Starts the MIDlet in MicroEmulator's headless runner and drives it as a player does. */
class Phone {

    static final int KEY_5 = 53;
    static long splashShown;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet as the phone does and skips the splash with two keys. */
    static List start(String... options) throws Exception {
        String[] args = new String[options.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = "billiards.BilliardsMIDlet";
        Headless.main(args);
        await("the splash", new Condition() {
            public boolean holds() {
                return current() instanceof SplashScreen;
            }
        });
        splashShown = System.currentTimeMillis();
        // the first key skips the intro image, the second ends the animation
        key(KEY_5);
        key(KEY_5);
        return awaitList();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    /** Waits for a list that answers keys: the game sets its listener just after showing it. */
    static List awaitList() throws Exception {
        final Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        await("a list", new Condition() {
            public boolean holds() throws Exception {
                return current() instanceof List && listener.get(current()) != null;
            }
        });
        return (List) current();
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /**
     * Gives a command to a screen from a thread of its own, as the phone's event thread does, and
     * waits for the screen it leads to.
     */
    static void command(final Command command, final Displayable screen) throws Exception {
        new Thread() {
            public void run() {
                display().commandAction(command, screen);
            }
        }.start();
        await("the next screen", new Condition() {
            public boolean holds() {
                return current() != screen;
            }
        });
    }

    /** Selects an entry of the current list, as Enter does. */
    static void choose(int index) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        command(List.SELECT_COMMAND, list);
    }

    static void choose(String label) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Presses the Back soft key of the current screen. */
    static void back() throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        command((Command) ((Vector) commands.invoke(screen)).elementAt(0), screen);
    }

    /** Opens Options and sets one of its lists (0 frames, 1 language, 2 illumination). */
    static List setOption(int option, int choice) throws Exception {
        choose(3);
        awaitList();
        choose(option);
        awaitList().setSelectedIndex(choice, true);
        back();
        return awaitList();
    }

    static DataInputStream record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(BilliardsMIDlet.storeName, false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static BilliardsCanvas canvas() throws Exception {
        return (BilliardsCanvas) field(BilliardsMIDlet.instance, "gameCanvas");
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int intField(String name) throws Exception {
        return ((Integer) field(canvas(), name)).intValue();
    }

    static void setIntField(String name, int value) throws Exception {
        Field f = BilliardsCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(canvas(), value);
    }

    static int state() throws Exception {
        return intField("gameState");
    }

    static void awaitState(final int state) throws Exception {
        await("game state " + state, new Condition() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        });
    }

    static GameState player(int i) throws Exception {
        return ((GameState[]) field(canvas(), "players"))[i];
    }

    static Ball ball(int i) throws Exception {
        return ((Ball[]) field(canvas(), "tableBalls"))[i];
    }

    /** Puts a ball at rest on the table at pixel (x, y). */
    static void place(int i, int x, int y) throws Exception {
        Ball b = ball(i);
        b.setPosition(FixedPoint.fromInt(x), FixedPoint.fromInt(y));
        b.dx = 0;
        b.dy = 0;
        b.pocketed = 0;
    }

    /** Takes every object ball off the table, out of the way. */
    static void clearTable() throws Exception {
        for (int i = 1; i < 10; i++) {
            place(i, -50, -50);
            ball(i).pocketed = 2;
        }
    }

    /** Presses '5' just after the power meter steps to this power, a step ahead of the next one. */
    static void pressAtPower(final int power) throws Exception {
        await("power " + (power + 10) % 11, new Condition() {
            public boolean holds() throws Exception {
                return intField("powerLevel") == (power + 10) % 11;
            }
        });
        await("power " + power, new Condition() {
            public boolean holds() throws Exception {
                return intField("powerLevel") == power;
            }
        });
        key(KEY_5);
    }

    /** In the aiming state: aims at pixel (x, y), starts the power meter and shoots at this power. */
    static void shoot(int x, int y, int power) throws Exception {
        setIntField("aimX", FixedPoint.fromInt(x));
        setIntField("aimY", FixedPoint.fromInt(y));
        key(KEY_5);
        pressAtPower(power);
    }

    /** Lag: both players shoot their lag ball at these powers. */
    static void lag(int first, int second) throws Exception {
        awaitState(4);
        pressAtPower(first);
        awaitState(5);
        pressAtPower(second);
    }
}
