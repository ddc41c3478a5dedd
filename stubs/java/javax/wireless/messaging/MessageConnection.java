// Stand-in for the phone's WMA (JSR 120) API, which no served package holds: only the members the game calls.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    int numberOfSegments(Message msg);

    void send(Message msg) throws IOException;
}
