/*
 * Stand-in for the phone's SMS API (WMA): a text message. See Message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
