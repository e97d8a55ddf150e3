/*
 * Receives the ZooKeeper connection state that a registered change reached.
 */
package cn.lansatec.falcon.zk4j.zkclient.listener;

import org.apache.zookeeper.Watcher;

public interface StateListener {
    void listen(Watcher.Event.KeeperState keeperState);
}
