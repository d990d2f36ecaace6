/*
 * Plays a whole match against the computer by reading the game state in a loop and answering only
 * on the human's turns. After a shot by the computer, the human's frame is cut short by setting up
 * the 9 over a pocket. It checks frame counts at each frame end and that a fresh game resets them.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SinglePlayerTest {

    @Test
    public void aMatchAgainstTheComputerThenANewGame() throws Exception {
        Phone.start();
        BilliardsCanvas.animating = false;
        // A fixed seed makes the computer's shots repeat from run to run.
        GameUtil.random.setSeed(7);
        Phone.choose("Single Player");
        Phone.awaitState(4);
        // The human's lag shot at power 6. The computer then takes its own.
        Phone.pressAtPower(6);
        int humanShots = 0;
        int computerShots = 0;
        boolean won = false;
        // The loop gives up after two minutes, and the won assertion below then fails.
        long end = System.currentTimeMillis() + 120000;
        while (!won && System.currentTimeMillis() < end) {
            int state = Phone.state();
            int current = Phone.intField("currentPlayer");
            if (state == 9 && current == 1) {
                // the computer has found its shot and runs up its power
                computerShots++;
                Phone.awaitState(8);
            } else if ((state == 7 || state == 14) && current == 0) {
                // Until the computer has had a shot, the human plays normally.
                if (computerShots > 0) {
                    // the 9 alone, in front of the bottom side pocket
                    Phone.clearTable();
                    Phone.place(9, 64, 76);
                    Phone.place(0, 64, 56);
                    // In state 14 the cue ball must be put down before the aim can be taken.
                    if (state == 14) {
                        Phone.key(Phone.KEY_5);
                        Phone.awaitState(7);
                    }
                    Phone.shoot(64, 76, 5);
                } else if (state == 14) {
                    Phone.key(Phone.KEY_5);
                    Phone.awaitState(7);
                    continue;
                } else {
                    Phone.key(Phone.KEY_5);
                    Phone.pressAtPower(3);
                }
                humanShots++;
                // Waits until the meter and the shot have passed, so the same turn is not answered
                // twice.
                Phone.await("the shot", new Phone.Condition() {
                    public boolean holds() throws Exception {
                        return Phone.state() != 8 && Phone.state() != 9;
                    }
                });
            } else if (state == 18) {
                // gameWon tells a match win from a frame win. Both reach state 18.
                won = ((Boolean) Phone.field(Phone.canvas(), "gameWon")).booleanValue();
                int frames = Phone.player(0).framesWon + Phone.player(1).framesWon;
                // a match of three frames is won with two
                assertEquals(won, Phone.player(0).framesWon == 2 || Phone.player(1).framesWon == 2);
                Phone.key(Phone.KEY_5);
                if (!won) {
                    Phone.await("the next frame", new Phone.Condition() {
                        public boolean holds() throws Exception {
                            return Phone.state() != 18;
                        }
                    });
                    // Leaving the frame-end state must not count the frame again.
                    assertEquals(frames, Phone.player(0).framesWon + Phone.player(1).framesWon);
                }
            }
            Thread.sleep(2);
        }
        assertTrue(won);
        assertTrue(humanShots > 0 && computerShots > 0);
        Phone.awaitList();
        assertEquals("Nine Ball", Phone.current().getTitle());
        // a new game starts after a finished match, chosen as slowly as a player does
        Thread.sleep(2000);
        // A new Single Player game from the finished match starts at the lag with zero frames.
        Phone.choose("Single Player");
        Phone.awaitState(4);
        assertEquals(0, Phone.player(0).framesWon);
    }
}
