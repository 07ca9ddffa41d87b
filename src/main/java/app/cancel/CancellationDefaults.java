/*
 * Cancels by removing the CancellationKey element from the given ContextRegistry.
 */
package app.cancel;

import java.util.concurrent.CancellationException;

import context.ContextRegistry;

abstract class CancellationDefaults {
    public static final void cancel(ContextRegistry context, CancellationException cancellationException) {
        context.remove(CancellationKey.key);
    }

    public static void cancelDefault(ContextRegistry context, CancellationException cancellationException, int i, Object obj) {
        // If bit 0 of i is set, null replaces the exception before delegating, so a caller can
        // omit it; cancelDefault reaches cancel by going through CancellationHelper.
        CancellationHelper.cancel(context, (i & 1) != 0 ? null : cancellationException);
    }
}
