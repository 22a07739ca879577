package com.wm.app.b2b.server.cm.consumer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bounded first-in first-out queue between a provider callback and the listener loop. put blocks
 * while the queue is full, which holds back the provider; poll waits a short time and returns null
 * when nothing arrived, so the listener loop can notice a change of its status.
 */
public class MessageListenerQueue<T> {
    private static final long POLL_WAIT_MS = 200;

    private final ArrayBlockingQueue<T> _queue;

    public MessageListenerQueue(int capacity) {
        _queue = new ArrayBlockingQueue<T>(capacity);
    }

    public void put(T message) throws InterruptedException {
        _queue.put(message);
    }

    public T poll() throws InterruptedException {
        return _queue.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS);
    }

    public int size() {
        return _queue.size();
    }

    public void clear() {
        _queue.clear();
    }
}
