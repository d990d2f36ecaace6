/*
 * Checks FixedPoint arithmetic with 8 fractional bits, so 256 is 1.0. It covers multiplying,
 * square roots, and division that saturates to the int limits on a zero divisor or on overflow.
 */
package billiards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedPointTest {

    @Test
    public void mulTakesTwoFixedPointValues() {
        // 1.5 times 2.0
        assertEquals(FixedPoint.fromInt(3), FixedPoint.mul(384, 512));
    }

    @Test
    public void divideByZeroAndOverflowSaturate() {
        // 768 / 512 is 3.0 / 2.0, giving 1.5, raw 384.
        assertEquals(384, FixedPoint.divide(768, 512));
        assertEquals(Integer.MAX_VALUE, FixedPoint.divide(5, 0));
        assertEquals(Integer.MIN_VALUE, FixedPoint.divide(-5, 0));
        // too large to shift: a divisor under 1.0 overflows, a larger one divides its whole part
        assertEquals(Integer.MAX_VALUE, FixedPoint.divide(1 << 24, 128));
        // 1 << 24 is 65536.0 and 128 is 0.5, so the quotient 131072.0 is out of the int range for
        // either sign.
        assertEquals(Integer.MIN_VALUE, FixedPoint.divide(-(1 << 24), 128));
        // 65536.0 divided by 2.0 gives 32768.0, raw 1 << 23.
        assertEquals(1 << 23, FixedPoint.divide(1 << 24, 512));
    }

    @Test
    public void sqrtConvergesAndLeavesValuesUpToOne() {
        assertEquals(FixedPoint.fromInt(3), FixedPoint.sqrt(FixedPoint.fromInt(9)));
        assertEquals(FixedPoint.fromInt(10), FixedPoint.sqrt(FixedPoint.fromInt(100)));
        assertEquals(-5, FixedPoint.sqrt(-5));
    }
}
