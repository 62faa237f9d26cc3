package sms;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * An SMS connection of the stand-in network (see FolderMessaging): sms://NUMBER:PORT sends to
 * that phone, sms://:PORT receives this phone's messages.
 */
public class FolderConnection implements MessageConnection
{
	String		address;
	boolean		closed;


	public FolderConnection (String address)
	{
		this.address = address;
	} /* FolderConnection () */


	public Message newMessage (String type)
	{
		return (newMessage (type, address));
	} /* newMessage () */


	public Message newMessage (String type, String to)
	{
		// Binary messages, which JSR 120 also defines, are refused in this stub.
		if (!TEXT_MESSAGE.equals (type))
			throw new IllegalArgumentException ("only text messages: " + type);

		return (new Text (to, 0));
	} /* newMessage () */


	/**
	 * A message to a port goes to the phone's folder, where its MIDlet's push connection reads
	 * it; one without a port is an ordinary text message, kept in the phone's inbox folder.
	 */
	public void send (Message message) throws IOException
	{
		String	to = message.getAddress ();
		int		colon = to == null ? -1 : to.indexOf (':', 6);
		String	phone = to == null || !to.startsWith ("sms://") ? "" : colon < 0 ? to.substring (6) : to.substring (6, colon);

		if (closed || phone.length () == 0)
			throw new IOException ("cannot send to " + to);

		FolderMessaging.deliver (colon < 0 ? phone + File.separator + "inbox" : phone,
			"sms://" + FolderMessaging.number + (colon < 0 ? "" : to.substring (colon)),
			((TextMessage) message).getPayloadText ());
	} /* send () */


	/** Waits for the next message of this phone, as a phone's receive does. */
	public Message receive () throws IOException
	{
		File	file;

		while ((file = FolderMessaging.waiting ()) == null)
		{
			if (closed)
				throw new InterruptedIOException ("closed");
			try
			{
				Thread.sleep (200);
			}
			catch (InterruptedException e)
			{
				throw new InterruptedIOException ();
			}
		}

		return (FolderMessaging.take (file));
	} /* receive () */


	/** Segments of 160 characters. */
	public int numberOfSegments (Message message)
	{
		String	text = ((TextMessage) message).getPayloadText ();

		return (text == null ? 0 : (text.length () + 159) / 160);
	} /* numberOfSegments () */


	public void setMessageListener (MessageListener listener) throws IOException
	{
		// Always refused in this stub, where JSR 120 registers the listener on a receiving
		// connection.
		throw new IOException ("no message listener");
	} /* setMessageListener () */


	public void close ()
	{
		closed = true;
	} /* close () */

} /* FolderConnection */
