/*
 * Reads and writes big-endian fields at byte offsets from a base address, passing each access to
 * Memory; subclasses such as EdgeRecord and HeapBlock name their offsets as constants. Object
 * cells are kept apart from the bytes, keyed by absolute address.
 */
package selroTra.selroTra;

/**
 * A structure laid over memory: its accessors take byte offsets from the structure's base.
 * A view created on address 0 gets a fresh private zeroed block.
 */
public class DataView {

	private final Memory memory;
	private final int base;

	public DataView(char address) {
		this((int) address);
	}

	public DataView(int address) {
		// Base 0 picks a scratch block, so every such view owns separate zeroed bytes that grow on
		// write; any other base addresses the global space.
		this.memory = address == 0 ? Memory.scratch() : Memory.getInstance();
		this.base = address;
	}

	public DataView(ByteSource source, char offset) {
		this(source, (int) offset);
	}

	public DataView(ByteSource source, int offset) {
		this.memory = Memory.getInstance();
		// The base is the view's absolute start plus the offset; no bound is checked.
		this.base = source.getAddress() + offset;
	}

	public byte getByte(int offset) {
		return memory.readByte(base + offset);
	}

	public char getChar(int offset) {
		return memory.readChar(base + offset);
	}

	/**
	 * Sign-extends the 16-bit value, so 0xFFFF reads as -1.
	 */
	public short readShort(int offset) {
		return (short) getChar(offset);
	}

	public int getInt(int offset) {
		return memory.readInt(base + offset);
	}

	public void set(int offset, byte value) {
		memory.writeByte(base + offset, value);
	}

	public void set(int offset, char value) {
		memory.writeChar(base + offset, value);
	}

	public void set(int offset, int value) {
		memory.writeInt(base + offset, value);
	}

	/** The object stored in the cell at {@code offset}, null when none. */
	public Object getObject(int offset) {
		return memory.getObject(base + offset);
	}

	/** Stores an object in the cell at {@code offset} and returns the one it replaces. */
	public Object setObject(int offset, Object value) {
		return memory.setObject(base + offset, value);
	}
}
