package runtime.core;

/**
 * Marks a subsystem of the runtime.
 */
public interface Subsystem {
}
