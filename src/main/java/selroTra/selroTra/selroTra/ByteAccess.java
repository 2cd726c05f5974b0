/*
 * Hands out ByteSource views over Java arrays by mapping them into the global address space,
 * converting element counts to byte lengths, and also offers a view-relative byte read, a
 * monotonic clock and key creation.
 */
package selroTra.selroTra.selroTra;

import selroTra.selroTra.ByteSource;
import selroTra.selroTra.Key;
import selroTra.selroTra.Memory;

/**
 * Maps Java arrays into the global address space and reads bytes of a view.
 */
public class ByteAccess {

	/** The byte at {@code offset} from the start of the view. */
	public static byte readByte(ByteSource source, int offset) {
		// Adds the view's start, since ByteSource accessors take absolute addresses.
		return source.readByte(source.getAddress() + offset);
	}

	/** A live view of the array: writes through it land in the array. */
	public static ByteSource wrap(byte[] array) {
		return view(array, array.length);
	}

	/** A live view of the array; element i is at 2i from its start. */
	public static ByteSource wrap(char[] array) {
		return view(array, array.length << 1);
	}

	/** A live view of the array; element i is at 4i from its start. */
	public static ByteSource wrap(int[] array) {
		return view(array, array.length << 2);
	}

	private static ByteSource view(Object array, int byteLength) {
		// Mapping goes by array identity: wrapping the same array twice yields the same address.
		int address = Memory.map(array, byteLength);
		return new ByteSource(address, address + byteLength, Memory.getInstance());
	}

	public static void release(int[] array) {
		Memory.unmap(array);
	}

	/** Monotonic time in milliseconds. */
	public static long currentTime() {
		// nanoTime has no fixed origin, so only differences between two results mean anything.
		return System.nanoTime() / 1_000_000;
	}

	public static Key createKey(String name) {
		return new Key(name);
	}
}
