package selroTra.selroTra;

/**
 * The base of the runtime's command objects.
 */
public abstract class Command {
}
