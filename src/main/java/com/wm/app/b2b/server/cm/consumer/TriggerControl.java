package com.wm.app.b2b.server.cm.consumer;

/**
 * Counts the executions of one trigger that are in progress. A trigger processes its messages one
 * at a time, so prepareToExecuteTrigger waits until the previous execution has completed; this
 * keeps the services running in the order the messages arrived.
 */
public class TriggerControl {
    private static final int MAX_ACTIVE = 1;

    private int _active = 0;

    public synchronized void prepareToExecuteTrigger() throws InterruptedException {
        while (_active >= MAX_ACTIVE) {
            wait();
        }
        _active++;
    }

    public synchronized void onComplete() {
        if (_active > 0) {
            _active--;
        }
        notifyAll();
    }

    public synchronized int getActive() {
        return _active;
    }
}
