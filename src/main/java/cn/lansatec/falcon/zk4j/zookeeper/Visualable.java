/*
 * Declares a walk returning the nodes found from a start node, down to a depth.
 */
package cn.lansatec.falcon.zk4j.zookeeper;

import java.util.List;

import org.apache.zookeeper.KeeperException;

public interface Visualable {
    List<ZookeeperNode> visual(ZookeeperNode zookeeperNode,int depth) throws KeeperException, InterruptedException;
}
