import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SMS challenge, through the game and the SMS stand-in: this phone is 5550001. */
public class SmsTest
{
	File			folder;
	GameHarness		game;
	StuntmanMIDlet	midlet;


	@Before
	public void start () throws Exception
	{
		// Each test gets its own folder; the harness keeps an sms.folder that is already set.
		folder = Files.createTempDirectory ("sms").toFile ();
		System.setProperty ("sms.folder", folder.toString ());
		// This phone's number; messages for it are read from the folder of that name.
		System.setProperty ("sms.number", "5550001");
		begin ();
	}


	void begin () throws Exception
	{
		game = new GameHarness ();
		midlet = game.midlet;
	}


	@After
	public void stop ()
	{
		// Cleared so the next harness makes a new folder; sms.number stays set.
		System.clearProperty ("sms.folder");
	}


	/** Drops a message for this phone in the stand-in's folder: sender line, then the text. */
	void message (String from, String text) throws Exception
	{
		new File (folder, "5550001").mkdirs ();
		// The nanoTime name keeps two messages apart; the first line is the sender with port
		// 60702, as the game's own challenges carry.
		Files.write (new File (folder, "5550001/" + System.nanoTime () + ".sms").toPath (),
			("sms://" + from + ":60702\n" + text).getBytes ("UTF-8"));
	}


	/** The sender and text of the one message that landed for a number. */
	String[] landed (String number) throws Exception
	{
		// listFiles gives null for a missing folder, which fails here with a NullPointerException
		// rather than on the count.
		File[]	files = new File (folder, number).listFiles ();

		assertEquals (1, files.length);

		// A limit of 2 keeps any newline inside the text.
		return (new String (Files.readAllBytes (files [0].toPath ()), "UTF-8").split ("\n", 2));
	}


	void opponent (int slot, String time, String number)
	{
		// An entry is the eight-character time, then the number, in 32-byte slots: slot 1 starts
		// at 32.
		byte[]	entry = (time + number).getBytes ();

		System.arraycopy (entry, 0, midlet.saveData, slot * 32, entry.length);
	}


	String text (int widget)
	{
		return (new String (midlet.uiItems [widget].text));
	}


	/** Passes bonus race 1 and goes on from its summary. */
	void passBonusRace1 ()
	{
		// Counts track 1 as passed, so bonus race 1, track index 6, opens.
		midlet.bestAttempts [0] = 1;
		game.race (6);
		game.drive (12, 2, 1, 9000);
		game.drive (17.5, 9, 1, 9000);
		game.drive (6, 11.8, 1, 9000);
		assertTrue (game.stepUntil (20, 250));
		game.choose (midlet.layoutData.length / 3 - 1);
	}


	/** Job 1: with no opponent, the time is sent to a number typed on the keypad. */
	@Test
	public void challengeIsSentToTheTypedNumber () throws Exception
	{
		passBonusRace1 ();
		assertEquals (29, midlet.screenState);
		String	time = new String (game.canvas.timeChars);

		assertEquals ("Your time: " + time, text (3));
		game.choose (2);
		assertEquals (30, midlet.screenState);
		game.choose (3);
		assertEquals ("OK is refused while no number is typed", 30, midlet.screenState);
		game.choose (2);
		assertEquals (1, midlet.keypadEntry);
		for (char key : "5559".toCharArray ())
			game.press (key);
		// 21 is the left soft key, which erases the 9: "5559" becomes "5552" after '2'.
		game.press (21);
		game.press ('2');
		assertEquals ("5552", text (4));
		game.press (game.key (javax.microedition.lcdui.game.GameCanvas.FIRE));
		assertEquals (0, midlet.keypadEntry);
		game.choose (3);
		assertEquals (31, midlet.screenState);
		assertEquals ("The message was sent.", text (3));
		assertEquals ("sms://5550001:60702", landed ("5552")[0]);
		assertEquals ("I drove bonus race 1 in " + time + ". Can you beat that?", landed ("5552")[1]);

		// The stand-in cannot deliver to a number whose folder is a file.
		new File (folder, "5553").createNewFile ();
		// Index 11 is the last digit after the eight-character time, so the number becomes 5553.
		midlet.opponent [11] = '3';
		game.screen (31);
		assertEquals ("The message could not be sent.", text (3));
	}


	/** Job 2: a waiting challenge opens screen 32; saving keeps the opponent, replying answers. */
	@Test
	public void receivedChallengeIsSavedOrAnswered () throws Exception
	{
		opponent (0, "00:20:00", "5550009");
		message ("5550002", "I drove bonus race 1 in 00:12:34. Can you beat that?");
		assertTrue (game.stepUntil (32, 200));
		assertEquals ("5550002 challenges you to beat 00:12:34 in bonus race 1.", text (3));
		game.choose (2);
		assertEquals (17, midlet.screenState);
		assertEquals ("00:12:345550002", new String (midlet.saveData, 0, 15));
		// The new challenge takes slot 0 and the saved opponent moves to slot 1.
		assertEquals ("the saved opponent moved down", "00:20:005550009", new String (midlet.saveData, 32, 15));
		// Wiped only in memory; the reload below must bring it back from the record store.
		midlet.saveData [0] = 0;
		midlet.rawData [2] = new byte [6392];
		midlet.loadResources ();
		midlet.initGraphics ();
		assertEquals ("kept in the record store", "00:12:345550002", new String (midlet.saveData, 0, 15));

		message ("5550002", "I drove bonus race 1 in 00:11:00. Can you beat that?");
		// A new harness starts with the message already waiting.
		begin ();
		assertTrue (game.stepUntil (32, 200));
		game.choose (3);
		assertEquals (5, midlet.screenState);
		// The reply lands in the inbox folder and carries no port: a plain text message.
		assertEquals ("an ordinary text message", "sms://5550001", landed ("5550002/inbox")[0]);
		assertEquals ("Challenge taken! I will beat your 00:11:00.", landed ("5550002/inbox")[1]);
	}


	/** Job 3: a slower opponent is beaten, told and removed; a faster one stays or is deleted. */
	@Test
	public void savedOpponentsAreBeatenOrStayAhead () throws Exception
	{
		opponent (0, "99:00:00", "5550003");
		opponent (1, "00:00:01", "5550004");
		passBonusRace1 ();
		// Slot 0 is slower and beaten; the faster slot 1 moves up to slot 0.
		assertEquals (33, midlet.screenState);
		assertTrue (text (3).startsWith ("You beat 5550003 and the time of 99:00:00!"));
		assertEquals ("Your time of 99:00:00 has been beaten.", landed ("5550003/inbox")[1]);
		assertEquals ("00:00:015550004", new String (midlet.saveData, 0, 15));
		game.choose (2);
		assertEquals (34, midlet.screenState);
		assertEquals ("5550004 is still ahead with 00:00:01.", text (3));
		game.choose (3);
		assertEquals ("deleted once: no opponent left, challenge a friend", 29, midlet.screenState);
		assertEquals (30, midlet.layoutData [7]);
		// Set only in memory; the record store must still read 0.
		midlet.saveData [0] = 1;
		midlet.rawData [2] = new byte [6392];
		midlet.loadResources ();
		midlet.initGraphics ();
		assertEquals ("deleted from the record store", 0, midlet.saveData [0]);
	}


	/** Screen 3 falls back to the next screen on a message without a time. */
	@Test
	public void messageWithoutATimeIsPassedOver () throws Exception
	{
		message ("5550002", "hello");
		assertTrue (game.stepUntil (5, 200));
		// The message is taken from the folder even though it holds no time.
		assertEquals (0, new File (folder, "5550001").list ().length);
	}
}
