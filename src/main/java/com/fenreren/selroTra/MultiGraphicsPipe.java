package com.fenreren.selroTra;

import selroTra.selroTra.ByteSource;

/**
 * Graphics pipe that forwards each call to the pipe registered for the given layer.
 */
public class MultiGraphicsPipe extends GraphicsPipeBase {

	/** The layer pipes
	 */
	public BufferManager[] pipes;

	/** Builds an empty multi graphics pipe.
	 * @param length determines how many layers this pipe can contain
	 */
	public MultiGraphicsPipe(int length) {
		// Slots start as null. Forwarding methods index pipes[layerId] with no check, so an
		// unregistered id throws NullPointerException and an out-of-range id throws
		// ArrayIndexOutOfBoundsException. prepare and reset come from the base class and never
		// reach the registered pipes.
		this.pipes= new BufferManager[length];
	}

	/** Registers a new pipe for a layer.
	 * @param id layer identifier
	 * @param pipe pipe to register for this layer. it cannot be registered twice
	 * @return false if the specified id is out of range or if a pipe is already registered at this position
	 */
	public boolean registerPipe(int id, BufferManager pipe) {
		// This range check exists only here. Because pipes is public, slots written directly skip
		// it.
		if(id >= 0 && id < this.pipes.length) {
			// The first registration wins. Registering null returns true but leaves the slot
			// empty, so a later registration still succeeds.
			if(this.pipes[id] == null) {
				this.pipes[id]= pipe;
				return true;
			}
		}
		return false;
	}

	/**
	 * Each call passes the same global layerId to the pipe that owns it.
	 */
	public void clear(int layerId, boolean flush) {
		this.pipes[layerId].clear(layerId, flush);
	}

	public void blinkCursor(int layerId) {
		this.pipes[layerId].blinkCursor(layerId);
	}

	public void drawChars(int layerId, int xstart, int ystart,
			char[] txt, int offset, int len, boolean append) {
		this.pipes[layerId].drawChars(layerId, xstart, ystart, txt, offset, len, append);
	}


	public void drawBytes(int layerId, int xstart, int ystart,
			ByteSource txt, int offset, int len, boolean append) {
		this.pipes[layerId].drawBytes(layerId, xstart, ystart, txt, offset, len, append);
	}

	public int getBacklight(int layerId) {
		return this.pipes[layerId].getBacklight(layerId);
	}

	public int getContrast(int layerId) {
		return this.pipes[layerId].getContrast(layerId);
	}

	public int getHeight(int layerId) {
		return this.pipes[layerId].getHeight(layerId);
	}

	public int getNumberOfColors(int layerId) {
		return this.pipes[layerId].getNumberOfColors(layerId);
	}

	public int getColor(int layerId, int position) {
		return this.pipes[layerId].getColor(layerId, position);
	}

	public int getWidth(int layerId) {
		return this.pipes[layerId].getWidth(layerId);
	}

	public boolean hasBacklight(int layerId) {
		return this.pipes[layerId].hasBacklight(layerId);
	}

	public void hideCursor(int layerId) {
		this.pipes[layerId].hideCursor(layerId);
	}

	public boolean isColor(int layerId) {
		return this.pipes[layerId].isColor(layerId);
	}

	public void moveScrolls(int layerId) {
		this.pipes[layerId].moveScrolls(layerId);
	}
	
	public void deleteScroll(int layerId, int slot) {
		this.pipes[layerId].deleteScroll(layerId, slot);
	}

	public void setBacklight(int layerId, int level) {
		this.pipes[layerId].setBacklight(layerId, level);
	}

	public void setColor(int layerId, int color) {
		this.pipes[layerId].setColor(layerId, color);
	}

	public void setContrast(int layerId, int level) {
		this.pipes[layerId].setContrast(layerId, level);
	}

	public void setCursorPosition(int layerId, int x, int y) {
		this.pipes[layerId].setCursorPosition(layerId, x, y);
	}

	public int getCursorPositionX(int layerId) {
		return this.pipes[layerId].getCursorPositionX(layerId);
	}

	public int getCursorPositionY(int layerId) {
		return this.pipes[layerId].getCursorPositionY(layerId);
	}

	public int createScroll(int layerId, int minX, int minY, int maxX, int maxY, int mode, int interval) {
		return this.pipes[layerId].createScroll(layerId,minX, minY,maxX,maxY, mode, interval);
	}

	public boolean setData(int layerId, int slot, char[] txt,	int offset, int len,
			boolean replace, boolean keep) {
		return this.pipes[layerId].setData(layerId, slot, txt, offset, len, replace, keep);
	}

	public boolean setData(int layerId, int slot, ByteSource txt, int offset, int len,
			boolean replace, boolean keep) {
		return this.pipes[layerId].setData(layerId, slot, txt, offset, len, replace, keep);
	}

	public void updateScrollWait(int layerId, int slot, int interval) {
		this.pipes[layerId].updateScrollWait(layerId, slot, interval);
	}

	/**
	 * Shows the cursor.
	 */
	public void showCursor(int layerId) {
		this.pipes[layerId].showCursor(layerId);
	}

	/**
	 * Starts the scroll zone.
	 */
	public boolean startScroll(int layerId, int slot) {
		return this.pipes[layerId].startScroll(layerId, slot);
	}

	/**
	 * Stops the scroll zone.
	 */
	public void stopScroll(int layerId, int slot) {
		this.pipes[layerId].stopScroll(layerId, slot);
	}

	/**
	 * Turns the backlight on or off.
	 */
	public void backlightOn(int layerId, boolean on) {
		this.pipes[layerId].backlightOn(layerId, on);
	}

	public void flushDisplay(int layerId) {
		this.pipes[layerId].flushDisplay(layerId);
	}

}
