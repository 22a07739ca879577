package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.ServerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs listeners and execution tasks on pooled ServerThreads (ExecutionTask casts its thread to
 * ServerThread). At most the throttle number of targets run at once; runTarget waits for a free
 * slot. Every target reports its end through onComplete, which frees its slot.
 */
public class ConsumerThreadPool {
    private static final AtomicInteger _threadCount = new AtomicInteger();

    private final int _throttle;
    private int _active = 0;
    private final ExecutorService _executor;

    private ConsumerThreadPool(int throttle) {
        _throttle = throttle;
        _executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
            ServerThread t = new ServerThread(r);
            t.setName("CommonMessaging Consumer " + _threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static ConsumerThreadPool create(int throttle) {
        return new ConsumerThreadPool(throttle);
    }

    public void runTarget(Runnable target) {
        synchronized (this) {
            while (_active >= _throttle) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for a consumer thread for " + target, e);
                }
            }
            _active++;
        }
        _executor.execute(() -> {
            // Targets append to the thread name; the pooled thread gets its own name back.
            String name = Thread.currentThread().getName();
            try {
                target.run();
            } finally {
                Thread.currentThread().setName(name);
            }
        });
    }

    public synchronized void onComplete() {
        if (_active > 0) {
            _active--;
        }
        notifyAll();
    }
}
