/*
 * Hands out one shared ReentrantReadWriteLock, created by the nested holder class when getLock is
 * first called.
 */
package app.crypto;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class LockProvider {

    private static abstract class LockHolder {

        static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    }

    public static ReentrantReadWriteLock getLock() {

        return LockHolder.lock;
    }
}
