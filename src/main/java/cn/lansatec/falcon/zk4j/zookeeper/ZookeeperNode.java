package cn.lansatec.falcon.zk4j.zookeeper;

/**
 * A node named by its full path.
 */
public class ZookeeperNode {
    /**
     * The full path, for example "/v/a".
     */
    private final String path;

    public ZookeeperNode(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
