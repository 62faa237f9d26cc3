package sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Stand-in for the phone network's SMS service (JSR 120), loaded into MicroEmulator with
 * --impl sms.FolderMessaging. Phones share one folder (setting sms.folder, default
 * ~/.microemulator/sms), with a sub-folder per phone number (setting sms.number, this phone's
 * number, default 5550001): a sent text message is a file in the receiver's sub-folder, and a
 * received one is read from this phone's. A message sent without a port is an ordinary text
 * message, kept in the sub-folder inbox. The push registry lists the suite's push connection
 * (MIDlet-Push-1) while a message waits.
 */
public class FolderMessaging implements ImplementationInitialization, ConnectorDelegate, PushRegistryDelegate
{
	static File		folder;
	static String	number;


	public void registerImplementation (Map parameters)
	{
		folder = new File (System.getProperty ("sms.folder",
			System.getProperty ("user.home") + File.separator + ".microemulator" + File.separator + "sms"));
		number = System.getProperty ("sms.number", "5550001");
		ImplFactory.registerGCF ("sms", this);
		ImplFactory.register (PushRegistryDelegate.class, this);
	} /* registerImplementation () */


	public void notifyMIDletStart ()
	{
	} /* notifyMIDletStart () */


	public void notifyMIDletDestroyed ()
	{
	} /* notifyMIDletDestroyed () */


	/** The folder of a phone number's messages. */
	static File inbox (String phone)
	{
		return (new File (folder, phone));
	} /* inbox () */


	/**
	 * Writes a text message into the receiver's folder: a UTF-8 file whose first line is the
	 * sender's address and the rest the text.
	 */
	static void deliver (String to, String from, String text) throws IOException
	{
		File	box = inbox (to);

		box.mkdirs ();
		Files.write (new File (box, System.currentTimeMillis () + "-" + System.nanoTime () + ".sms").toPath (),
			(from + "\n" + text).getBytes ("UTF-8"));
	} /* deliver () */


	/** The oldest message waiting for this phone, or null. */
	static File waiting ()
	{
		String[]	names = inbox (number).list (new java.io.FilenameFilter () {
			public boolean accept (File dir, String name)
			{
				return (name.endsWith (".sms"));
			}
		});

		if (names == null || names.length == 0)
			return (null);

		java.util.Arrays.sort (names);
		return (new File (inbox (number), names [0]));
	} /* waiting () */


	static Text take (File file) throws IOException
	{
		String	content = new String (Files.readAllBytes (file.toPath ()), "UTF-8");
		Text	message = new Text (content.substring (0, content.indexOf ('\n')), file.lastModified ());

		message.setPayloadText (content.substring (content.indexOf ('\n') + 1));
		file.delete ();

		return (message);
	} /* take () */


	/*** Connector ***/

	public Connection open (String name) throws IOException
	{
		return (new FolderConnection (name));
	} /* open () */


	public Connection open (String name, int mode) throws IOException
	{
		return (open (name));
	} /* open () */


	public Connection open (String name, int mode, boolean timeouts) throws IOException
	{
		return (open (name));
	} /* open () */


	public DataInputStream openDataInputStream (String name) throws IOException
	{
		throw new ConnectionNotFoundException (name);
	} /* openDataInputStream () */


	public DataOutputStream openDataOutputStream (String name) throws IOException
	{
		throw new ConnectionNotFoundException (name);
	} /* openDataOutputStream () */


	public InputStream openInputStream (String name) throws IOException
	{
		throw new ConnectionNotFoundException (name);
	} /* openInputStream () */


	public OutputStream openOutputStream (String name) throws IOException
	{
		throw new ConnectionNotFoundException (name);
	} /* openOutputStream () */


	/*** Push registry ***/

	/** The suite's push entry: connection, MIDlet class, filter. */
	static String[] push ()
	{
		String	entry = MIDletBridge.getAppProperty ("MIDlet-Push-1");

		if (entry == null)
			return (null);

		String[]	fields = entry.split (",");

		for (int i = 0; i < fields.length; i++)
			fields [i] = fields [i].trim ();

		return (fields);
	} /* push () */


	public String[] listConnections (boolean available)
	{
		String[]	entry = push ();

		if (entry == null || available && waiting () == null)
			return (new String [0]);

		// Only MIDlet-Push-1 is listed, so MIDlet-Push-2 and later entries are ignored, unlike the
		// PushRegistry.
		return (new String[] {entry [0]});
	} /* listConnections () */


	public String getMIDlet (String connection)
	{
		String[]	entry = push ();

		return (entry != null && entry [0].equals (connection) ? entry [1] : null);
	} /* getMIDlet () */


	public String getFilter (String connection)
	{
		String[]	entry = push ();

		return (entry != null && entry [0].equals (connection) ? entry [2] : null);
	} /* getFilter () */


	public void registerConnection (String connection, String midlet, String filter) throws ClassNotFoundException, IOException
	{
		// Always fails in this stub, where the PushRegistry adds the entry.
		throw new ConnectionNotFoundException ("only the suite's MIDlet-Push-1 is registered");
	} /* registerConnection () */


	public boolean unregisterConnection (String connection)
	{
		// Always false, so the suite's entry cannot be removed, unlike the PushRegistry.
		return (false);
	} /* unregisterConnection () */


	public long registerAlarm (String midlet, long time) throws ClassNotFoundException, ConnectionNotFoundException
	{
		// Always fails in this stub, where the PushRegistry schedules the MIDlet's launch.
		throw new ConnectionNotFoundException ("no alarms");
	} /* registerAlarm () */

} /* FolderMessaging */
