/*
 * Compile-time boolean switches and a channel count, inherited as constants by BaseDrawer,
 * PenState and Viewport.
 */
package com.pelreRix.selroTra;

public interface DisplayFlags {
	boolean FLAG_A_ON = true;
	boolean FLAG_B_OFF = false;
	boolean FLAG_C_OFF = false;
	boolean FLAG_D_OFF = false;
	boolean FLAG_E_OFF = false;
	boolean FLAG_F_ON = true;
	boolean FLAG_G_ON = true;
	boolean FLAG_H_OFF = false;
	int CHANNEL_COUNT = 4;
}
