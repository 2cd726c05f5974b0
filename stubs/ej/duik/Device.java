package ej.duik;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the simulator host's front-panel library: the device holds the widgets of the
 * front panel in the order they were added.
 */
public class Device {

	private static final Device DEVICE = new Device();

	private final List<VisualObject> objects = new ArrayList<>();

	public static Device getDevice() {
		return DEVICE;
	}

	public synchronized void add(VisualObject object) {
		objects.add(object);
	}

	/** @return the widgets that are instances of the class, in the order they were added. */
	public synchronized VisualObject[] getVisualObjects(Class<?> type) {
		return objects.stream().filter(type::isInstance).toArray(VisualObject[]::new);
	}

	/** @return the index-th widget of the class. */
	public VisualObject getVisualObject(Class<?> type, int index) {
		return getVisualObjects(type)[index];
	}
}
