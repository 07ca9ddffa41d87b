package app.command;

/**
 * Called before a notification channel is built; there is nothing to reset.
 */
public class NoOpHelper {

    public static void reset() {
    }
}
