/*
 * Plays single rule cases on one versus game started once. Each test sets balls by hand on a
 * cleared table, shoots through Phone, and checks the foul count, the game state and where balls
 * end up. Tests run in any order, so each begins with aim(), which takes the game from whatever
 * state the last test left.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules, played through the game between two human players. */
public class RulesTest {

    static final int KEY_3 = 51;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // A fixed seed makes the game's random choices repeat from run to run.
        GameUtil.random.setSeed(3);
        Phone.choose("Versus");
        Phone.lag(5, 3);
    }

    /** Brings the game to a player's aim with no fouls counted, and returns that player. */
    private static int aim() throws Exception {
        // States 7, 14 and 18 are the points where a shot is awaited, the cue ball is put down
        // after a foul, or a frame has ended.
        Phone.await("a player's turn", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.state() == 7 || Phone.state() == 14 || Phone.state() == 18;
            }
        });
        // Key 5 puts the cue ball down or starts the next frame, and both lead on to state 7.
        if (Phone.state() != 7) {
            Phone.key(Phone.KEY_5);
            Phone.awaitState(7);
        }
        // Fouls carry over between tests, so both counts are cleared to make three-foul cases
        // start from zero.
        Phone.player(0).fouls = 0;
        Phone.player(1).fouls = 0;
        Phone.clearTable();
        return Phone.intField("currentPlayer");
    }

    /** Shoots and waits for the turn to be handed on; returns the foul count of the shooter. */
    private static int play(int x, int y, int power) throws Exception {
        // The shooter is taken before the shot, since currentPlayer changes once the turn passes.
        GameState shooter = Phone.player(Phone.intField("currentPlayer"));
        Phone.shoot(x, y, power);
        Phone.await("the shot judged", new Phone.Condition() {
            public boolean holds() throws Exception {
                // A shot without a foul ends in state 7 with the other player to shoot. Any other
                // turn change shows as state 14 or 18.
                return Phone.state() == 14 || Phone.state() == 18
                        || Phone.state() == 7 && Phone.player(Phone.intField("currentPlayer")) != shooter;
            }
        });
        return shooter.fouls;
    }

    @Test
    public void aShotIsAFoulWithoutACushionOrPocket() throws Exception {
        int player = aim();
        // The cue ball sits 8 px left of ball 1, a gap of 2, so even power 1 reaches it but sends
        // nothing to a cushion.
        Phone.place(1, 52, 45);
        Phone.place(0, 44, 45);
        assertEquals(1, play(52, 45, 1));
        assertEquals(14, Phone.state());
        assertEquals(1 - player, Phone.intField("currentPlayer"));
    }

    @Test
    public void aFirstContactWithAHigherBallIsAFoulAndThePocketedNineIsRespotted() throws Exception {
        aim();
        Phone.place(1, 100, 20);
        Phone.place(9, 64, 70);
        Phone.place(0, 64, 50);
        // Ball 1 is far from the path, so the cue ball's first contact is the 9 while the 1 is
        // still on the table.
        assertEquals(1, play(64, 70, 5));
        assertEquals(0, Phone.ball(9).pocketed);
        // After the foul the 9 is back on the table at (47, 42).
        assertEquals(FixedPoint.fromInt(47), Phone.ball(9).x);
        assertEquals(FixedPoint.fromInt(42), Phone.ball(9).y);
    }

    @Test
    public void aPocketedCueBallIsAFoulAndComesBackOnItsSpot() throws Exception {
        aim();
        // the cue ball glances off ball 1 straight down into the side pocket
        Phone.place(1, 70, 60);
        Phone.place(0, 44, 40);
        assertEquals(1, play(64, 60, 5));
        assertEquals(14, Phone.state());
        assertEquals(0, Phone.ball(0).pocketed);
        // The pocketed cue ball returns at (100, 42).
        assertEquals(FixedPoint.fromInt(100), Phone.ball(0).x);
        assertEquals(FixedPoint.fromInt(42), Phone.ball(0).y);
    }

    @Test
    public void threeFoulsInARowLoseTheFrame() throws Exception {
        int player = aim();
        int wins = Phone.player(1 - player).framesWon;
        // Two fouls are preset, so this soft shot with no ball to hit is the third.
        Phone.player(player).fouls = 2;
        Phone.place(0, 64, 45);
        // Three fouls reach state 18 and give the frame to the other player.
        assertEquals(3, play(64, 30, 1));
        assertEquals(18, Phone.state());
        assertEquals(wins + 1, Phone.player(1 - player).framesWon);
        // the frame winner breaks the next frame
        Phone.key(Phone.KEY_5);
        // Key 5 starts the next frame, and the winner of the last one is to shoot.
        Phone.awaitState(7);
        assertEquals(1 - player, Phone.intField("currentPlayer"));
    }

    @Test
    public void theCueBallInHandIsNotPutDownOnAnotherBall() throws Exception {
        aim();
        Phone.place(1, 60, 45);
        Phone.place(0, 64, 30);
        play(64, 20, 1);
        assertEquals(14, Phone.state());
        // At (62, 46) the cue ball's centre is about 2 px from ball 1's, under the 6 px of two
        // radii, so key 5 must leave the state at 14.
        Phone.place(0, 62, 46);
        Phone.key(Phone.KEY_5);
        Thread.sleep(300);
        assertEquals(14, Phone.state());
        // At (80, 46) it is 20 px clear, so the ball is put down and play returns to state 7.
        Phone.place(0, 80, 46);
        Phone.key(Phone.KEY_5);
        Phone.awaitState(7);
    }

    /** The cue ball's speed across the cushion's axis once it has come off a cushion. */
    private static int spinOff(int x, int y, int towardX, int towardY) throws Exception {
        aim();
        Phone.place(0, x, y);
        // spin 5, the most to the right
        Phone.key(KEY_3);
        Phone.key(KEY_3);
        Phone.shoot(towardX, towardY, 3);
        final Ball cue = Phone.ball(0);
        // A shot along y shows the push in dx, and one along x shows it in dy.
        final boolean alongX = x == towardX;
        Phone.await("the push", new Phone.Condition() {
            public boolean holds() {
                return (alongX ? cue.dx : cue.dy) != 0;
            }
        });
        return alongX ? cue.dx : cue.dy;
    }

    @Test
    public void spinPushesAlongTheCushionTheCueBallComesOff() throws Exception {
        // 2 spin steps of 500, against the direction each cushion's segment runs
        int offBottom = spinOff(38, 50, 38, 60);
        // Each side stays within two steps of 500 and takes the negative sign.
        assertTrue(offBottom < 0 && offBottom >= -1000);
        int offLeft = spinOff(40, 45, 30, 45);
        assertTrue(offLeft < 0 && offLeft >= -1000);
    }
}
