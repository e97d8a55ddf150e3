/*
 * A lock shared across processes through ZooKeeper. lock adds an ephemeral sequential child under
 * lockPath and waits until that child sorts lowest among the children; unlock deletes it, and
 * destroy closes the connection. A child listener on lockPath, added on the first lock call, wakes
 * the waiting thread whenever the children change, so the thread reads them again instead of
 * polling. lock and unlock both synchronize on the instance, and wait releases that monitor so the
 * listener can take it and notify.
 */
package cn.lansatec.falcon.zk4j.zkclient.lock;

import cn.lansatec.falcon.zk4j.zookeeper.ZookeeperInstance;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the lock while its ephemeral sequential child is the lowest of lockPath's children;
 * lockPath must exist.
 */
public class DistributedLock implements Lock {
    private static final Logger LOGGER = LoggerFactory.getLogger(DistributedLock.class);

    private final String lockPath;
    private final ZookeeperInstance zookeeperInstance;
    /**
     * Keeps repeated lock calls from adding a second child listener to the same path.
     */
    private boolean listening = false;
    /**
     * Path of this instance's child while it waits or holds the lock, null otherwise; unlock
     * deletes only this node.
     */
    private String ownPath = null;

    /**
     * Opens its own connection.
     */
    public DistributedLock(String connectString, String lockPath) throws IOException {
        this.lockPath = lockPath;
        zookeeperInstance = new ZookeeperInstance(connectString);
        zookeeperInstance.connect();
    }

    /**
     * @param timeout 最长等待时间, 毫秒
     */
    @Override
    public synchronized boolean lock(long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        try {
            // If lockPath is missing this throws, and the catch below turns that into false.
            ownPath = zookeeperInstance.createNode(lockPath + "/lock_", new byte[0], CreateMode.EPHEMERAL_SEQUENTIAL);
            if (!listening) {
                // Any change among the children wakes the wait below to look again.
                zookeeperInstance.listenChild(lockPath, (path, eventType, data) -> {
                    // Inside the lambda, this is the lock itself, so this is the monitor that wait
                    // blocks on.
                    synchronized (this) {
                        notifyAll();
                    }
                });
                listening = true;
            }
            while (true) {
                List<String> children = zookeeperInstance.getChildren(lockPath);
                // Sequence suffixes are zero-padded, so the smallest name is the earliest created:
                // lock_0000000001 wins over lock_0000000002. The full path is rebuilt to compare
                // with what createNode returned.
                if (ownPath.equals(lockPath + "/" + Collections.min(children))) {
                    LOGGER.debug("locked " + ownPath);
                    return true;
                }
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    // Withdraws the child on timeout so it does not stay ahead of later callers;
                    // unlock re-enters the monitor already held.
                    unlock();
                    return false;
                }
                // Blocks until the listener notifies or remaining ms pass; either way the loop
                // reads the children again.
                wait(remaining);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public synchronized void unlock() {
        if (ownPath != null) {
            zookeeperInstance.delete(ownPath);
            ownPath = null;
        }
    }

    @Override
    public void destroy() {
        try {
            zookeeperInstance.closeConnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
