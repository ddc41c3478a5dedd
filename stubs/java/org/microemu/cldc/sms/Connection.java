// Stand-in for the phone's SMS sender: MicroEmulator's Connector.open("sms://...") finds this class.
// It sends nothing; each message is appended to the file named by the system property
// sms.log (default sms.log) as "number<TAB>text".
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        number = name.substring(name.indexOf("://") + 3);
        return this;
    }

    /**
     * The type argument is ignored and every message is a TextMessage, whereas WMA's newMessage
     * gives a BinaryMessage for the binary type and throws IllegalArgumentException for an unknown
     * one.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String data) {
                text = data;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public int numberOfSegments(Message msg) {
        String text = ((TextMessage) msg).getPayloadText();
        return text == null || text.length() == 0 ? 0 : (text.length() + 159) / 160;
    }

    public void send(Message msg) throws IOException {
        if (number.length() == 0)
            throw new IOException("no number");
        Writer out = new FileWriter(System.getProperty("sms.log", "sms.log"), true);
        try {
            out.write(number + "\t" + ((TextMessage) msg).getPayloadText() + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
    }
}
