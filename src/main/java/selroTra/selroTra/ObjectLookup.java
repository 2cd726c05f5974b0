/*
 * A process-wide name registry held in a concurrent map: registering a name again replaces its
 * object, and a null name or object throws, since ConcurrentHashMap forbids nulls.
 */
package selroTra.selroTra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects registered by name, for instance the ones the host hands in.
 */
public class ObjectLookup {

	private static final Map<String, Object> OBJECTS = new ConcurrentHashMap<>();

	public static void register(String name, Object object) {
		OBJECTS.put(name, object);
	}

	/** @return the object registered under the name, null when none. */
	public static Object lookup(String name) {
		return OBJECTS.get(name);
	}
}
