/*
 * Drives the pause menu during a versus game. One test checks that Resume brings back the same
 * canvas, aim and player, and that a new game can start from the menu. The other checks that a
 * foul whose message runs out while the game is paused is counted only once.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {

    /**
     * MIDP key codes are the characters' codes: '4' is 52 and '9' is 57.
     */
    static final int KEY_4 = 52;
    static final int KEY_9 = 57;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static void newVersusGame() throws Exception {
        // During play the canvas shows, so key 9 first opens the menu that holds Versus.
        if (!(Phone.current() instanceof List)) {
            Phone.key(KEY_9);
            Phone.awaitList();
        }
        Phone.choose("Versus");
        // Unequal lag powers decide a first player, and the game moves on to state 7, where the
        // aim is taken.
        Phone.lag(5, 3);
        Phone.awaitState(7);
    }

    private static List pause() throws Exception {
        Phone.key(KEY_9);
        List menu = Phone.awaitList();
        // The pause menu has seven entries with Resume first.
        assertEquals(7, menu.size());
        assertEquals("Resume", menu.getString(0));
        return menu;
    }

    @Test
    public void resumeReturnsToTheSamePointOrANewGameStarts() throws Exception {
        newVersusGame();
        int aimX = Phone.intField("aimX");
        int player = Phone.intField("currentPlayer");
        pause();
        Phone.choose("Resume");
        // Resume must show the same canvas object again, still in state 7, with aim and player
        // unchanged.
        assertEquals(Phone.canvas(), Phone.current());
        assertEquals(7, Phone.state());
        assertEquals(aimX, Phone.intField("aimX"));
        assertEquals(player, Phone.intField("currentPlayer"));

        pause();
        Phone.choose("Single Player");
        Phone.awaitState(4);
    }

    @Test
    public void aPauseDuringTheFoulMessageCountsTheFoulOnce() throws Exception {
        newVersusGame();
        final GameState shooter = Phone.player(Phone.intField("currentPlayer"));
        // a direction key released after '5' no longer turns the aim
        Phone.display().keyPressed(KEY_4);
        // Only the press is sent, so the key counts as held until the release that follows the
        // '5'.
        Phone.await("the key held", new Phone.Condition() {
            public boolean holds() {
                return BilliardsCanvas.moveLeft;
            }
        });
        Phone.key(Phone.KEY_5);
        Phone.display().keyReleased(KEY_4);
        // too soft to reach the rack: a foul
        Phone.pressAtPower(1);
        Phone.await("the foul message", new Phone.Condition() {
            public boolean holds() {
                return shooter.fouls == 1;
            }
        });
        assertFalse(BilliardsCanvas.moveLeft);
        pause();
        // the foul message's second passes on the Introduction screen
        Phone.choose("Introduction");
        Thread.sleep(1500);
        Phone.back();
        Phone.awaitList();
        Phone.choose("Resume");
        // Back on the canvas the game reaches state 14, and fouls is still 1, so the message's end
        // is not counted twice.
        Phone.awaitState(14);
        assertEquals(1, shooter.fouls);
    }
}
