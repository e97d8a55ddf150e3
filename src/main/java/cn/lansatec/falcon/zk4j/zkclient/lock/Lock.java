package cn.lansatec.falcon.zk4j.zkclient.lock;

/**
 * Zookeeper分布式锁接口
 */
public interface Lock {

    /**
     * 使用指定算法尝试获取锁,设置最长等待时间
     *
     * @return true:获取锁成功
     * false:获取锁失败,获取锁超时
     */
    boolean lock(long timeout) ;

    /**
     * 解锁
     */
    void unlock() ;

    /**
     * Releases the resources held by the lock.
     */
    void destroy();
}
