/*
 * Receives a node path, the kind of ZooKeeper event and that node's data bytes.
 */
package cn.lansatec.falcon.zk4j.zkclient.listener;

import cn.lansatec.falcon.zk4j.zkclient.ZkClientException;

import java.net.SocketException;

import org.apache.zookeeper.Watcher;

public interface Listener {
    void listen(String path, Watcher.Event.EventType eventType, byte[] data) throws ZkClientException, SocketException;
}
