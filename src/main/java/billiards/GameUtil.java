/*
 * Static helpers for loading images from /res/, testing rectangle overlap, integer min, max and
 * abs, and picking random numbers in a range.
 */
package billiards;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameUtil {

	static final String resPath = "/res/";
	public static final Random random = new Random(System
			.currentTimeMillis());

	public static final Image loadImage(String s) {
		Image image = null;
		// On IOException the error is printed and null is returned.
		try {
			image = Image.createImage((new StringBuffer()).append(resPath)
					.append(s).toString());
		} catch (IOException e) {
			System.out.println((new StringBuffer())
					.append("Error loading image \"").append(s).append("\"")
					.toString());
		}
		return image;
	}

	public static final boolean rectsOverlap(int i, int j, int k, int l, int i1,
			int j1, int k1, int l1) {
		// The arguments are two x, y, width, height boxes. For positive sizes, the XOR on each
		// axis is true when the spans overlap.
		return ((i + k > i1) ^ (i >= i1 + k1)) && ((j + l > j1) ^ (j >= j1 + l1));
	}

	public static final int min(int i, int j) {
		return i >= j ? j : i;
	}

	public static final int max(int i, int j) {
		return i <= j ? j : i;
	}

	public static final int abs(int i) {
		return i > 0 ? i : -i;
	}

	/**
	 * Swaps reversed bounds and returns a value in [i, j] inclusive. -(l+1) maps negative values
	 * to nonnegative ones without overflowing on Integer.MIN_VALUE.
	 */
	public static final int randomRange(int i, int j) {
		if (i > j) {
			int k = i;
			i = j;
			j = k;
		}
		int l = random.nextInt();
		if (l < 0)
			l = -(l + 1);
		return i + l % (j + 1 - i);
	}

	public GameUtil() {
	}
}
