// Stand-in for the RTM SDK's text message: no registry serves that SDK. The in-process service
// keeps no messages for offline peers, so none is an offline message.
package io.agora.rtm;

public class RtmMessage {
    public static final int MESSAGE_TYPE_TEXT = 1;

    private String text;
    long serverReceivedTs;

    RtmMessage() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getMessageType() {
        return MESSAGE_TYPE_TEXT;
    }

    public long getServerReceivedTs() {
        return serverReceivedTs;
    }

    public boolean isOfflineMessage() {
        return false;
    }
}
