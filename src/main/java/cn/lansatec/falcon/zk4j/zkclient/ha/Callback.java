/*
 * Hooks told to start or stop the engine for an instance id.
 */
package cn.lansatec.falcon.zk4j.zkclient.ha;

public interface Callback {
    void engineStart(String instanceId);

    void engineStop(String instanceId);
}
