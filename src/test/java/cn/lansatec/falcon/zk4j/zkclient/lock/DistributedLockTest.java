/*
 * Runs two DistributedLock instances, each with its own session, on one path. The second times out
 * while the first holds the lock, and a waiting attempt succeeds once the first unlocks. A lock on
 * a missing path returns false.
 */
package cn.lansatec.falcon.zk4j.zkclient.lock;

import cn.lansatec.falcon.zk4j.ServerTest;

import java.util.concurrent.CompletableFuture;

import org.apache.zookeeper.CreateMode;
import org.junit.Test;

import static org.junit.Assert.*;

public class DistributedLockTest extends ServerTest {

    @Test
    public void secondLockWaitsForTheFirst() throws Exception {
        connected().createNode("/lock", new byte[0], CreateMode.PERSISTENT);
        Lock first = new DistributedLock(connectString, "/lock");
        Lock second = new DistributedLock(connectString, "/lock");
        assertTrue(first.lock(1000));
        // The timed-out attempt deletes its own child, so the next attempt queues behind the first
        // only.
        assertFalse(second.lock(200));
        CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(() -> second.lock(5000));
        // After 300 ms the waiting call must still be blocked.
        Thread.sleep(300);
        assertFalse(waiting.isDone());
        first.unlock();
        // Returns once the first child's deletion wakes the waiter and its child is the lowest.
        assertTrue(waiting.get());
        first.destroy();
        second.destroy();
    }

    @Test
    public void missingLockPathGivesFalse() throws Exception {
        Lock lock = new DistributedLock(connectString, "/none");
        assertFalse(lock.lock(100));
        lock.destroy();
    }
}
