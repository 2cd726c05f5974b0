package com.fenreren.heap.slot;

public class SlotArrays
{
	/**
	 * Copies the values of the slots referred from the specified position into an array,
	 * until a reference without slot is found.
	 * @param array : the array to fill with the values;
	 * @param head : the position of the first reference;
	 * @return the filled array.
	 */
	public static Object[] fillSlots(final Object[] array, int head)
	{
		// The copy stops at the first reference without a slot. array needs at least
		// countSlots(head) entries.
		int size=0;
		Slot slot;
		for(slot = new SlotRef(head).getSlot(); slot != null; slot = new SlotRef(head).getSlot() )
    	{
				array[size++] =  slot.getValue();
				head += SlotRef.OFFSET_NEXT;
    	}
		return array;
	}

	/**
	 * Gets the number of Slot instances referred from the specified position.
	 * @param head : the position of the first reference.
	 */
	public static int countSlots(int head){
		int size;
		// This is the same walk as fillSlots, counting up to the first null slot.
		for(size=0;new SlotRef(head).getSlot()!=null;size++)head += SlotRef.OFFSET_NEXT;
		return size;
	}
	
}
