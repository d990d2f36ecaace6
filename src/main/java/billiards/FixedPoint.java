package billiards;

/*
 * * Fixed point handling for no-floating point implementatons *
 * */
public class FixedPoint {
    static final int ONE = 1;
    // our fixed pointed value stored as an integer
    int value;

    public FixedPoint() {
    }

    // set fixed point value from integer
    public FixedPoint(int base) {
        // Stores the raw value: this gives 5 for 5, while setValue(5) gives 1280 (5.0).
        value = base;
    }

    public void setValue(int x) {
        value = fromInt(x);
    }

    // convert an integer to a fixed point number
    public static int fromInt(int x) {
        // 8 fractional bits: 256 is 1.0.
        return x << 8;
    }

    // convert a fixed point number back to an integer
    public static int toInt(int x) {
        return x >> 8;
    }

    // multiply two fixed point numbers
    public static int mul(final int a, final int b) {
        // Drops 4 bits of each operand to keep the product in range; e.g. 384 (1.5) times 512
        // (2.0) gives 24*32 = 768 (3.0).
        return (a >> 4) * (b >> 4);
    }

    // divides by two fixed point numbers
    // does clever things to avoid zero divide exceptions
    // and integer overflow
    public static int divide(int a, int b) {
        if (b == 0) {
            return a >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        }
        // Within this range, a << 8 still fits in 32 bits.
        if (-8388608 <= a && a <= 8388607) {
            return ((a << 8) / b);
        } else if (b < 256 && b >= -256) {
            return (a >= 0) ^ (b > 0) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        } else {
            return a / (b >> 8);
        }
    }

    // calculate the square root of a fixed point number
    // using the Newton / Raphson method
    public static int sqrt(final int a) {
        if (a <= 1) {
            return a;
        }
        // number of iterations
        final int REPS = 8;
        // original guess of the square root (256 is 1 in fixed point)
        int estimate = (a + 256) >> 1;
        for (int i = 0; i < REPS; ++i) {
            // take the average of the upper and the lower bounds
            estimate = (estimate + divide(a, estimate)) >> 1;
        }
        return estimate;
    }
}
