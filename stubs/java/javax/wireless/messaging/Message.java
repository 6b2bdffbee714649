/*
 * Stand-in for the phone's SMS API (WMA, javax.wireless.messaging): only the members the MIDlet
 * calls. The emulator has no "sms:" protocol, so opening a connection is refused and no message
 * is ever sent. Kept out of the MIDlet jar.
 */
package javax.wireless.messaging;

public interface Message {
}
