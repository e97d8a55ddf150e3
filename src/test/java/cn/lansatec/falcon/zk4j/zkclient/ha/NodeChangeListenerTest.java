/*
 * Tests NodeChangeListener against the in-process server. A child created under the watched path
 * must become engineStart with the child's name, and its deletion engineStop, each recorded in
 * events. The no-argument constructor must connect to the address in the zk4j.connect system
 * property.
 */
package cn.lansatec.falcon.zk4j.zkclient.ha;

import cn.lansatec.falcon.zk4j.ServerTest;
import cn.lansatec.falcon.zk4j.zookeeper.ZookeeperInstance;

import org.apache.zookeeper.CreateMode;
import org.junit.Test;

import static org.junit.Assert.*;

public class NodeChangeListenerTest extends ServerTest {

    @Test
    public void childrenAppearingAndVanishingStartAndStopEngines() throws Exception {
        NodeChangeListener nodeChangeListener = new NodeChangeListener(connectString);
        nodeChangeListener.setWatchedPath("/ha");
        nodeChangeListener.setCallback(new Callback() {
            @Override
            public void engineStart(String instanceId) {
                events.add("start " + instanceId);
            }

            @Override
            public void engineStop(String instanceId) {
                events.add("stop " + instanceId);
            }
        });
        ZookeeperInstance zookeeperInstance = nodeChangeListener.getZookeeperInstance();
        zookeeperInstance.createNode("/ha", new byte[0], CreateMode.PERSISTENT);
        // Listening starts only after /ha exists, and NodeChangeListener itself is the Listener
        // passed in.
        zookeeperInstance.listenChild("/ha", nodeChangeListener);
        zookeeperInstance.createNode("/ha/e1", "x".getBytes(), CreateMode.PERSISTENT);
        // next waits up to 5 seconds, which leaves time for the watch to be delivered.
        assertEquals("start e1", next());
        zookeeperInstance.delete("/ha/e1");
        assertEquals("stop e1", next());
        zookeeperInstance.closeConnect();
    }

    @Test
    public void defaultConstructorConnectsWhereZk4jConnectPoints() throws Exception {
        System.setProperty("zk4j.connect", connectString);
        try {
            ZookeeperInstance zookeeperInstance = new NodeChangeListener().getZookeeperInstance();
            // Every ZooKeeper server holds /zookeeper, so finding it shows the connection is live.
            assertTrue(zookeeperInstance.exists("/zookeeper"));
            zookeeperInstance.closeConnect();
        } finally {
            // Cleared in finally so the property cannot reach other tests in the same JVM.
            System.clearProperty("zk4j.connect");
        }
    }
}
