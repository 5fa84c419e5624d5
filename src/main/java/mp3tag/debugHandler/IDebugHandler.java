package mp3tag.debugHandler;

/**
 * Interface for logging errors and debugging texts
 */
public interface IDebugHandler {

    /**
     * Get a message and append it to the existing messages.
     *
     * @param debugText is the new message
     */
    void appendTextToDebugger(String debugText);

    /**
     * Get a new message and a {@link Throwable} and log them.
     *
     * @param debugText is the new message.
     * @param throwable is the throwable where the stacktrace was taken.
     */
    void appendTextToDebugger(String debugText, Throwable throwable);
}
