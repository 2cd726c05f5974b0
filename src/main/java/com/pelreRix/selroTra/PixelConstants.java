/*
 * Shared int, short and boolean constants, inherited together with ResultCodes by implementers
 * such as BaseDrawer, PainterFacade and Viewport.
 */
package com.pelreRix.selroTra;

public interface PixelConstants extends com.fenreren.selroTra.ResultCodes {
	
	short SHORT_CODE_THREE = 3;
	short SHORT_CODE_FOUR = 4;
	/**
	 * Same value as SHORT_CODE_THREE.
	 */
	short SHORT_CODE_THREE_ALT = 3;
	
	int FLAG_CLEAR = 0;
	int FLAG_SET = 1;
	int FLAG_TWO = 2;
	boolean FLAG_ENABLED = true;
	
	int MODE_ONE = 1;
	int MODE_TWO = 2;
	int MODE_FOUR = 4;
	int BIT_EIGHT = 8;
	/**
	 * Equal to 256, one more than the largest unsigned byte.
	 */
	int BYTE_LIMIT = 1 << BIT_EIGHT;
	int RGB_DEPTH_BITS = 24;
	
	/**
	 * Same bits as ALPHA_MASK.
	 */
	int ALPHA_OPAQUE = 0xff000000;
	int INDEX_THREE = 3;
	int MASK_SEVEN = 7;
	int INDEX_ZERO = 0;
	int INDEX_ONE = 1;
	
	boolean SWAP_ENABLED = true;
	
	/**
	 * Arabic presentation forms that text measuring and drawing group with the mark before them.
	 * COLOR_STEP_F holds the same value as PRESENTATION_FORMS_LAST.
	 */
	int PRESENTATION_FORMS_FIRST = 0xfe70;
	int PRESENTATION_FORMS_LAST = 0xfefc;
	int PRESENTATION_MARKS_FIRST = 0xfe70;
	int PRESENTATION_MARKS_LAST = 0xfe7f;
	int PRESENTATION_LETTERS_FIRST = 0xfe80;
	int COLOR_STEP_F = 0xfefc;
	
	int STATE_IDLE = 0;
	int STATE_RUNNING = 1;
	int STATE_DONE = 2;
	int STATE_ABORTED = 3;
	
	int PHASE_FOUR = 4;
	int ALPHA_MASK = 0xFF000000;
	int RED_MASK = 0x00FF0000;
	int GREEN_MASK = 0x0000FF00;
	/**
	 * Example: 0x80FF4020 & RED_MASK gives 0x00FF0000, and shifting that right by 16 gives 0xFF.
	 */
	int BLUE_MASK = 0x000000FF;
	
	int ROLE_NONE = 0;
	int ROLE_ONE = 1;
	int ROLE_TWO = 2;
	int ROLE_THREE = 3;
	int ROLE_FOUR = 4;
	int ROLE_FIVE = 5;
	
	int SIXTEEN = 16;
	int THIRTY_TWO = 32;
	int UNSET_VALUE = -1;
	int NIBBLE_MASK = 15;
	int BITS_48 = 48;
	
	int NO_FREE_SLOT = -5;
	/**
	 * Same value as NO_FREE_SLOT.
	 */
	int OFFSET_MINUS_FIVE_ALT = -5;
	
	int ORIGIN_ZERO = 0;
	int ORIGIN_ONE = 1;
	int ORIGIN_TWO = 2;
	
	int EIGHT = 8;
	int SIX = 6;
}
