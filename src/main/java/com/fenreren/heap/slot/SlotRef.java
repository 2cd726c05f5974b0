package com.fenreren.heap.slot;

import selroTra.selroTra.DataView;
import selroTra.selroTra.ByteSource;

//////////////////////////////////////////////////////////////////////////////////////
/// A reference to a slot.
//////////////////////////////////////////////////////////////////////////////////////

public class SlotRef extends DataView {
// Constant fields

	/**
	 * Offset of the referred slot.
	 */
	public static final int OFFSET_SLOT = (0);

	/**
	 * Distance to the next reference.
	 */
	public static final int OFFSET_NEXT = (4);


// Constructor
	public SlotRef(char position)  {
		// Same as the int form: the char position is widened to the same address.
		super(position);
	}

  	public SlotRef(int position) {
  		super(position);
  	}

  public SlotRef(ByteSource heap, char position) {
  	super(heap, position);
  }

  public SlotRef(ByteSource heap, int position) {
  	super(heap, position);
  }

//////////////////////////////////////////////////////////////////////////////////

  /**
   * Gets the referred slot at the time of the call.
   * @return	the referred slot; this may be null;
   */
  public Slot getSlot() { 
  	// The cast throws ClassCastException if the field holds something other than a Slot. A null
  	// passes through the cast unchanged.
  	return (Slot)getObject(OFFSET_SLOT);
  }
  
  
  /**
   * Stores the specified slot in the reference.
   */
   public Slot setSlot(Slot slot) {
   	return (Slot)setObject(OFFSET_SLOT, slot);
   }
 
}
