package selroTra.selroTra;

/**
 * A view of the bytes from {@code start} (inclusive) to {@code end} in the global address space.
 * Its accessors take absolute addresses; the bound is not checked.
 */
public class ByteSource extends Memory {

	private final int start;
	private final int end;

	public ByteSource(int start, int end, Memory parent) {
		this.start = start;
		this.end = end;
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
