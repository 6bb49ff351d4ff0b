// Stand-in for the host platform: the proxy of the client view (actions sent to the browser)
package kd.bos.form;

public interface IClientViewProxy {
    void postBack(String key, Object value);
}
