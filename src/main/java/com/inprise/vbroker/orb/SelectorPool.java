package com.inprise.vbroker.orb;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of selectors that connections borrow for one select and then hand back.
 */
public class SelectorPool {

    private final BlockingQueue<Selector> _selectors;

    /**
     * All selectors are opened up front, and size must be positive because the queue rejects a
     * capacity of 0.
     */
    public SelectorPool(int size) throws IOException {
        _selectors = new ArrayBlockingQueue<>(size);
        for (int i = 0; i < size; i++) {
            _selectors.add(Selector.open());
        }
    }

    /**
     * Waits up to timeoutMillis for a free selector, or without limit when it is 0; returns null
     * when none came free in time.
     */
    public Selector getSelector(long timeoutMillis) {
        try {
            if (timeoutMillis == 0) {
                return _selectors.take();
            }
            return _selectors.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it; the result is null, the
            // same as a timeout.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void returnSelector(Selector selector) {
        // add throws once the queue is full, so a selector may only be returned once, and only
        // after it was taken from this pool.
        _selectors.add(selector);
    }
}
