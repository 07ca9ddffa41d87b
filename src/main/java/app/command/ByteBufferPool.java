package app.command;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Reuses the small heap buffers used for packets (big-endian, {@link #BUFFER_SIZE} bytes).
 * Only buffers handed out by {@link #obtain()} go back to the pool; others are dropped by {@link #release}.
 */
public class ByteBufferPool {
    public static final int BUFFER_SIZE = 1024;
    private static final int MAX_POOLED = 32;
    private static ByteBufferPool instance;

    private final ArrayDeque<ByteBuffer> pool = new ArrayDeque<>();
    private final Set<ByteBuffer> owned = Collections.newSetFromMap(new IdentityHashMap<ByteBuffer, Boolean>());

    public static synchronized ByteBufferPool getInstance() {
        if (instance == null) {
            instance = new ByteBufferPool();
        }
        return instance;
    }

    /** A cleared buffer of BUFFER_SIZE bytes. */
    public synchronized ByteBuffer obtain() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocate(BUFFER_SIZE);
        }
        owned.add(buffer);
        buffer.clear();
        return buffer;
    }

    public synchronized void release(ByteBuffer buffer) {
        if (buffer == null || !owned.remove(buffer)) {
            return;
        }
        if (pool.size() < MAX_POOLED) {
            buffer.clear();
            pool.push(buffer);
        }
    }

    /** A buffer reading the given bytes (not pooled). */
    public ByteBuffer wrapBytes(byte[] bytes) {
        return ByteBuffer.wrap(bytes);
    }
}
