package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the operator's premium-SMS billing, opened by the emulator for "sms://" addresses.
 * The account has no balance: every send is refused with an IOException. Only a test may set
 * paid, and then sends go through.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid;
    String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name.substring("sms://".length());
        if (address.length() == 0) {
            throw new ConnectionNotFoundException("no number in " + name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            String text;

            public String getAddress() {
                return address;
            }

            public void setPayloadText(String payload) {
                text = payload;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("no balance for a premium message to " + message.getAddress());
        }
    }

    public void close() {}
}
