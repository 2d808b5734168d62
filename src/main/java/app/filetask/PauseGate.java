/*
 * Lets a worker thread block until another thread answers: the worker calls close and then
 * awaitOpen, and open clears the flag and wakes it. The while loop rechecks after each wakeup, and
 * open does nothing when the gate is not closed.
 */
package app.filetask;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Helper class for AsyncTasks that need
// to pause processing until user responds to a question

public class PauseGate {
    public final Lock lock = new ReentrantLock();
    public Condition condition = lock.newCondition();
    public boolean closed =  false;
    public boolean released = false;
    public void awaitOpen() throws InterruptedException {
        lock.lock();
        try {
            while (closed && !released) condition.await();
        } finally {
            lock.unlock();
        }
    }
    public void close() {
        lock.lock();
        closed = true;
        lock.unlock();
    }
    public void open() {
        lock.lock();
        try {
            if (closed) {
                closed = false;
                condition.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }
}
