package com.fenreren.heap.slot;

import selroTra.selroTra.Command;

//////////////////////////////////////////////////////////////////////////////////////
/// A slot holding a value.
//////////////////////////////////////////////////////////////////////////////////////

public abstract class Slot extends Command {

	/**
	 * To override in order to return the value stored in the slot.
	 * @return	the value held by the slot at the time of the call.
	 */
	public abstract Object getValue();

}
