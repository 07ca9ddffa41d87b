/*
 * Public entry point that forwards both cancel variants to the package-private
 * CancellationDefaults, whose cancelDefault calls back into cancel here before the key is removed.
 */
package app.cancel;

import java.util.concurrent.CancellationException;

import context.ContextRegistry;

public abstract class CancellationHelper {
    public static final void cancel(ContextRegistry context, CancellationException cancellationException) {
        CancellationDefaults.cancel(context, cancellationException);
    }

    public static void cancelDefault(ContextRegistry context, CancellationException cancellationException, int i, Object obj) {
        CancellationDefaults.cancelDefault(context, cancellationException, i, obj);
    }
}
