/*
 * Resolves every address either in a scratch instance's own growable byte array or, for the global
 * instance, through a sorted map from region start to the mapped Java array, using the region with
 * the greatest start not above the address. Byte access is the primitive: chars and ints are built
 * from consecutive bytes, high byte first. Object references live beside the bytes in a separate
 * address-keyed map that the global instance and every subclass instance share, while each scratch
 * instance has its own.
 */
package selroTra.selroTra;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The byte store behind every address. One instance, {@link #getInstance()}, is the global 32-bit
 * address space: Java arrays are mapped into it (live, no copy) and blocks are allocated in it.
 * Every multi-byte access is big-endian, including the bytes inside the elements of a wrapped
 * {@code char[]} or {@code int[]}. Address 0 is never mapped.
 * <p>
 * A scratch instance ({@code new Memory()}) is a private, zeroed, growable block starting at
 * address 0, used by struct views created on address 0.
 */
public class Memory {

	private static final Memory GLOBAL = new Memory();
	private static final ConcurrentSkipListMap<Integer, Object> REGIONS = new ConcurrentSkipListMap<>();
	private static final Map<Object, Integer> MAPPED = new IdentityHashMap<>();
	/**
	 * Starts at 16, so addresses below it, 0 included, never fall inside a region.
	 */
	private static int nextAddress = 16;

	/** Object references stored in memory cells, keyed by address. */
	private final Map<Integer, Object> objects;
	/** The private block of a scratch instance, null for the global store. */
	private byte[] scratch;

	protected Memory() {
		// GLOBAL is still null only while GLOBAL itself is being built, so it gets a new map, and
		// every later instance, such as a ByteSource, shares that map.
		this.objects = GLOBAL == null ? new ConcurrentHashMap<>() : GLOBAL.objects;
	}

	private Memory(int size) {
		this.objects = new ConcurrentHashMap<>();
		this.scratch = new byte[size];
	}

	public static Memory getInstance() {
		return GLOBAL;
	}

	/** A fresh private zeroed block, addressed from 0. */
	public static Memory scratch() {
		return new Memory(32);
	}

	/** Maps an array (byte[], char[] or int[]) and returns its address; the same array keeps its address. */
	public static synchronized int map(Object array, int byteLength) {
		// Keyed by the array object's identity; synchronized because this map and nextAddress are
		// updated together.
		Integer address = MAPPED.get(array);
		if (address == null) {
			address = nextAddress;
			// Rounds the size up to a multiple of 8, at least 8, so regions never overlap: a
			// 13-byte array takes 16 addresses, an empty one 8.
			nextAddress += (Math.max(byteLength, 1) + 7) & ~7;
			MAPPED.put(array, address);
			REGIONS.put(address, array);
		}
		return address;
	}

	/** Unmaps an array mapped by {@link #map}. */
	public static synchronized void unmap(Object array) {
		Integer address = MAPPED.remove(array);
		if (address != null) {
			REGIONS.remove(address);
		}
	}

	public static int allocate(int size) {
		return map(new byte[size], size);
	}

	public static void free(int address) {
		// Only a region's exact start address frees it; any other address is ignored.
		Object array = REGIONS.get(address);
		if (array != null) {
			unmap(array);
		}
	}

	private static Map.Entry<Integer, Object> region(int address) {
		// floorEntry picks the last region starting at or below the address; an address under 16
		// has none and throws.
		Map.Entry<Integer, Object> region = REGIONS.floorEntry(address);
		if (region == null) {
			throw new IndexOutOfBoundsException("unmapped address " + address);
		}
		return region;
	}

	public byte readByte(int address) {
		if (scratch != null) {
			// Reads past the scratch block return 0 without growing it.
			return address < scratch.length ? scratch[address] : 0;
		}
		Map.Entry<Integer, Object> region = region(address);
		int offset = address - region.getKey();
		Object array = region.getValue();
		if (array instanceof byte[]) {
			return ((byte[]) array)[offset];
		} else if (array instanceof char[]) {
			// Offset 2k is the high byte of element k: for the char 0x1234, offset 0 reads 0x12
			// and offset 1 reads 0x34.
			return (byte) (((char[]) array)[offset >> 1] >> (8 - ((offset & 1) << 3)));
		}
		// Offset 0 of an int element shifts by 24, offset 3 by 0, so the bytes come out high
		// first.
		return (byte) (((int[]) array)[offset >> 2] >> (24 - ((offset & 3) << 3)));
	}

	public void writeByte(int address, byte value) {
		if (scratch != null) {
			if (address >= scratch.length) {
				// Grows to cover the written address, doubling when that is larger: a write at 40
				// into 32 bytes gives 64.
				scratch = Arrays.copyOf(scratch, Math.max(address + 1, scratch.length * 2));
			}
			scratch[address] = value;
			return;
		}
		Map.Entry<Integer, Object> region = region(address);
		int offset = address - region.getKey();
		Object array = region.getValue();
		if (array instanceof byte[]) {
			((byte[]) array)[offset] = value;
		} else if (array instanceof char[]) {
			char[] chars = (char[]) array;
			int shift = 8 - ((offset & 1) << 3);
			// Clears the target byte's eight bits, then ORs in the value masked to 8 bits so that
			// a negative byte's sign extension cannot spill into its neighbour.
			chars[offset >> 1] = (char) ((chars[offset >> 1] & ~(0xFF << shift)) | ((value & 0xFF) << shift));
		} else {
			int[] ints = (int[]) array;
			int shift = 24 - ((offset & 3) << 3);
			ints[offset >> 2] = (ints[offset >> 2] & ~(0xFF << shift)) | ((value & 0xFF) << shift);
		}
	}

	public char readChar(int address) {
		// Masking each byte stops sign extension from setting the high bits.
		return (char) (((readByte(address) & 0xFF) << 8) | (readByte(address + 1) & 0xFF));
	}

	public void writeChar(int address, char value) {
		writeByte(address, (byte) (value >> 8));
		writeByte(address + 1, (byte) value);
	}

	public int readInt(int address) {
		// A char widens to an unsigned int, so the high half shifts in with no sign bits.
		return (readChar(address) << 16) | readChar(address + 2);
	}

	public void writeInt(int address, int value) {
		// The unsigned shift and the cast keep exactly the upper 16 bits.
		writeChar(address, (char) (value >>> 16));
		writeChar(address + 2, (char) value);
	}

	/** Copies {@code length} bytes from {@code source} to {@code destination}; the two may overlap. */
	public void copy(int source, int destination, int length) {
		// Reads every byte before writing any, so overlapping ranges copy as if through a buffer.
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = readByte(source + i);
		}
		for (int i = 0; i < length; i++) {
			writeByte(destination + i, bytes[i]);
		}
	}

	/** The object stored at an address, null when none was stored. */
	public Object getObject(int address) {
		return objects.get(address);
	}

	/** Stores an object at an address and returns the one it replaces. */
	public Object setObject(int address, Object value) {
		// A null value removes the entry, since ConcurrentHashMap rejects null values.
		return value == null ? objects.remove(address) : objects.put(address, value);
	}
}
