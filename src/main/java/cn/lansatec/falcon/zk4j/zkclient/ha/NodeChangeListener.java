/*
 * Turns ZooKeeper node events under watchedPath into engine start and stop calls. listen strips
 * the watchedPath prefix from the event path to get an instance id, then calls callback.engineStop
 * on NodeDeleted and callback.engineStart on NodeCreated. It ignores every other event type and
 * any path outside watchedPath. Each constructor leaves the listener holding a connected
 * ZookeeperInstance, but watchedPath and callback stay unset until their setters run. Any
 * exception inside listen, including one thrown by the callback, is printed and swallowed.
 */
package cn.lansatec.falcon.zk4j.zkclient.ha;

import cn.lansatec.falcon.zk4j.zkclient.listener.Listener;
import cn.lansatec.falcon.zk4j.zookeeper.ZookeeperInstance;

import java.io.IOException;

import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeChangeListener implements Listener {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeChangeListener.class);

    private String watchedPath;
    private Callback callback;
    private ZookeeperInstance zookeeperInstance;

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public ZookeeperInstance getZookeeperInstance() {
        return zookeeperInstance;
    }

    public void setZookeeperInstance(ZookeeperInstance zookeeperInstance) {
        this.zookeeperInstance = zookeeperInstance;
    }

    /**
     * Connects to the address that the system property zk4j.connect names, by default a fixed
     * one; callers still need to set watchedPath and callback before events arrive.
     */
    public NodeChangeListener() throws IOException {
        zookeeperInstance = new ZookeeperInstance(System.getProperty("zk4j.connect", "192.168.10.40:2181"));
        zookeeperInstance.connect();
    }

    public NodeChangeListener(String connectString) throws IOException {
        zookeeperInstance = new ZookeeperInstance(connectString);
        zookeeperInstance.connect();
    }

    /**
     * Calls connect again on the given instance, which closes any client it already holds.
     */
    public NodeChangeListener(ZookeeperInstance zookeeperInstance) throws IOException {
        this.zookeeperInstance = zookeeperInstance;
        zookeeperInstance.connect();
    }

    @Override
    public void listen(String path, Watcher.Event.EventType eventType, byte[] bytes) {
        try {
            // Logs the data as UTF-8 while the println below uses the platform charset; null data
            // throws here, so no callback runs.
            LOGGER.debug(path + " " + eventType.name() + new String(bytes, "UTF-8"));
            System.out.println(path + " " + eventType.name() + new String(bytes));
            // With watchedPath /engines, path /engines/e1 gives e1; replace removes every
            // occurrence of the prefix, not only the leading one.
            String service = path.replace(watchedPath + "/", "");

            if (path.startsWith(watchedPath) && eventType == Watcher.Event.EventType.NodeDeleted) {
                callback.engineStop(service);
            } else if (path.startsWith(watchedPath) && eventType == Watcher.Event.EventType.NodeCreated) {
                callback.engineStart(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getWatchedPath() {
        return watchedPath;
    }

    public void setWatchedPath(String watchedPath) {
        this.watchedPath = watchedPath;
    }

}
