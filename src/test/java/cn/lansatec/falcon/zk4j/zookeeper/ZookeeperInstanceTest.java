/*
 * Exercises ZookeeperInstance end to end against the in-process server: node operations, digest
 * authentication, listeners that keep firing after each event, the index counter, the tree listing
 * of visual, and ResourceUtil's property loading. A separate ZkClient makes the changes the
 * listeners should see, so the events come from another session.
 */
package cn.lansatec.falcon.zk4j.zookeeper;

import cn.lansatec.falcon.zk4j.ServerTest;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.junit.Test;

import static org.junit.Assert.*;

public class ZookeeperInstanceTest extends ServerTest {

    @Test
    public void createsReadsListsAndDeletesNodes() throws Exception {
        ZookeeperInstance zookeeperInstance = connected();
        // createNode returns the created path, which for a persistent node is the path asked for.
        assertEquals("/n", zookeeperInstance.createNode("/n", "v".getBytes(), CreateMode.PERSISTENT));
        zookeeperInstance.createNode("/n/c", new byte[0], CreateMode.PERSISTENT);
        assertArrayEquals("v".getBytes(), zookeeperInstance.getData("/n"));
        assertEquals("v", zookeeperInstance.getStringData("/n"));
        assertEquals(Collections.singletonList("c"), zookeeperInstance.getChildren("/n"));
        // A missing node gives null rather than an exception.
        assertNull(zookeeperInstance.getChildren("/missing"));
        zookeeperInstance.delete("/n/c");
        assertFalse(zookeeperInstance.exists("/n/c"));
        assertTrue(zookeeperInstance.exists("/n"));
        zookeeperInstance.closeConnect();
    }

    @Test
    public void digestAuthReadsWhatAPlainConnectionMayNot() throws Exception {
        ZkClient other = other();
        // CREATOR_ALL_ACL grants rights only to the identity authenticated at creation, so the
        // digest is added first.
        other.addAuthInfo("digest", "user:pass".getBytes());
        other.create("/secret", "s".getBytes(), ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
        ZookeeperInstance zookeeperInstance = new ZookeeperInstance(connectString);
        // Connecting with the same scheme and credentials gives the same identity, so the read is
        // allowed.
        zookeeperInstance.connect("digest", "user:pass");
        assertEquals("s", zookeeperInstance.getStringData("/secret"));
        zookeeperInstance.closeConnect();
        try {
            // A connection without the credentials is refused with NoAuthException.
            connected().getData("/secret");
            fail();
        } catch (KeeperException.NoAuthException expected) {
        }
    }

    @Test
    public void listenersKeepReceivingEvents() throws Exception {
        ZookeeperInstance zookeeperInstance = connected();
        zookeeperInstance.createNode("/d", new byte[0], CreateMode.PERSISTENT);
        zookeeperInstance.createNode("/p", new byte[0], CreateMode.PERSISTENT);
        // Each listener writes type, path and data to events, so next returns them in the order
        // they arrive.
        zookeeperInstance.listener("/d", (path, type, data) -> events.add(type + " " + path + " " + new String(data)));
        zookeeperInstance.listenChildData("/p", (path, type, data) -> events.add(type + " " + path + " " + new String(data)));
        zookeeperInstance.listenState(Watcher.Event.KeeperState.Disconnected, state -> events.add(state.name()));
        ZkClient other = other();
        other.writeData("/d", "a".getBytes());
        assertEquals("NodeDataChanged /d a", next());
        other.createPersistent("/p/c", "x".getBytes());
        assertEquals("NodeCreated /p/c x", next());
        other.writeData("/p/c", "y".getBytes());
        assertEquals("NodeDataChanged /p/c y", next());
        // A second write checks that the data watch was set again after the first fired, as
        // ZooKeeper watches fire only once.
        other.writeData("/p/c", "z".getBytes());
        assertEquals("NodeDataChanged /p/c z", next());
        other.delete("/p/c");
        // A deletion carries empty data, so the expected line ends in a space.
        assertEquals("NodeDeleted /p/c ", next());
        other.close();
        // Stopping the server drops the session's connection, which the state listener reports as
        // Disconnected.
        factory.shutdown();
        assertEquals("Disconnected", next());
    }

    @Test
    public void getIndexRises() {
        ZookeeperInstance zookeeperInstance = new ZookeeperInstance(connectString);
        // Called without connect; each call must return more than the one before.
        int first = zookeeperInstance.getIndex();
        assertTrue(first < zookeeperInstance.getIndex());
    }

    @Test
    public void visualListsNodesDownToTheDepth() throws Exception {
        ZookeeperInstance zookeeperInstance = connected();
        zookeeperInstance.createNode("/v", new byte[0], CreateMode.PERSISTENT);
        zookeeperInstance.createNode("/v/a", new byte[0], CreateMode.PERSISTENT);
        zookeeperInstance.createNode("/v/a/b", new byte[0], CreateMode.PERSISTENT);
        // Depth 1 lists the direct child only and depth 2 adds the grandchild after its parent;
        // the starting node itself is never listed.
        assertEquals(Collections.singletonList("/v/a"), paths(zookeeperInstance.visual(new ZookeeperNode("/v"), 1)));
        assertEquals(Arrays.asList("/v/a", "/v/a/b"), paths(zookeeperInstance.visual(new ZookeeperNode("/v"), 2)));
        // From the root the child path reads /v, not //v.
        assertTrue(paths(zookeeperInstance.visual(new ZookeeperNode("/"), 1)).contains("/v"));
        // A missing start node gives an empty list.
        assertTrue(zookeeperInstance.visual(new ZookeeperNode("/missing"), 1).isEmpty());
    }

    @Test
    public void resourceUtilLoadsProperties() throws Exception {
        // The no-argument overload loads a bundled properties resource whose name key is zk4j; the
        // stream overload parses the input given.
        assertEquals("zk4j", ResourceUtil.getPro().getProperty("name"));
        assertEquals("b", ResourceUtil.getPro(new ByteArrayInputStream("a=b".getBytes())).getProperty("a"));
    }

    /**
     * Reduces nodes to their paths so the lists compare as plain strings.
     */
    private static List<String> paths(List<ZookeeperNode> nodes) {
        return nodes.stream().map(ZookeeperNode::getPath).collect(Collectors.toList());
    }
}
