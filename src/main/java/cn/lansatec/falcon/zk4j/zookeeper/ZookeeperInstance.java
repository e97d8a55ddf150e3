/*
 * Gives the rest of the program one ZooKeeper handle. connect builds the ZkClient that reads,
 * writes, deletes and listener registrations then delegate to, so connect must run before any of
 * them. The connect overloads chain down to connect(int, int), and the auth overloads add
 * credentials to the client just built. Failures are handled differently: getChildren returns null
 * and exists returns false, while getData and createNode pass KeeperException on. visual walks the
 * tree through getChildren, and getIndex opens its own short-lived client instead of the shared
 * one.
 */
package cn.lansatec.falcon.zk4j.zookeeper;

import cn.lansatec.falcon.zk4j.zkclient.ZkClient;
import cn.lansatec.falcon.zk4j.zkclient.ZkClientException;
import cn.lansatec.falcon.zk4j.zkclient.listener.Listener;
import cn.lansatec.falcon.zk4j.zkclient.listener.StateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

/**
 * Wraps one ZkClient; each connect call closes the old client and builds a new one.
 */
public class ZookeeperInstance implements Visualable {
    protected ZkClient zkClient = null;
    /**
     * Lock held while closing; notifyAll on it wakes any thread waiting on this object.
     */
    private Object waiter = new Object();

    /**
     * Session timeout that connect() passes to the new client, together with a connection timeout
     * of 3000.
     */
    protected static final int SESSION_TIME_OUT = 200000;
    private String connectString;

    public ZookeeperInstance(String connectString) {
        this.connectString = connectString;
    }

    public void connect() throws IOException {
        connect(SESSION_TIME_OUT, 3000);
    }

    public void connect(int sessionTimeout, int connTimeout) throws IOException {
        try {
            // Closing first keeps the replaced client from staying open; closeConnect prints its
            // own failures, so the new client is built regardless.
            closeConnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        zkClient = new ZkClient(connectString, sessionTimeout, connTimeout);
    }

    public void connect(String scheme, String digest) throws IOException {
        connect();
        // 添加用户认证
        zkClient.addAuthInfo(scheme, digest.getBytes());
        System.out.println("digest init");
    }

    public void connect(String scheme, String digest, int sessionTimeout, int connTimeout) throws IOException {
        connect(sessionTimeout, connTimeout);
        // Credentials go only to the client just built, so a later plain connect drops them and
        // they must be added again.
        zkClient.addAuthInfo(scheme, digest.getBytes());
        System.out.println("digest init");
    }

    /**
     * 获取所有的子节点的名称
     *
     * @param path 目录名称
     * @return 不包含全路径名称
     * @throws InterruptedException
     */
    public List<String> getChildren(String path) throws InterruptedException {
        try {
            return zkClient.getChildren(path, true);
        } catch (ZkClientException e) {
            // Null here, not an empty list, so callers such as visual must check for it.
            return null;
        }

    }

    /**
     * Each node is followed by the nodes below it; a path with no node has none below it.
     */
    @Override
    public List<ZookeeperNode> visual(ZookeeperNode zookeeperNode, int depth) throws KeeperException, InterruptedException {
        List<ZookeeperNode> nodes = new ArrayList<>();
        // Depth 0 or less lists nothing; with depth 1 only direct children are listed, since each
        // recursive call gets depth 0. The start node itself is never in the result.
        List<String> children = depth > 0 ? getChildren(zookeeperNode.getPath()) : null;
        if (children != null) {
            for (String child : children) {
                ZookeeperNode node = new ZookeeperNode(ZkClient.childPath(zookeeperNode.getPath(), child));
                nodes.add(node);
                nodes.addAll(visual(node, depth - 1));
            }
        }
        return nodes;
    }

    public String createNode(String path, byte[] data, CreateMode createMode) throws KeeperException, InterruptedException {
        return zkClient.create(path, data, createMode);
    }

    /**
     * 获取某个节点的内容
     *
     * @param path 目录名称
     * @return 字节数组，需要转换为字符串
     * @throws KeeperException
     * @throws InterruptedException
     */
    public byte[] getData(String path) throws KeeperException, InterruptedException {
        // 当Watcher监测到事件时重置
        return zkClient.getData(path, true);
    }

    /**
     * 获取某个节点的内容
     *
     * @param path 目录名称
     * @return 编码后的字符串，注意指定编码。
     * @throws KeeperException
     * @throws InterruptedException
     */
    public String getStringData(String path) throws KeeperException, InterruptedException {
        // Decodes with the platform charset, while ZKnotice writes its data as UTF-8.
        return new String(this.getData(path));
    }

    public boolean exists(String path) {
        try {
            // Any failure, including a call before connect while zkClient is still null, reads as
            // absent.
            return zkClient.exists(path);
        } catch (Exception e) {
            return false;
        }
    }

    public void closeConnect() throws InterruptedException {
        try {
            synchronized (waiter) {
                // The null check lets connect call this before any client exists.
                if (zkClient != null) {
                    zkClient.close();
                }
                waiter.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delete(String path) {
        zkClient.delete(path);
    }

    /**
     * 注册节点变化事件
     * @param path    目录名称
     * @param listener 回调事
     */
    public void listenChild(String path, Listener listener) {
        zkClient.listenChild(path, listener);
    }

    /**
     * 注册节点变化事件
     * @param path    目录名称
     * @param listener 回调事件
     */
    public void listener(String path, Listener listener) {
        zkClient.listenData(path, listener);
    }

    public void listenChildData(String path, Listener listener){
        zkClient.listenChildData(path,listener);
    }

    /**
     * 注册状态变化回调事件
     *
     * @param keeperState
     * @param listener
     */
    public void listenState(Watcher.Event.KeeperState keeperState, StateListener listener) {
        zkClient.listenState(keeperState, listener);
    }

    /**
     * 获取序列号
     */
    public int getIndex() {
        org.I0Itec.zkclient.ZkClient zkClient = null;
        try {
            // Uses a separate I0Itec client with its own 3000 and 1000 timeouts, closed in
            // finally, not the shared zkClient.
            zkClient = new org.I0Itec.zkclient.ZkClient(connectString, 3000, 1000);
            // Writes empty data to the root with version -1, which matches any version. ZooKeeper
            // raises the root's data version by one per write, so successive calls return
            // increasing numbers. Any failure returns -1.
            Stat stat = zkClient.writeDataReturnStat("/", new byte[0], -1);
            return stat.getVersion();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (zkClient != null) {
                zkClient.close();
            }
        }
    }
}
