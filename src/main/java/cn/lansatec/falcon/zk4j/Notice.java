/*
 * Declares publishing a notice for an instance and domain, and the root path it uses.
 */
package cn.lansatec.falcon.zk4j;

import org.apache.zookeeper.KeeperException;

public interface Notice {
    void notice(String instanceId, String domain) throws KeeperException, InterruptedException;

    String getMonitorRoot();
}
