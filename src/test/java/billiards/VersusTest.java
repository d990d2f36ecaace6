package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class VersusTest {

    @Test
    public void aTiedLagIsPlayedAgainThenTwoPlayersTakeTurns() throws Exception {
        Phone.start();
        Phone.choose("Versus");
        // equal powers leave both lag balls at the same x
        Phone.lag(5, 5);
        Phone.await("the lag judged", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.state() != 5 && Phone.state() != 6;
            }
        });
        assertNotEquals(7, Phone.state());
        Phone.lag(5, 3);
        Phone.awaitState(7);
        int first = Phone.intField("currentPlayer");
        for (int shot = 1; shot <= 2; shot++) {
            // too soft to reach the rack: a foul, and the other player has the ball in hand
            Phone.shoot(59, 42, 1);
            Phone.awaitState(14);
            assertEquals((first + shot) % 2, Phone.intField("currentPlayer"));
            Phone.key(Phone.KEY_5);
            Phone.awaitState(7);
        }
    }
}
