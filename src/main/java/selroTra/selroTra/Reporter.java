/*
 * Writes the message as one line to standard error and carries on.
 */
package selroTra.selroTra;

/**
 * Reports a non-fatal problem.
 */
public class Reporter {

	public static void report(String message) {
		System.err.println(message);
	}
}
