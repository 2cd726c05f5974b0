/*
 * Compares references by identity alone; equals() is never called.
 */
package common.core;

/**
 * Reference comparisons.
 */
public class Refs {

	public static boolean same(Object a, Object b) {
		return a == b;
	}

	public static boolean differs(Object a, Object b) {
		return a != b;
	}
}
