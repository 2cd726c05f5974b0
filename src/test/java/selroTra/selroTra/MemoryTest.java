/*
 * Checks the memory model through its assertions. ByteAccess.wrap gives a view of a Java array at
 * a fixed address, and reads and writes through that view reach the array's elements in big-endian
 * order. Memory.copy between overlapping ranges keeps the source's old contents, as memmove does.
 * Cells at an address hold Slot objects that SlotArrays counts and collects. BitmapHeader structs
 * built on address 0 each get their own storage.
 */
package selroTra.selroTra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.fenreren.heap.slot.Slot;
import com.fenreren.heap.slot.SlotArrays;
import com.fenreren.heap.slot.SlotRef;
import com.pelreRix.selroTra.bosStackD.BitmapHeader;

import selroTra.selroTra.selroTra.ByteAccess;

/**
 * The memory model the program stands on: live big-endian views of Java arrays in one address
 * space, overlapping copies, and object cells kept by address.
 */
class MemoryTest {

	@Test
	void viewsOfArraysAreLiveAndBigEndianAcrossElements() {
		int[] ints = { 0x11223344, 0x55667788 };
		ByteSource view = ByteAccess.wrap(ints);
		// Wrapping the same array twice gives the same address, so one array has one place in the
		// address space.
		assertEquals(view.getAddress(), ByteAccess.wrap(ints).getAddress());
		// Address + 2 straddles the two ints: bytes 33 44 of the first and 55 66 of the second
		// read as 0x33445566.
		assertEquals(0x33445566, view.readInt(view.getAddress() + 2));
		view.writeInt(view.getAddress() + 4, 0xCAFEBABE);
		assertEquals(0xCAFEBABE, ints[1]);
		ints[0] = 0x0A0B0C0D;
		// The view is live: byte 2 of 0x0A0B0C0D is 0x0C, so a store made to the array after
		// wrapping shows through the view.
		assertEquals(0x0C, ByteAccess.readByte(view, 2));

		char[] chars = { 'A', 'B' };
		ByteSource text = ByteAccess.wrap(chars);
		// Chars are 16 bits, so byte 3 is the low byte of chars[1]; 'B' has a zero high byte, so
		// writing 'Z' there makes the whole char 'Z'.
		text.setByte(text.getAddress() + 3, (byte) 'Z');
		assertEquals('Z', chars[1]);
	}

	@Test
	void overlappingCopiesMoveLikeMemmove() {
		int[] ints = { 1, 2, 3, 4, 5 };
		int base = ByteAccess.wrap(ints).getAddress();
		// Copying 12 bytes from base + 4 down to base moves 2, 3 and 4 one int to the left, and
		// the last two ints stay as they were.
		Memory.getInstance().copy(base + 4, base, 12);
		assertArrayEquals(new int[] { 2, 3, 4, 4, 5 }, ints);
		// Here the destination lies ahead of the source, so a front-to-back byte copy would smear
		// 2 into {2,2,2,2,5}; getting {2,2,3,4,5} shows the source's old bytes were moved.
		Memory.getInstance().copy(base, base + 4, 12);
		assertArrayEquals(new int[] { 2, 2, 3, 4, 5 }, ints);
	}

	@Test
	void objectCellsAreKeptByAddress() {
		int head = Memory.allocate(16);
		Slot one = slot("one");
		Slot two = slot("two");
		// setSlot returns what the cell held before: null for a fresh block, and the old Slot when
		// the cell is cleared later.
		assertNull(new SlotRef(head).setSlot(one));
		new SlotRef(head + 4).setSlot(two);
		// The cells at head and head + 4 are both counted, and fillSlots returns their values in
		// address order.
		assertEquals(2, SlotArrays.countSlots(head));
		assertArrayEquals(new Object[] { "one", "two" }, SlotArrays.fillSlots(new Object[2], head));
		assertEquals(one, new SlotRef(head).setSlot(null));
		// Once the cell at head is empty, the count from head is 0, even though the cell at head +
		// 4 still holds two.
		assertEquals(0, SlotArrays.countSlots(head));
	}

	@Test
	void structsOnAddressZeroArePrivateBlocks() {
		// Both headers are on address 0, yet values written to first are read back from it and
		// never show in second.
		BitmapHeader first = new BitmapHeader(0);
		BitmapHeader second = new BitmapHeader(0);
		first.set(4, (char) 7);
		first.set(6, (char) 9);
		assertEquals(7, first.getChar(4));
		assertEquals(9, first.getChar(6));
		assertEquals(0, second.getChar(4));
	}

	private static Slot slot(Object value) {
		return new Slot() {
			@Override
			public Object getValue() {
				return value;
			}
		};
	}
}
