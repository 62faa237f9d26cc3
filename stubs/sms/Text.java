package sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

/** A text message of the stand-in SMS network (see FolderMessaging). */
public class Text implements TextMessage
{
	String		address;
	String		payload;
	long		time;


	public Text (String address, long time)
	{
		this.address = address;
		this.time = time;
	} /* Text () */


	public String getAddress ()
	{
		return (address);
	} /* getAddress () */


	public void setAddress (String address)
	{
		// The address is not checked here, whereas JSR 120 rejects an invalid one.
		this.address = address;
	} /* setAddress () */


	public Date getTimestamp ()
	{
		return (time == 0 ? null : new Date (time));
	} /* getTimestamp () */


	public String getPayloadText ()
	{
		return (payload);
	} /* getPayloadText () */


	public void setPayloadText (String payload)
	{
		this.payload = payload;
	} /* setPayloadText () */

} /* Text */
