package core.types;

/**
 * Marks a pluggable handle.
 */
public interface Handle {
}
