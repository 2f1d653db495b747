/*
 * Provides random-number helpers, a string splitter, and integer sine and cosine in units of
 * 1/256. The trig functions fold any angle into 0..90 degrees and interpolate a 10-degree table.
 * All random helpers share one Random instance.
 */
package com.alneFen.game;

import java.util.Random;
import java.util.Vector;

public final class MathUtil {

	static Random random = new Random();

	// Sine of 0..90 degrees in 10 degree steps, scaled by 256.
	private static final short[] sinTable = new short[] { 0, 44, 88, 128,
			165, 196, 222, 241, 252, 256 };

	/**
	 * Returns a value from 0 to upper inclusive.
	 */
	public static int randomUpTo(int upper) {
		return Math.abs(random.nextInt()) % (upper + 1);
	}

	/**
	 * The bounds may come in either order and both are inclusive. Equal bounds return that value
	 * without using the generator.
	 */
	public static int randomBetween(int first, int second) {
		if (first != second) {
			if (first > second) {
				int tmp = first;
				first = second;
				second = tmp;
			}

			int diff = second - first;
			first = Math.abs(random.nextInt()) % (diff + 1) + first;
		}

		return first;
	}

	public static boolean coinFlip() {
		return randomBetween(0, 99) < 50;
	}

	/**
	 * Tokens are trimmed, and empty ones are dropped, so repeated delimiters never yield blank
	 * entries. A carriage return just before a delimiter is cut off, which lets CRLF text split on
	 * "\n".
	 */
	static String[] split(String source, String delim) {
		int pos = 0;
		boolean done = false;
		Vector tokens = new Vector();

		while (!done) {
			int idx = source.indexOf(delim, pos);
			if (idx == -1) {
				idx = source.length();
				done = true;
			}

			int end = idx;
			if ((idx > 0) && (source.charAt(idx - 1) == '\r')) {
				end--;
			}

			String token = source.substring(pos, end);
			token = token.trim();
			if (!token.equals("")) {
				tokens.addElement(token);
			}

			pos = idx + delim.length();
		}

		String[] out = new String[tokens.size()];
		tokens.copyInto(out);
		return out;
	}

	/**
	 * Succeeds with a chance of 1 in chance: 1 always succeeds, 4 succeeds one time in four, and 0
	 * or less never does.
	 */
	public static boolean rollChance(int chance) {
		return (chance > 0) && (1 >= randomBetween(1, chance));
	}

	/**
	 * For a negative number the minus sign is counted as a digit.
	 */
	public static int digitCount(int num) {
		return Integer.toString(num).length();
	}

	/**
	 * Angles are first reduced to 0..359, then mirrored into 0..90 with the sign set by quadrant.
	 * For example, sin(135) looks up 45 and gets 165 + (196 - 165) * 5 / 10 = 180.
	 */
	public static int sin(int angle) {
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}

		if (angle <= 90)
			return lookupSin(angle);
		if (angle <= 180) {
			return lookupSin(180 - angle);
		}

		if (angle <= 270) {
			return -lookupSin(angle - 180);
		}

		return -lookupSin(360 - angle);
	}

	public static int cos(int angle) {
		return sin(angle + 90);
	}

	/**
	 * Whole tens read the table directly, which also covers 90 without reading past the end. Other
	 * angles interpolate linearly, and the integer division rounds toward zero.
	 */
	private static int lookupSin(int angle) {
		if (angle % 10 == 0) {
			return sinTable[(angle / 10)];
		}
		int lo = sinTable[(angle / 10)];
		int range = sinTable[(angle / 10 + 1)] - lo;
		int offset = range * (angle % 10);
		return lo + offset / 10;
	}
}
