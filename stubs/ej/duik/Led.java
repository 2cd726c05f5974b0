package ej.duik;

/**
 * Stand-in for the simulator host's front-panel library: an LED. The intensity is kept as given;
 * the field is volatile because the LED natives take no lock.
 */
public class Led extends VisualObject {

	private volatile int intensity;

	public void setIntensity(int intensity) {
		this.intensity = intensity;
	}

	public int getIntensity() {
		return intensity;
	}
}
