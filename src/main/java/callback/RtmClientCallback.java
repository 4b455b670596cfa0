/*
 * Callback that receives one RTM client object through onRtmClient.
 */
package callback;

import io.agora.rtm.RtmClient;

public interface RtmClientCallback {
    void onRtmClient(RtmClient rtmClient);
}
