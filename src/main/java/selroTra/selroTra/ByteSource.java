/*
 * Keeps a mapped array's start address; the Memory accessors it inherits resolve absolute
 * addresses through the global regions and share the global object cells.
 */
package selroTra.selroTra;

/**
 * A view of the bytes from {@code start} in the one address space. Its accessors take absolute
 * addresses, so the end bound and the parent memory given to it are not kept and not checked.
 */
public class ByteSource extends Memory {

	private final int start;

	public ByteSource(int start, int end, Memory parent) {
		this.start = start;
	}

	/** The absolute address of the first byte. */
	public int getAddress() {
		return start;
	}

	public byte getByte(int address) {
		return readByte(address);
	}

	public void setByte(int address, byte value) {
		writeByte(address, value);
	}
}
