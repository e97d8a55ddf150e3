package cn.lansatec.falcon.zk4j.zkclient;

import cn.lansatec.falcon.zk4j.zkclient.listener.Listener;
import cn.lansatec.falcon.zk4j.zkclient.listener.StateListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The project's own client over one ZooKeeper session. ZooKeeper watches fire once, so every
 * listening sets its watch again after each event.
 */
public class ZkClient implements Watcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZkClient.class);

    private final ZooKeeper zooKeeper;
    /**
     * Released by the first SyncConnected; the constructor waits on it, and later SyncConnected
     * events leave it at zero.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    // Set by close, so that the events its own closing causes set no watch again.
    private volatile boolean closed = false;
    /**
     * The lists are copy-on-write, so process can walk one while listenState adds to it from
     * another thread.
     */
    private final Map<Event.KeeperState, List<StateListener>> stateListeners = new ConcurrentHashMap<>();

    /**
     * Returns once the session is connected; after connTimeout ms without it, closes and throws.
     */
    public ZkClient(String connectString, int sessionTimeout, int connTimeout) throws IOException {
        // The ZooKeeper constructor returns before the session is up. This client is the default
        // watcher, so the session states reach process.
        zooKeeper = new ZooKeeper(connectString, sessionTimeout, this);
        try {
            if (connected.await(connTimeout, TimeUnit.MILLISECONDS)) {
                return;
            }
            // Ends the session that never came up, so it stops trying to connect in the
            // background.
            zooKeeper.close();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller. The throw below follows in this case too.
            Thread.currentThread().interrupt();
        }
        throw new IOException("no connection to " + connectString + " within " + connTimeout + " ms");
    }

    /**
     * Receives the session states, and the events of watches set with watch = true, which need
     * nothing more.
     */
    @Override
    public void process(WatchedEvent event) {
        Event.KeeperState state = event.getState();
        // Only session states have type None; node events of watch = true end here.
        if (event.getType() != Event.EventType.None) {
            return;
        }
        if (state == Event.KeeperState.SyncConnected) {
            connected.countDown();
        }
        // No list exists for a state nobody has registered for.
        for (StateListener listener : stateListeners.getOrDefault(state, Collections.emptyList())) {
            try {
                listener.listen(state);
            } catch (Exception e) {
                LOGGER.error("state listener failed on " + state, e);
            }
        }
    }

    public void addAuthInfo(String scheme, byte[] auth) {
        zooKeeper.addAuthInfo(scheme, auth);
    }

    public List<String> getChildren(String path, boolean watch) throws InterruptedException {
        try {
            return zooKeeper.getChildren(path, watch);
        } catch (KeeperException e) {
            throw new ZkClientException(e);
        }
    }

    public String create(String path, byte[] data, CreateMode createMode) throws KeeperException, InterruptedException {
        return zooKeeper.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, createMode);
    }

    public byte[] getData(String path, boolean watch) throws KeeperException, InterruptedException {
        return zooKeeper.getData(path, watch, null);
    }

    public boolean exists(String path) throws KeeperException, InterruptedException {
        return zooKeeper.exists(path, false) != null;
    }

    public void delete(String path) {
        try {
            // Version -1 deletes whatever the node's current version is.
            zooKeeper.delete(path, -1);
        } catch (KeeperException | InterruptedException e) {
            throw new ZkClientException(e);
        }
    }

    public void close() throws InterruptedException {
        // Set before close, so the events that closing causes already see it.
        closed = true;
        zooKeeper.close();
    }

    /**
     * Each later change of the node's data reaches the listener as NodeDataChanged; the listening
     * ends when the node is deleted.
     */
    public void listenData(String path, Listener listener) {
        try {
            // exists rather than getData, because its watch can be set on a missing node and also
            // fires on NodeCreated and NodeDeleted. NodeCreated sets the watch again but is not
            // reported.
            zooKeeper.exists(path, event -> {
                // A session state (type None) leaves the watch in place.
                Event.EventType type = event.getType();
                if (!closed && (type == Event.EventType.NodeCreated || type == Event.EventType.NodeDataChanged)) {
                    // Sets the watch again before reading, so a change made after the read fires
                    // the new watch.
                    listenData(path, listener);
                    if (type == Event.EventType.NodeDataChanged) {
                        // Gives an empty array if the node is gone by the time it is read.
                        notify(listener, path, type, read(path));
                    }
                }
            });
        } catch (KeeperException | InterruptedException e) {
            throw new ZkClientException(e);
        }
    }

    /**
     * Each child that appears later reaches the listener as NodeCreated with its data, each child
     * that vanishes as NodeDeleted with an empty array.
     */
    public void listenChild(String path, Listener listener) {
        // known starts empty and report is false, so the children present now are recorded but not
        // reported.
        watchChildren(path, listener, false, new HashSet<>(), false);
    }

    /**
     * As listenChild, and each later data change of a child reaches the listener as
     * NodeDataChanged.
     */
    public void listenChildData(String path, Listener listener) {
        watchChildren(path, listener, true, new HashSet<>(), false);
    }

    public void listenState(Event.KeeperState keeperState, StateListener listener) {
        // computeIfAbsent is atomic here, so two registrations for one state end up in the same
        // list.
        stateListeners.computeIfAbsent(keeperState, state -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Reads the children with a new watch and brings known up to date with them; report tells
     * whether the children that appeared or vanished since known reach the listener.
     */
    private void watchChildren(String path, Listener listener, boolean childData, Set<String> known, boolean report) {
        List<String> children;
        try {
            // Each NodeChildrenChanged sets the next watch, reports changes from now on, and
            // shares the same known set.
            children = zooKeeper.getChildren(path, event -> {
                if (!closed && event.getType() == Event.EventType.NodeChildrenChanged) {
                    watchChildren(path, listener, childData, known, true);
                }
            });
        } catch (KeeperException | InterruptedException e) {
            throw new ZkClientException(e);
        }
        // The first call runs on the caller's thread and later ones run on the event thread. The
        // lock keeps their diffs of known from interleaving.
        synchronized (known) {
            for (String child : children) {
                String childPath = childPath(path, child);
                // add is false for a known child, so each child is reported, and its data watched,
                // once.
                if (known.add(child)) {
                    if (childData) {
                        // That data watch ends by itself when the child is deleted.
                        listenData(childPath, listener);
                    }
                    if (report) {
                        notify(listener, childPath, Event.EventType.NodeCreated, read(childPath));
                    }
                }
            }
            // Walks a copy, because known shrinks inside the loop.
            for (String child : new HashSet<>(known)) {
                if (!children.contains(child)) {
                    known.remove(child);
                    // Reported whatever report says. On the first call known is empty, so nothing
                    // is removed.
                    notify(listener, childPath(path, child), Event.EventType.NodeDeleted, new byte[0]);
                }
            }
        }
    }

    /**
     * The full path of a child: the children of "/" are "/a", not "//a".
     */
    public static String childPath(String path, String child) {
        return ("/".equals(path) ? "" : path) + "/" + child;
    }

    /**
     * The node's data, or an empty array when it is gone.
     */
    private byte[] read(String path) {
        try {
            return zooKeeper.getData(path, false, null);
        } catch (KeeperException | InterruptedException e) {
            return new byte[0];
        }
    }

    private static void notify(Listener listener, String path, Event.EventType eventType, byte[] data) {
        try {
            // Exceptions are logged here, so they never reach ZooKeeper's event thread.
            listener.listen(path, eventType, data);
        } catch (Exception e) {
            LOGGER.error("listener failed on " + eventType + " of " + path, e);
        }
    }
}
