/*
 * Base for the integration tests. Before each test it starts a standalone ZooKeeper server whose
 * data and log directories are a fresh temporary folder. After each test it closes every client
 * the helpers handed out, then shuts the server down. connected supplies a connected
 * ZookeeperInstance and other a third-party client, and next reads what the listeners put in
 * events.
 */
package cn.lansatec.falcon.zk4j;

import cn.lansatec.falcon.zk4j.zookeeper.ZookeeperInstance;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a real ZooKeeper server in-process on a free loopback port for each test.
 */
public abstract class ServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected ServerCnxnFactory factory;
    protected String connectString;
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final List<AutoCloseable> clients = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads back; 60 caps the
        // client connections.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
        // The third argument is the tick time in ms, from which the server bounds session
        // timeouts.
        factory.startup(new ZooKeeperServer(folder.getRoot(), folder.getRoot(), 2000));
        connectString = "127.0.0.1:" + factory.getLocalPort();
    }

    @After
    public void stopServer() throws Exception {
        // Clients close first, while the server can still take their close requests.
        for (AutoCloseable client : clients) {
            client.close();
        }
        factory.shutdown();
    }

    protected ZookeeperInstance connected() throws Exception {
        ZookeeperInstance zookeeperInstance = new ZookeeperInstance(connectString);
        zookeeperInstance.connect();
        clients.add(zookeeperInstance::closeConnect);
        return zookeeperInstance;
    }

    /**
     * Writes what ZookeeperInstance cannot, bytes as they are.
     */
    protected ZkClient other() {
        // Session and connection timeouts are 3000 ms; the pass-through serializer stores byte
        // arrays unchanged.
        ZkClient zkClient = new ZkClient(connectString, 3000, 3000, new BytesPushThroughSerializer());
        clients.add(zkClient::close);
        return zkClient;
    }

    protected String next() throws InterruptedException {
        // Gives null when nothing arrives within 5 seconds, so a missing event fails an
        // assertEquals instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }
}
