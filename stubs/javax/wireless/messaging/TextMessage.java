package javax.wireless.messaging;

/**
 * Stand-in for the phone's messaging API (no registry serves it): a message holding text.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
