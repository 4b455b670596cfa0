/*
 * Callback that receives one client id string through onClientId.
 */
package util;

public interface ClientIdCallback {
    void onClientId(String clientId);
}
