package selroTra.bosStackC;

/**
 * A plain holder whose value is public and may be read directly.
 */
public class ValueCell {

	public int value;

	/**
	 * Sets the value; the first argument is not used.
	 */
	public void setValue(int index, int value){
		this.value = value;
	}
}
