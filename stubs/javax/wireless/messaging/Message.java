package javax.wireless.messaging;

/**
 * Stand-in for the phone's messaging API (no registry serves it): the members the game calls.
 */
public interface Message {
    /**
     * The real Message also declares setAddress and getTimestamp.
     */
    String getAddress();
}
