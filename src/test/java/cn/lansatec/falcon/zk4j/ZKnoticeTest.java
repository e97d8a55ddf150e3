/*
 * Checks that ZKnotice announces an instance as a child named from the id, the data and a sequence
 * number, holding the data. The child must vanish once the announcing session closes, and
 * announcing under a missing root must throw NoNodeException.
 */
package cn.lansatec.falcon.zk4j;

import cn.lansatec.falcon.zk4j.zookeeper.ZookeeperInstance;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import static org.junit.Assert.*;

public class ZKnoticeTest extends ServerTest {

    @Test
    public void noticeAnnouncesUntilItsConnectionCloses() throws Exception {
        ZookeeperInstance reader = connected();
        reader.createNode("/m", new byte[0], CreateMode.PERSISTENT);
        ZookeeperInstance announcer = connected();
        new ZKnotice(announcer, "/m").notice("i1", "d");
        List<String> children = reader.getChildren("/m");
        assertEquals(1, children.size());
        // The trailing number is the sequence ZooKeeper appends, so only its digits are matched.
        assertTrue(children.get(0).matches("i1_d_\\d+"));
        assertEquals("d", reader.getStringData("/m/" + children.get(0)));
        announcer.closeConnect();
        assertTrue(reader.getChildren("/m").isEmpty());
    }

    @Test(expected = KeeperException.NoNodeException.class)
    public void noticeUnderAMissingRootThrows() throws Exception {
        new ZKnotice(connected(), "/none").notice("i1", "d");
    }
}
