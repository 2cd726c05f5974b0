/*
 * Wraps a name; toString gives it back, and equality stays identity.
 */
package selroTra.selroTra;

/**
 * A key named by a string.
 */
public final class Key {

	private final String name;

	public Key(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
