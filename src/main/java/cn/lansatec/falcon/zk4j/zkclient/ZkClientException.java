package cn.lansatec.falcon.zk4j.zkclient;

/**
 * Unchecked wrapper for the errors of ZkClient, so that its callers need not declare them.
 */
public class ZkClientException extends RuntimeException {
    /**
     * Keeps the original exception as cause, so a KeeperException's code stays reachable.
     */
    public ZkClientException(Throwable cause) {
        super(cause);
    }
}
