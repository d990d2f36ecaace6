/*
 * Moves billiard balls on a table bounded by six straight cushion segments, using integer
 * fixed-point arithmetic. earliestImpact scans segments 0–3 with timeToHorizontalCushion and
 * segments 4–5 with timeToVerticalCushion. It folds the times into the static minTimeX and
 * minTimeY, which every ball shares. bounce then compares a time against those statics to pick
 * which velocity component to flip. advance moves a ball, applyFriction slows it, and
 * ballCollisionTime with collide handle contact between two balls.
 */
package billiards;

public class Ball {

	/**
	 * Time horizon: a cushion is reported only if its contact distance lies within MAX_SPEED times
	 * the velocity component, computed with a plain int multiply rather than FixedPoint.mul.
	 */
	private static final int MAX_SPEED = 200;
	// Радиус биток в представлении с фиксированной точкой
	private static final int ballRadius;
	private static final int CUSHION_LIMIT;
	// Погрешность контакта в представлении с фиксированной точкой
	private static final int tolerance;
	// Флаги, определяющие сегменты карниза, с которыми может произойти
	// столкновение шара
	private static final int FLAG_LEFT;
	private static final int FLAG_RIGHT;
	private static final int FLAG_UP;
	private static final int FLAG_DOWN;
	public static final int SEGMENT_COUNT;
	public static final int FRICTION_SCALE;
	public static int minTimeX;
	public static int minTimeY;
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int number;
	public int pocketed;
	/**
	 * Inclusive index ranges into cushionSegments: rows 0 to 3 are constant-y rails and rows 4 to
	 * 5 are constant-x rails.
	 */
	public static final int cushionRanges[];
	/**
	 * Each row is {x1, y1, x2, y2}, and the static block converts it to fixed point. A segment's
	 * direction marks the side it faces: the top rails run left to right, the bottom rails right
	 * to left, the right rail downward and the left rail upward.
	 */
	public static int cushionSegments[][];

	public Ball() {
	}

	public void setPosition(int i, int j) {
		x = i;
		y = j;
	}

	/**
	 * The second argument's sign picks FLAG_LEFT or FLAG_RIGHT and the first's picks FLAG_UP or
	 * FLAG_DOWN, with zero counting as LEFT or UP; (5, -2) gives 1|8 = 9.
	 */
	public final int directionFlags(int i, int j) {
		int k = 0;
		k |= j <= 0 ? FLAG_LEFT : FLAG_RIGHT;
		k |= i <= 0 ? FLAG_UP : FLAG_DOWN;
		return k;
	}

	/**
	 * Returns the time until the ball's edge meets constant-y segment i, or Integer.MAX_VALUE for
	 * no hit. The segment's direction must match the motion, the ball must not already be past the
	 * line, and the x where the path crosses the line must lie in the segment widened by
	 * tolerance. Example: y=30, dy=-2, line at 10 and radius 3 give (10-30+3)/-2 = 8.5.
	 */
	public int timeToHorizontalCushion(int i) {
		if (dy == 0)
			return 0x7fffffff;
		int k = directionFlags(dx, dy);
		int l = cushionSegments[i][0];
		int i1 = cushionSegments[i][2];
		int j1 = cushionSegments[i][1];
		int k1 = Math.min(l, i1);
		int l1 = Math.max(l, i1);
		if ((k & FLAG_LEFT) != 0) {
			if (i1 - l < 0)
				return 0x7fffffff;
			if (y + ballRadius < j1)
				return 0x7fffffff;
			int i2;
			if (dx == 0)
				i2 = x;
			else
				i2 = x + FixedPoint.divide(FixedPoint.mul(j1 - y, dx), dy);
			if (i2 > l1 + tolerance)
				return 0x7fffffff;
			if (i2 < k1 - tolerance)
				return 0x7fffffff;
			if (dy * MAX_SPEED < j1 - y + ballRadius)
				return FixedPoint.divide(j1 - y + ballRadius, dy);
		} else {
			if (i1 - l > 0)
				return 0x7fffffff;
			if (y - ballRadius > j1)
				return 0x7fffffff;
			int j2;
			if (dx == 0)
				j2 = x;
			else
				j2 = x + FixedPoint.divide(FixedPoint.mul(j1 - y, dx), dy);
			if (j2 > l1 + tolerance)
				return 0x7fffffff;
			if (j2 < k1 - tolerance)
				return 0x7fffffff;
			if (dy * MAX_SPEED > j1 - y - ballRadius)
				return FixedPoint.divide(j1 - y - ballRadius, dy);
		}
		return 0x7fffffff;
	}

	/**
	 * Same test with the axes swapped: a constant-x segment, with falling y required when dx is
	 * not positive and rising y otherwise.
	 */
	public int timeToVerticalCushion(int i) {
		if (dx == 0)
			return 0x7fffffff;
		int k = directionFlags(dx, dy);
		int l = cushionSegments[i][1];
		int i1 = cushionSegments[i][3];
		int j1 = cushionSegments[i][0];
		int k1 = Math.min(l, i1);
		int l1 = Math.max(l, i1);
		if ((k & FLAG_UP) != 0) {
			if (i1 - l > 0)
				return 0x7fffffff;
			if (x + ballRadius < j1)
				return 0x7fffffff;
			int i2;
			if (dy == 0)
				i2 = y;
			else
				i2 = y + FixedPoint.divide(FixedPoint.mul(j1 - x, dy), dx);
			if (i2 > l1 + tolerance)
				return 0x7fffffff;
			if (i2 < k1 - tolerance)
				return 0x7fffffff;
			if (dx * MAX_SPEED < j1 - x + ballRadius)
				return FixedPoint.divide(j1 - x + ballRadius, dx);
		} else {
			if (i1 - l < 0)
				return 0x7fffffff;
			if (x - ballRadius > j1)
				return 0x7fffffff;
			int j2;
			if (dy == 0)
				j2 = y;
			else
				j2 = y + FixedPoint.divide(FixedPoint.mul(j1 - x, dy), dx);
			if (j2 > l1 + tolerance)
				return 0x7fffffff;
			if (j2 < k1 - tolerance)
				return 0x7fffffff;
			if (dx * MAX_SPEED > j1 - x - ballRadius)
				return FixedPoint.divide(j1 - x - ballRadius, dx);
		}
		return 0x7fffffff;
	}

	public int earliestImpact() {
		int i = 0x7fffffff;
		int j = 0x7fffffff;
		int k = 0x7fffffff;
		int l = 0x7fffffff;
		if (dx == 0 && dy == 0)
			return 0x7fffffff;
		for (int i1 = cushionRanges[0]; i1 <= cushionRanges[1]; i1++) {
			int j1 = timeToHorizontalCushion(i1);
			if (j1 < i)
				i = j1;
		}

		// This only ever lowers the shared minimum, so a smaller value left by an earlier call or
		// by another ball is returned unchanged.
		if (i < minTimeX)
			minTimeX = i;
		for (int k1 = cushionRanges[2]; k1 <= cushionRanges[3]; k1++) {
			int l1 = timeToVerticalCushion(k1);
			if (l1 < j)
				j = l1;
		}

		if (j < minTimeY)
			minTimeY = j;
		return Math.min(minTimeX, minTimeY);
	}

	public void advance(int i) {
		if (dx == 0 && dy == 0)
			return;
		x += FixedPoint.mul(dx, i);
		y += FixedPoint.mul(dy, i);
	}

	public void applyFriction(int i) {
		if (dx == 0 && dy == 0)
			return;
		// Scales the amount by 96/256, so 256 becomes 96.
		i = (i * FRICTION_SCALE) >> 8;
		int j = FixedPoint.mul(dx, dx);
		int k = FixedPoint.mul(dy, dy);
		int l = FixedPoint.sqrt(j + k);
		// Each component loses its own share of the speed l, so the slowdown acts along the
		// motion. Clamping at zero keeps a component from reversing sign.
		if (dx > 0) {
			dx -= FixedPoint.divide((dx * i) >> 8, l);
			dx = GameUtil.max(0, dx);
		} else if (dx < 0) {
			dx -= FixedPoint.divide((dx * i) >> 8, l);
			dx = GameUtil.min(0, dx);
		}
		if (dy > 0) {
			dy -= FixedPoint.divide((dy * i) >> 8, l);
			dy = GameUtil.max(0, dy);
		} else if (dy < 0) {
			dy -= FixedPoint.divide((dy * i) >> 8, l);
			dy = GameUtil.min(0, dy);
		}
	}

	void bounce(int i) {
		// A time that matches both minima flips only dy.
		if (i == minTimeX)
			dy = -dy;
		else if (i == minTimeY)
			dx = -dx;
	}

	int ballCollisionTime(Ball ball) {
		// The contact distance 6 is two radii of 3. Using the relative velocity (j,k) and offset
		// (l,i1) treats the other ball as fixed.
		int i = 3 + 3;
		int j = dx - ball.dx;
		int k = dy - ball.dy;
		int l = x - ball.x;
		int i1 = y - ball.y;
		if (j == 0 && k == 0)
			return 0x7fffffff;
		if (j == 0 && Math.abs(l) > FixedPoint.fromInt(i))
			return 0x7fffffff;
		if (k == 0 && Math.abs(i1) > FixedPoint.fromInt(i))
			return 0x7fffffff;
		int k1 = FixedPoint.mul(l, j);
		int l1 = FixedPoint.mul(i1, k);
		if (k1 > 0 && l1 > 0)
			return 0x7fffffff;
		if (k < 0 && i1 < -FixedPoint.fromInt(i))
			return 0x7fffffff;
		if (k > 0 && i1 > FixedPoint.fromInt(i))
			return 0x7fffffff;
		if (j < 0 && l < -FixedPoint.fromInt(i))
			return 0x7fffffff;
		if (j > 0 && l > FixedPoint.fromInt(i))
			return 0x7fffffff;
		int i2 = 0;
		if (j == 0)
			i2 = FixedPoint.mul(l, l);
		else if (k == 0)
			i2 = FixedPoint.mul(i1, i1);
		else {
			// j3 is where the relative-motion line crosses the other ball's x. The gap squared,
			// divided by 1 + slope², is the squared perpendicular miss distance.
			int j2 = FixedPoint.divide(k, j);
			int j3 = y + FixedPoint.mul(j2, -l);
			int l3 = ball.y - j3;
			i2 = FixedPoint.divide(FixedPoint.mul(l3, l3), FixedPoint.fromInt(1) + FixedPoint.mul(j2, j2));
		}
		if (i2 >= FixedPoint.mul(FixedPoint.fromInt(i), FixedPoint.fromInt(i)))
			return 0x7fffffff;
		int k2 = k1 + l1;
		if (k2 > 0)
			return 0x7fffffff;
		int k3 = FixedPoint.mul(j, j) + FixedPoint.mul(k, k);
		int l2 = (FixedPoint.mul(l, l) + FixedPoint.mul(i1, i1))
				- FixedPoint.fromInt(i * i);
		// The balls already overlap, so the method returns the raw value 1 instead of solving.
		if (l2 <= 0)
			return 1;
		// Takes the earlier root of |v|²t² + 2·k2·t + (gap² − 36) = 0.
		int i3 = FixedPoint.mul(k2, k2) - FixedPoint.mul(k3, l2);
		int i4 = FixedPoint.sqrt(i3);
		if (i4 < 0)
			return 0x7fffffff;
		else
			return FixedPoint.divide((-k2 - i4), k3);
	}

	/**
	 * Applies an equal-mass elastic response: in the other ball's frame, the normal part of the
	 * relative velocity passes to the other ball and the tangential part stays with this one. i1
	 * and j1 are divisors, so the two balls' positions and velocities must differ.
	 */
	void collide(Ball ball) {
		int i = dx - ball.dx;
		int j = dy - ball.dy;
		int k = ball.x - x;
		int l = ball.y - y;
		int i1 = FixedPoint.sqrt(FixedPoint.mul(i, i) + FixedPoint.mul(j, j));
		int j1 = FixedPoint.sqrt(FixedPoint.mul(k, k) + FixedPoint.mul(l, l));
		int k1 = FixedPoint.divide(k, j1);
		int l1 = FixedPoint.divide(l, j1);
		int i2 = FixedPoint.divide(i, i1);
		int j2 = FixedPoint.divide(j, i1);
		int k2 = FixedPoint.mul(FixedPoint.mul(k1, i2) + FixedPoint.mul(l1, j2),
				i1);
		int l2 = FixedPoint.mul(k2, k1);
		int i3 = FixedPoint.mul(k2, l1);
		int j3 = FixedPoint.mul(FixedPoint.mul(l1, i2) - FixedPoint.mul(k1, j2),
				i1);
		int k3 = FixedPoint.mul(j3, l1);
		int l3 = -FixedPoint.mul(j3, k1);
		// Reads ball.dx and ball.dy before they are updated below; reversing the order would use
		// the new values.
		dx = ball.dx + k3;
		dy = ball.dy + l3;
		ball.dx += l2;
		ball.dy += i3;
	}

	static {
		ballRadius = FixedPoint.fromInt(3);
		CUSHION_LIMIT = 181;
		tolerance = FixedPoint.fromInt(3);
		FLAG_LEFT = 1;
		FLAG_RIGHT = 2;
		FLAG_UP = 4;
		FLAG_DOWN = 8;
		SEGMENT_COUNT = 3;
		FRICTION_SCALE = 96;
		minTimeX = 0;
		minTimeY = 0;
		cushionRanges = (new int[] { 0, 3, 4, 5 });
		cushionSegments = (new int[][] { { 18, 10, 57, 10 }, { 71, 10, 110, 10 },
				{ 110, 81, 71, 81 }, { 57, 81, 18, 81 }, { 118, 18, 118, 73 },
				{ 10, 73, 10, 18 } });
		for (int i = 0; i < cushionSegments.length; i++)
			for (int j = 0; j < cushionSegments[i].length; j++)
				cushionSegments[i][j] = FixedPoint
						.fromInt(cushionSegments[i][j]);

	}
}
