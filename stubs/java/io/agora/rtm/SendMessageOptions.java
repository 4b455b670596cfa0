// Stand-in for the RTM SDK's send options: no registry serves that SDK. The in-process service
// has no options to set.
package io.agora.rtm;

public class SendMessageOptions {
}
