/*
 * Demo run by hand against a live server. One connection watches /monitor/abc through
 * NodeChangeListener, whose Callback prints each instance reported as starting or stopping. A
 * second connection announces two instances with ZKnotice and then closes. The sleeps give the
 * watch events time to arrive before the next step and before the final print.
 */
package cn.lansatec.falcon.zk4j;

import cn.lansatec.falcon.zk4j.zkclient.ha.Callback;
import cn.lansatec.falcon.zk4j.zkclient.ha.NodeChangeListener;
import cn.lansatec.falcon.zk4j.zookeeper.ZookeeperInstance;

import org.apache.zookeeper.CreateMode;

/**
 * Announces two instances and prints them starting and stopping, against the ZooKeeper server
 * that args[0] names, for instance 127.0.0.1:2181.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ZookeeperInstance zookeeperInstance = new ZookeeperInstance(args[0]);
        // Connects zookeeperInstance.
        NodeChangeListener nodeChangeListener = new NodeChangeListener(zookeeperInstance);
        // Parents are created one level at a time, since ZooKeeper creates a node only under an
        // existing parent; the exists check lets the demo run again.
        for (String path : new String[] {"/monitor", "/monitor/abc"}) {
            if (!zookeeperInstance.exists(path)) {
                zookeeperInstance.createNode(path, new byte[0], CreateMode.PERSISTENT);
            }
        }
        nodeChangeListener.setWatchedPath("/monitor/abc");
        nodeChangeListener.setCallback(new Callback() {
            @Override
            public void engineStart(String instanceId) {
                System.out.println("engineStart " + instanceId);
            }

            @Override
            public void engineStop(String instanceId) {
                System.out.println("engineStop " + instanceId);
            }
        });
        zookeeperInstance.listenChild("/monitor/abc", nodeChangeListener);

        // A separate session announces, so closing it removes its entries while the watching
        // session stays open.
        ZookeeperInstance announcer = new ZookeeperInstance(args[0]);
        announcer.connect();
        ZKnotice notice = new ZKnotice(announcer);
        notice.notice("i1", "d");
        notice.notice("i2", "d");
        Thread.sleep(1000);
        // Closing the announcer's session makes both entries vanish.
        announcer.closeConnect();
        Thread.sleep(1000);

        System.out.println("getIndex " + zookeeperInstance.getIndex());
        zookeeperInstance.closeConnect();
    }
}
