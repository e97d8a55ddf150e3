/*
 * Announces that an instance serves a domain by creating an ephemeral sequential ZooKeeper node
 * under a monitor root, with the domain as UTF-8 data. Constructors given a connect string build
 * and connect their own ZookeeperInstance. Those given an instance use it as is, so it must
 * already be connected, since createNode goes through the client that connect builds. The root
 * defaults to /monitor/abc and can be replaced by constructor or setter before notice runs.
 */
package cn.lansatec.falcon.zk4j;

import cn.lansatec.falcon.zk4j.zookeeper.ZookeeperInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKnotice implements Notice {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZKnotice.class);

    private String monitorRoot = "/monitor/abc";
    private ZookeeperInstance zookeeperInstance = null;

    public ZKnotice(String connectString) throws IOException {
        zookeeperInstance = new ZookeeperInstance(connectString);
        zookeeperInstance.connect();
    }

    public ZKnotice(String connectString, String monitorRoot) throws IOException {
        this.monitorRoot = monitorRoot;
        zookeeperInstance = new ZookeeperInstance(connectString);
        zookeeperInstance.connect();
    }

    public ZKnotice(ZookeeperInstance zookeeperInstance) {
        this.zookeeperInstance = zookeeperInstance;
    }

    public ZKnotice(ZookeeperInstance zookeeperInstance, String monitorRoot) {
        this.zookeeperInstance = zookeeperInstance;
        this.monitorRoot = monitorRoot;
    }


    @Override
    public void notice(String instanceId, String domain) throws KeeperException, InterruptedException {
        // Only an unsupported charset is printed and swallowed; ZooKeeper errors reach the caller.
        try {
            byte[] data = domain.getBytes("utf-8");
            // For root /monitor/abc, instance i1 and domain d this asks for /monitor/abc/i1_d_, to
            // which ZooKeeper appends a sequence number; the node lasts only as long as the
            // session.
            String monitorPath = monitorRoot + "/" + instanceId + "_" + domain + "_";
            zookeeperInstance.createNode(monitorPath, data, CreateMode.EPHEMERAL_SEQUENTIAL);

            LOGGER.debug("--------notice " + instanceId + domain + " success-----------");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getMonitorRoot() {
        return monitorRoot;
    }

    public void setMonitorRoot(String monitorRoot) {
        this.monitorRoot = monitorRoot;
    }

}
