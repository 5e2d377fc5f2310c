/*
 * Opens an SMS connection to serviceNumber, sends unlockText as one text message and closes the
 * connection whatever the outcome. A failure to open returns before any send is tried, so there is
 * nothing to close then.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the unlock text message to the service number. send returns 0 when the message went out,
 * 1 when the user refused it or no connection could be had, 2 when the operator refused it for
 * want of balance.
 */
public class SmsSender {
    // a placeholder service number, no real operator's
    static final String serviceNumber = "00000000";
    static final String unlockText = "ISLAND";

    public int send() {
        MessageConnection connection;
        try {
            connection = (MessageConnection) Connector.open("sms://" + serviceNumber);
        } catch (Exception e) {
            return 1;
        }
        try {
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(unlockText);
            connection.send(message);
            return 0;
        } catch (SecurityException e) {
            return 1;
        } catch (IOException e) {
            return 2;
        } finally {
            try {
                connection.close();
            } catch (Exception e) {}
        }
    }
}
