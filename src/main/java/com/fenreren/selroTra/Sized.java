package com.fenreren.selroTra;

/** This interface allows to query information about the receiver size.
 *
 */
public interface Sized {
	/** Returns the receiver size.
	 * @return receiver's size
	 */
	int size();
}
