// Stand-in for the phone's WMA (JSR 120) API, which no served package holds: only the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);

    String getPayloadText();
}
