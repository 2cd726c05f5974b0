package selroTra.selroTra;

/**
 * Marks a pluggable service.
 */
public interface Service {
}
