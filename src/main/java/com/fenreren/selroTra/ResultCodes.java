package com.fenreren.selroTra;

/** Defines standard result codes.
*/
public interface ResultCodes {
	/** Signals that the operation is successful */
	int OK = 0;
	/** Signals that the requested data is not found */
	int NOT_FOUND = -1;
	/** Signals that the pipe is currently busy. */
	int BUSY = -2;
	/** Signals that the specified argument is invalid */
	int INVALID = -3;
	/** Signals that the operation fails. */
	int FAILED = -4;
}
