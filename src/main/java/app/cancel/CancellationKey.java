/*
 * Provides the single Key instance under which the cancellation element is looked up and removed
 * in a ContextRegistry.
 */
package app.cancel;

import context.ContextRegistry;

public interface CancellationKey extends ContextRegistry.ElementKey {
    Key key = Key.INSTANCE;
    final class Key implements ContextRegistry.ContextElement {
        static final Key INSTANCE = new Key();

        /**
         * Private, so INSTANCE remains the only Key.
         */
        private Key() {
        }
    }
}
