/*
 * Common serializable base type for payloads placed in a Packet's data field.
 */
package messages;

import java.io.Serializable;

public abstract class Message implements Serializable
{

}
