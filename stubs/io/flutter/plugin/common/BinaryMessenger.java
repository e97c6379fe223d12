// Stand-in for Flutter's BinaryMessenger: carries method calls between the Dart side and the host by channel name.
package io.flutter.plugin.common;

import J5.o;
import J5.p_2;
import J5.q_2;

public interface BinaryMessenger {
    /** Installs (or with null removes) the host's handler for calls coming from Dart on channel. */
    void setMessageHandler(String channel, p_2 handler);

    /** Sends a call from the host to the Dart side. */
    void send(String channel, o call, q_2 reply);
}
