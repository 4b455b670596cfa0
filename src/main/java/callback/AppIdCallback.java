/*
 * Callback that receives one app id string through onAppId.
 */
package callback;

public interface AppIdCallback {
    void onAppId(String appId);
}
