/*
 * Checks Ball's motion maths on fixed-point values. It covers the time until a ball's edge meets
 * one cushion, the earliest impact and the bounce it causes, when two balls meet and how a
 * collision passes on speed, and friction bringing a ball to rest. Every ball comes from the ball
 * helper, at rest nowhere else.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BallTest {

    /**
     * Places a ball at whole-pixel coordinates with a raw velocity. A component of 256 is 1.0, one
     * pixel per unit of time, so a gap of n pixels gives a time of fromInt(n).
     */
    private static Ball ball(int x, int y, int dx, int dy) {
        Ball b = new Ball();
        b.setPosition(FixedPoint.fromInt(x), FixedPoint.fromInt(y));
        b.dx = dx;
        b.dy = dy;
        return b;
    }

    @Test
    public void timeToAHorizontalCushionOnlyAlongItsSegmentAndFacingSide() {
        // one pixel a unit: the ball's edge is 27 px below the top cushion at y 10
        Ball up = ball(30, 40, 0, -256);
        assertEquals(FixedPoint.fromInt(27), up.timeToHorizontalCushion(0));
        // Integer.MAX_VALUE means no impact, and this rising ball gets it from cushions 1 and 3.
        assertEquals(Integer.MAX_VALUE, up.timeToHorizontalCushion(1));
        assertEquals(Integer.MAX_VALUE, up.timeToHorizontalCushion(3));
        Ball down = ball(30, 40, 0, 256);
        // The first case puts the radius at 40 - 10 - 27 = 3, so the bottom cushion lies at y 40 +
        // 3 + 38 = 81.
        assertEquals(FixedPoint.fromInt(38), down.timeToHorizontalCushion(3));
        assertEquals(Integer.MAX_VALUE, down.timeToHorizontalCushion(0));
    }

    @Test
    public void timeToAVerticalCushionOnlyOnItsFacingSide() {
        Ball right = ball(100, 40, 256, 0);
        assertEquals(FixedPoint.fromInt(15), right.timeToVerticalCushion(4));
        assertEquals(Integer.MAX_VALUE, right.timeToVerticalCushion(5));
        Ball left = ball(100, 40, -256, 0);
        assertEquals(FixedPoint.fromInt(87), left.timeToVerticalCushion(5));
    }

    @Test
    public void bounceReversesTheComponentTowardTheCushionHit() {
        // earliestImpact keeps its running minima in these statics, so they must start at
        // Integer.MAX_VALUE before each ball, or one ball's result would carry into the next.
        Ball.minTimeX = Integer.MAX_VALUE;
        Ball.minTimeY = Integer.MAX_VALUE;
        Ball right = ball(100, 40, 256, 100);
        // The right cushion is 15 px off at 1.0, but the bottom one is 38 px off at 100/256 px a
        // unit, about 97 units, so only dx flips.
        right.bounce(right.earliestImpact());
        assertEquals(-256, right.dx);
        assertEquals(100, right.dy);
        Ball.minTimeX = Integer.MAX_VALUE;
        Ball.minTimeY = Integer.MAX_VALUE;
        Ball up = ball(30, 40, 50, -256);
        // The top cushion is 27 units off, far sooner than the right one at 50/256 px a unit, so
        // only dy flips.
        up.bounce(up.earliestImpact());
        assertEquals(50, up.dx);
        assertEquals(256, up.dy);
    }

    @Test
    public void ballsMeetWhenTheirGapClosesAndExchangeVelocity() {
        Ball cue = ball(40, 40, 256, 0);
        Ball object = ball(50, 40, 0, 0);
        // centres 10 px apart close to 6
        assertEquals(FixedPoint.fromInt(4), cue.ballCollisionTime(object));
        // Moving apart, or passing 10 px above with no closing speed in y, the gap never shrinks
        // to 6, so there is no meeting time.
        assertEquals(Integer.MAX_VALUE, ball(40, 40, -256, 0).ballCollisionTime(object));
        assertEquals(Integer.MAX_VALUE, ball(40, 30, 256, 0).ballCollisionTime(object));
        // At x 44 the centres are 6 apart, touching. Equal balls meeting head on swap their x
        // speeds.
        cue.setPosition(FixedPoint.fromInt(44), cue.y);
        cue.collide(object);
        assertEquals(0, cue.dx);
        assertEquals(256, object.dx);
        assertEquals(0, object.dy);
    }

    @Test
    public void frictionSlowsBothComponentsToRest() {
        Ball b = ball(60, 40, 1000, -1000);
        int steps = 0;
        // Runs until both components reach zero. The cap of 25 steps fails a friction that never
        // stops a speed of 1000.
        while (b.dx != 0 || b.dy != 0) {
            int dx = b.dx;
            b.applyFriction(200);
            assertTrue(b.dx < dx && b.dx >= 0 && b.dy <= 0);
            assertTrue(++steps < 25);
        }
    }
}
