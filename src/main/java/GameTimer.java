/*
 * Runs the game loop as a timer task. run catches up on elapsed time in fixed 83 ms ticks while it
 * holds the midlet's busy flag, then polls keys. tick switches on the midlet's screenState to
 * drive the splash screens, menus, track fly-over camera, race and pop-ups, and most menus route
 * their input through handleSelection. A menu choice usually queues a target screen by writing it
 * into layoutData and setting scrollStart to 1, after which handleSelection counts out a
 * transition and calls setScreen. Challenge records of 32 bytes, holding a time and a phone
 * number, travel between phones by SMS through sendTextMessage and the read in screen 3.
 */
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameTimer extends TimerTask
{
	public StuntmanMIDlet		midlet;
	public RaceCanvas			gameCanvas;

	public int					frameCount;
	/**
	 * Clock reading of the last scheduled tick, truncated to int; zero means no tick has run yet.
	 */
	public int					lastTickTime;


	public GameTimer (StuntmanMIDlet midlet)
	{
		this.midlet = midlet;
		// The canvas is captured once here, so the midlet's gameCanvas must already be set when
		// the timer is built.
		gameCanvas = midlet.gameCanvas;
	} /* GameTimer () */


	public final synchronized void run ()
	{
		int now;

		// The cast truncates the clock, but the difference of two truncated readings is still
		// correct across wraparound for short gaps, because int subtraction wraps.
		now = (int) System.currentTimeMillis ();

		while (midlet.busy || midlet.painting) ;

		// The empty loop above spins until neither flag is set, so a tick never starts while busy
		// or painting is set; setBusy(false) below releases the claim.
		midlet.busy = true;

		// Fixed-step catch-up: now stays fixed, and each pass moves lastTickTime forward by
		// exactly 83 ms, so no time drifts. Example: 200 ms behind runs two ticks (200, then 117)
		// and leaves 34 ms for the next run.
		while (lastTickTime == 0 || now - lastTickTime >= 83)
		{
			tick ();

			// The very first tick anchors lastTickTime to the current clock, so the loop then
			// usually ends after one tick.
			if (lastTickTime == 0)
				lastTickTime = (int) System.currentTimeMillis ();
			else
				lastTickTime += 83;
		}

		midlet.setBusy (false);

		// Keys are polled once per run after busy is released, however many ticks ran.
		gameCanvas.pollKeys ();
	} /* run () */


	/**
	 * Returns true once the message was sent, even if closing the connection then throws.
	 */
	public final boolean sendTextMessage (String address, String text)
	{
		boolean success = false;

		try
		{
			MessageConnection connection;

			// Starts as null so that the close below can tell whether open got as far as returning
			// a connection.
			connection = null;

			try
			{
				// Open a connection to the given address.
				connection = (MessageConnection) Connector.open (
					"sms://" + address);

				if (connection != null)
				{
					TextMessage	message;

					// Create a new text message on the connection.
					message = (TextMessage) connection.newMessage (
						MessageConnection.TEXT_MESSAGE);

					// Set the message payload.
					message.setPayloadText (text);

					connection.send (message);

					// Set only after send returns, so any failure in open, newMessage or send
					// leaves the result false.
					success = true;
				}
			}
			catch (Exception e)
			{
			}

			// Reached whether or not sending failed, because the inner catch swallows the error; a
			// failing close is caught by the outer try.
			if (connection != null)
			{
				connection.close ();
			}
		}
		catch (Exception e)
		{
		}

		return (success);
	} /* sendTextMessage () */


	public final void tick ()
	{
		int		i1, i2, i3;

		// While paused, neither vibration nor frameCount advances.
		if (midlet.paused)
			return;

		// Bit 0x10 set in progressFlags disables vibration. Otherwise vibrateTicks counts ticks of
		// vibration, and vibrating marks that it is running.
		if ((midlet.progressFlags & 0x10) == 0)
		{
			if (!midlet.vibrating && midlet.vibrateTicks != 0)
			{
				// Starts a long vibration once and then counts vibrateTicks down on later ticks
				// until vibrate(0) stops it. Example: vibrateTicks 3 starts on one tick, and the
				// stop comes three ticks later.
				midlet.display.vibrate (2000);

				midlet.vibrating = true;
			}
			else if (midlet.vibrating && --midlet.vibrateTicks <= 0)
			{
				midlet.display.vibrate (0);

				midlet.vibrating = false;
			}
		}

		frameCount++;

		switch (midlet.screenState)
		{
			case 0:		// Game title.
			case 1:		// Logo.
			case 2:		// "Loading..."
			case 3:		// "Receive SMS message..."
			case 4:		// Logos.
				// Splash screens advance after more than 48 ticks, which is about four seconds at
				// 83 ms each, or at once on any key.
				if (frameCount > 48 || midlet.consumeKeys ())
				{
					boolean challenged = (midlet.screenState == 3);

					if (challenged)
					{
						// Only connections with input waiting are listed; the first one is opened,
						// a single message is received, and the connection is closed whether or
						// not receive failed.
						String[] connections = PushRegistry.listConnections (true);

						if (connections.length > 0)
						{
							MessageConnection	connection = null;
							Message				message = null;

							try
							{
								connection = (MessageConnection) Connector.open (
									connections [0]);
							}
							catch (Exception ex)
							{
								challenged = false;
							}

							if (challenged)
							{
								try
								{
									message = connection.receive ();
								}
								catch (Exception ex)
								{
									challenged = false;
								}

								try
								{
									connection.close ();
								}
								catch (Exception ex)
								{
								}
							}

							if (challenged)
							{
								if (message != null)
								{
									try
									{
										String		messageText = ((TextMessage) message).getPayloadText ();
										String		fromAddress = message.getAddress ();
										String		fromPhoneNum = fromAddress.substring (6, fromAddress.lastIndexOf (':'));

										// Takes eight characters around the last colon, from five
										// before it to two after it. A text ending in 01:23:45
										// yields exactly those eight characters.
										String		timeText = messageText.substring (messageText.lastIndexOf (':') - 5, messageText.lastIndexOf (':') + 3);

										// opponent is a 32-byte record: eight bytes of time,
										// then the sender number, zero-terminated.
										for (i1 = 0; i1 < 32; i1++)
											midlet.opponent [i1] = 0;

										for (i1 = 0; i1 < 8; i1++)
											midlet.opponent [i1] = (byte) timeText.charAt (i1);

										for (i1 = 0; i1 < fromPhoneNum.length (); i1++)
											midlet.opponent [i1 + 8] = (byte) fromPhoneNum.charAt (i1);
									}
									catch (Exception ex)
									{
										// Any bad payload, such as a non-text message or a text
										// with too few characters before or after the last colon,
										// drops back to the normal screen order.
										challenged = false;
									}

									// Screen 32 lets the player save the sender as an opponent or
									// reply.
									if (challenged)
										midlet.setScreen (32);
								}
								else
									challenged = false;
							}
						}
						else
							challenged = false;
					}

					// Without a challenge, the splash screens run in order, and state 4 leads to
					// the main menu, state 5.
					if (!challenged)
						midlet.setScreen (midlet.screenState + 1);
				}
				break;


			/*** Main Menu ***/

			case 5:		// Main Menu (raw)
				// Process menu.
				if ((i1 = handleSelection ()) == 0)
				{
					gameCanvas.trackIndex = 0;

					// handleSelection returns selectedIndex - 1 as the command, so index i1*3+4
					// equals selectedIndex*3+1. That is the target-screen entry handleSelection
					// reads when scrollStart reaches 16, so this write picks the next screen.
					midlet.layoutData [i1 * 3 + 4] = 7;
					midlet.scrollStart = 1;
				}
				else if (i1 == 6)
				{
					// Quit.
					midlet.layoutData [i1 * 3 + 4] = 35;
					midlet.scrollStart = 1;
				}
				break;


			/*** Tracks ***/

			case 6:		// Tracks
				// Process menu.
				if ((i1 = handleSelection ()) != -1)
				{
					// The menu command numbering starts at 0, so the first listed track becomes
					// trackIndex 1; index 0 is set by the main menu's first command.
					gameCanvas.trackIndex = i1 + 1;

					// Start game.
					midlet.layoutData [i1 * 3 + 4] = 7;
					midlet.scrollStart = 1;
				}
				break;


			/*** Menus ***/

			case 7:		// Briefing
			case 8:		// Records
			case 18:	// Bonus race boss level
			case 20:	// Results
			case 21:	// Help
			case 22:	// How to play
			case 23:	// Markers
			case 24:	// Stunts
			case 25:	// About
			case 28:	// Bonus race opened
			case 29:	// Challenge
			case 31:	// Challenge sent or not
			case 33:	// Opponent beaten
				// Information screens only need scrolling and transitions; the returned command is
				// ignored.
				handleSelection ();
				break;


			/*** Racing Modes ***/

			case 9:		// Track fly-over
				// The key in keyMap slot 10 skips the fly-over straight to the briefing.
				if (midlet.keyStates [gameCanvas.keyMap [10]])
				{
					midlet.setScreen (7);

					break;
				}

				gameCanvas.frameTick++;

				// A -1 in slot 0 or slot 3 requests the next leg: find the next flagged object and
				// compute the leg length. Slot 0 is the current target, slot 1 the previous one,
				// slot 2 the tick within the leg, slot 3 the leg length in ticks, and slot 4 the
				// text id counter.
				if (midlet.slotValues [0] == -1 || midlet.slotValues [3] == -1)
				{
					i3 = midlet.slotValues [0];
					midlet.slotValues [0] = -10;

					// Linear search for the next object after index i3 whose bit is set in
					// flagBits (byte i>>3, bit i&7); the result stays -10 if there is none.
					for (i1 = i3 + 1; i1 < gameCanvas.objectCount; i1++)
					{
						if ((gameCanvas.flagBits [i1 >> 3] & (1 << (i1 & 7))) != 0)
						{
							midlet.slotValues [0] = i1;

							// Setting i1 to the loop bound ends the search at the first match.
							i1 = gameCanvas.objectCount;
						}
					}

					if (midlet.slotValues [0] != -10)
					{
						// On the first leg (slot 1 still -1), the start and end are the same
						// object, so the camera does not move.
						midlet.slotValues [1] = midlet.slotValues [1] == -1 ? midlet.slotValues [0] : i3;

						midlet.uiItems [0] = midlet.createTextSpriteById (midlet.slotValues [4]++, 0, 172
							- midlet.panels [0].width - midlet.panels [1].width, 0xFFFFFF, 0, 1);

						// getObjectCenter packs x in the high 16 bits and y in the low 16 bits,
						// each offset by 2048.
						i1 = gameCanvas.getObjectCenter (midlet.slotValues [0]);
						i2 = gameCanvas.getObjectCenter (midlet.slotValues [1]);

						int dx = (i1 >> 16) - 2048 - ((i2 >> 16) - 2048);
						int dy = (i1 & 0xFFFF) - 2048 - ((i2 & 0xFFFF) - 2048);
						i3 = dx * dx + dy * dy;
						i1 = i3;

						// Integer square root of the squared distance.
						if (i1 > 0)
						{
							// Newton iteration, stopped when the estimate no longer falls.
							// Example: 25 gives 13, 7, 5, 5, so the result is 5.
							do
							{
								i2 = i1;
								i1 = (i2 + i3 / i2) >> 1;
							}
							while (i1 < i2 && i1 > 0);
						}

						// The camera covers about six distance units per tick; a leg of 0 ticks is
						// safe, because the counter is already 1 when the interpolation test runs.
						midlet.slotValues [3] = i1 / 6;
					}
					else
						midlet.slotValues [3] = 0;

					midlet.slotValues [2] = 0;
				}

				// The tick counter for the current leg also times the final wait when no target
				// remains.
				midlet.slotValues [2]++;

				if (midlet.slotValues [0] != -10)
				{
					i1 = gameCanvas.getObjectCenter (midlet.slotValues [0]);

					if (midlet.slotValues [2] <= midlet.slotValues [3])
					{
						i3 = gameCanvas.getObjectCenter (midlet.slotValues [1]);
						i2 = (i3 >> 16) - 2048 << 4;
						i3 = (i3 & 0xFFFF) - 2048 << 4;

						// Interpolates from the previous centre to the current one by the fraction
						// slot2/slot3, in sixteenths (the << 4). Example: halfway through a
						// 10-tick leg from x 0 to x 160 gives smoothX 80*16.
						gameCanvas.smoothX = i2 + (((i1 >> 16) - 2048 << 4) - i2) * midlet.slotValues [2] / midlet.slotValues [3];
						gameCanvas.smoothY = i3 + (((i1 & 0xFFFF) - 2048 << 4) - i3) * midlet.slotValues [2] / midlet.slotValues [3];
					}
					else
					{
						// Once the leg is done, the camera holds on the target.
						gameCanvas.smoothX = (i1 >> 16) - 2048 << 4;
						gameCanvas.smoothY = (i1 & 0xFFFF) - 2048 << 4;
					}
				}
				else if (midlet.slotValues [2] == 24)
				{
					// With no targets left, the fly-over ends 24 ticks after the last search.
					midlet.setScreen (7);
				}
				break;

			case 10:	// Race Start
				// Holds the race-start screen for 36 ticks, about three seconds.
				if (frameCount >= 36)
				{
					midlet.setScreen (11);

					break;
				}
				break;

			case 11:	// Race
				// Physics steps before the checks, so a crash or finish on this tick is seen at
				// once. The order of the checks sets priority: restart, then failure, then finish,
				// then leave.
				gameCanvas.stepPhysics ();

				if (midlet.keyStates [gameCanvas.keyMap [10]])
				{
					midlet.setScreen (10);

					break;
				}
				else if (gameCanvas.damage > 256 || gameCanvas.countdown < 0)
				{
					midlet.setScreen (13);

					break;
				}
				else if (gameCanvas.finished)
				{
					midlet.setScreen (12);

					break;
				}
				else if (midlet.keyStates [17])
				{
					midlet.setScreen (7);

					break;
				}
				break;

			case 12:	// Race complete success
			case 13:	// Race fail retry
				// The restart key takes priority over moving on.
				if (midlet.keyStates [gameCanvas.keyMap [10]])
				{
					midlet.setScreen (10);
				}
				else if (midlet.slotValues [3] == -1)
				{
					midlet.setScreen (20);
				}
				else
				{
					midlet.slotValues [3]++;
				}
				break;


			/*** Options ***/

			case 27:	// Controls
				// Bits 4 and 8 of progressFlags are kept mutually exclusive: command 1 sets 4 and
				// clears 8, and any other command does the reverse.
				if ((i1 = handleSelection ()) != -1)
				{
					// Save controls value.
					if (i1 == 1)
						midlet.progressFlags = (byte) ((midlet.progressFlags & ~8) | 4);
					else
						midlet.progressFlags = (byte) ((midlet.progressFlags & ~4) | 8);

					// On to the race start.
					midlet.layoutData [i1 * 3 + 4] = 10;
					midlet.scrollStart = 1;

					midlet.saveProgress ();
				}
				break;

			case 14:	// Options
				if ((i1 = handleSelection ()) != -1)
				{
					// Command 0 swaps the 4/8 pair, command 2 toggles the vibration-off bit 0x10,
					// and any other command toggles bit 1. Every choice is saved and returns to
					// Options.
					if (i1 == 0)		// Controls
					{
						if ((midlet.progressFlags & 8) != 0)
							midlet.progressFlags = (byte) ((midlet.progressFlags & ~8) | 4);
						else
							midlet.progressFlags = (byte) ((midlet.progressFlags & ~4) | 8);
					}
					else if (i1 == 2)	// Vibrate
					{
						if ((midlet.progressFlags & 0x10) != 0)
							midlet.progressFlags &= ~0x10;
						else
							midlet.progressFlags |= 0x10;
					}
					else				// Sound
					{
						if ((midlet.progressFlags & 1) != 0)
							midlet.progressFlags &= ~1;
						else
							midlet.progressFlags |= 1;
					}

					// Back to Options.
					midlet.layoutData [i1 * 3 + 4] = 14;
					midlet.scrollStart = 1;

					midlet.saveProgress ();
				}
				break;

			case 17:	// Bonus races
				if ((i1 = handleSelection ()) != -1)
				{
					// Bonus tracks are numbered after the regular ones, so command 0 gives
					// trackIndex 6.
					gameCanvas.trackIndex = i1 + 5 + 1;

					// Low nibble 1 in the selected item's flags queues the briefing, screen 7;
					// otherwise the boss level screen, 18, is queued.
					midlet.layoutData [i1 * 3 + 4] = (midlet.layoutData [midlet.selectedIndex * 3 + 2] & 0xf) == 1 ? (short) 7 : (short) 18;
					midlet.scrollStart = 1;
				}
				break;


			/*** Pop-ups ***/

			case 30:	// Number entry
				// In keypad mode, digits are stored from byte 8 of opponent onward, and the zero
				// byte after them ends the number.
				if (midlet.keypadEntry == 1)
				{
					int    presses;
					char[] keyText;

					presses = 0;
					keyText = new char [32];

					// Counts the typed digits after the eight-byte time, up to the zero
					// terminator.
					for (i1 = 0; midlet.opponent [i1 + 8] != 0; i1++)
					{
						presses++;

						keyText [i1] = (char) midlet.opponent [i1 + 8];
					}

					i1 = -1;

					// A cap of 20 digits keeps the highest write at opponent[27], so a zero
					// terminator within the 32-byte record always follows.
					if (presses < 20)
					{
						// Scans digit keys 0 to 9 and consumes each one; if several are down, the
						// highest wins.
						for (i2 = 0; i2 < 10; i2++)
						{
							if (midlet.keyStates [i2])
							{
								i1 = i2;

								midlet.keyStates [i2] = false;

								// Key 5 also clears state 16 in both arrays, so the same press is
								// not later read by the check on 16 that ends entry.
								if (i2 == 5)
									midlet.keyStates [16] = gameCanvas.keyReleaseEvents [16] = false;
							}
						}

						if (i1 != -1)
						{
							midlet.opponent [presses + 8] = (byte) ('0' + i1);
							keyText [presses] = (char) ('0' + i1);

							midlet.uiItems [4] = midlet.createLabel (keyText,
								0, ++presses, 158, 0xFFFFFF, 0x744D25, 0);

							midlet.redrawFlag = 1;
						}
					}

					// A digit typed this tick ends processing, so backspace and confirm are not
					// handled on the same tick.
					if (i1 != -1)
						break;

					// Keys 17 or 18 delete the last digit, but only when at least one digit
					// exists.
					if ((midlet.keyStates [17] ||
						midlet.keyStates [18]) &&
						presses != 0)
					{
						keyText [--presses] = (char) 0;
						midlet.opponent [presses + 8] = 0;

						if (presses == 0)
						{
							// An empty number is shown as a single space, so the label still has
							// one character to draw.
							midlet.uiItems [4] = midlet.createLabel (" ".toCharArray (),
								0, 1, 158, 0xFFFFFF, 0x744D25, 0);
						}
						else
						{
							midlet.uiItems [4] = midlet.createLabel (keyText,
								0, presses, 158, 0xFFFFFF, 0x744D25, 0);
						}

						midlet.keyStates [17] = false;
						midlet.keyStates [18] = false;

						midlet.redrawFlag = 1;
					}
					else if (midlet.keyStates [16])
					{
						// Confirming redraws the digits in a different colour, discards pending
						// keys and leaves keypad mode.
						if (presses != 0)
						{
							midlet.uiItems [4] = midlet.createLabel (keyText,
								0, presses, 158, 0xEDCD9E, 0x744D25, 0);
						}

						midlet.consumeKeys ();

						midlet.keypadEntry = 0;
						midlet.redrawFlag = 1;
					}
					break;
				}

				// Command 1 enters keypad mode and rebuilds the label from the digits already
				// stored.
				if ((i1 = handleSelection ()) == 1)		// Keypad
				{
					int    presses;
					char[] keyText;

					presses = 0;
					keyText = new char [24];

					for (i1 = 0; midlet.opponent [i1 + 8] != 0; i1++)
					{
						presses++;

						keyText [i1] = (char) midlet.opponent [i1 + 8];
					}

					if (midlet.opponent [0] != 0)
					{
						midlet.uiItems [4] = midlet.createLabel (keyText,
							0, presses, 158, 0xFFFFFF, 0x744D25, 0);
					}

					midlet.consumeKeys ();

					midlet.keypadEntry = 1;
					midlet.redrawFlag = 1;
				}
				else if (i1 == 2)		// OK
				{
					// OK goes on to screen 31 only if at least one digit was entered.
					if (midlet.opponent [8] != 0)
					{
						midlet.layoutData [i1 * 3 + 4] = 31;
						midlet.scrollStart = 1;
					}
				}
				break;


			/*** Save opponent. ***/

			case 32:	// Challenge received
				if ((i1 = handleSelection ()) == 1)		// Save as opponent
				{
					// Shift entries up by 1.
					for (i2 = midlet.saveData.length - 32 - 1; i2 >= 0; i2--)
						midlet.saveData [i2 + 32] = midlet.saveData [i2];

					for (i2 = 0; i2 < 32; i2++)
						midlet.saveData [i2] = midlet.opponent [i2];

					midlet.bonusUnlocked = true;

					midlet.saveProgress ();

					midlet.layoutData [i1 * 3 + 4] = 17;
					midlet.scrollStart = 1;
				}
				else if (i1 == 2)		// Reply
				{
					// Send SMS.
					for (i2 = 0; midlet.opponent [i2 + 8] != 0; i2++) ;

					char[] opponentTime;

					opponentTime = new char [8];

					for (i3 = 0; i3 < 8; i3++)
						opponentTime [i3] = (char) midlet.opponent [i3];

					// The reply goes to the stored number, i2 digits long, with the stored
					// eight-character time put into text entries 105 to 106. The menu follows
					// whether or not sending succeeded.
					sendTextMessage (new String (midlet.opponent, 8, i2),
						new String (midlet.substituteString (midlet.textChars, midlet.textOffsets [105],
						midlet.textOffsets [106], opponentTime)));

					midlet.layoutData [i1 * 3 + 4] = 5;	// Menu
					midlet.scrollStart = 1;
				}
				break;


			/*** Ranks ***/

			case 34:	// Opponent ahead
				if ((i1 = handleSelection ()) != -1)
				{
					// Removes the record at the decremented slot by shifting every later record
					// down by 32 bytes.
					midlet.selectedSlot--;

					for (i2 = midlet.selectedSlot * 32; i2 < midlet.saveData.length - 32; i2++)
						midlet.saveData [i2] = midlet.saveData [i2 + 32];

					// Clears the record at byte 992, which is the last one when saveData holds 32
					// records.
					for (i2 = 0; i2 < 32; i2++)
						midlet.saveData [(32 - 1) * 32 + i2] = 0;

					midlet.saveProgress ();

					midlet.layoutData [i1 * 3 + 4] = 29;
					midlet.scrollStart = 1;
				}
				break;


			/*** Quit ***/

			case 35:	// Quit
				// Keys 5 or 16 confirm quitting; keys 4/14 and 6/15 set highlightMode to 1 or 0,
				// and mode 1 opens a web page first.
				if (midlet.keyStates [5] ||
					midlet.keyStates [16])
				{
					if (midlet.highlightMode == 1)
					{
						try
						{
							midlet.platformRequest ("http://games.example/");
						}
						catch (Exception ex)
						{
						}
					}

					midlet.destroyApp (true);
				}
				else if (midlet.keyStates [4] ||
						 midlet.keyStates [14])
					midlet.highlightMode = 1;
				else if (midlet.keyStates [6] ||
						 midlet.keyStates [15])
					midlet.highlightMode = 0;
				break;
		}
	} /* tick () */


	/**
	 * Runs once per tick for menu screens. While scrollEnd is non-zero, it counts that down.
	 * Otherwise, while scrollStart is non-zero, it counts up to 16 and then switches to the
	 * selected item's target screen. Otherwise it reads keys and scrolls. layoutData holds three
	 * shorts per item: at +1 the target screen, or -1 for a command, and at +2 the flags. The
	 * item's widget is uiItems[index + 2]. It returns the chosen command as selectedIndex - 1, or
	 * -1.
	 */
	public final int handleSelection ()
	{
		int commandIndex;

		commandIndex = -1;

		if (midlet.scrollEnd != 0)
		{
			midlet.scrollEnd--;
			midlet.redrawFlag = 1;
		}
		else if (midlet.scrollStart != 0)
		{
			// scrollStart is set to 1 when a transition starts, so the screen switches after 15
			// more calls.
			if (++midlet.scrollStart == 16)
				midlet.setScreen (midlet.layoutData [midlet.selectedIndex * 3 + 1]);

			midlet.redrawFlag = 1;
		}
		else
		{
			if ((midlet.keyStates [5] ||
				midlet.keyStates [16] ||
				midlet.keyStates [18]) &&
				midlet.selectedIndex != -1)
			{
				// An item with a target starts a transition; an item with target -1 is returned to
				// the caller as a command.
				if (midlet.layoutData [midlet.selectedIndex * 3 + 1] != -1)
				{
					midlet.scrollStart = 1;
				}
				else
					commandIndex = midlet.selectedIndex - 1;

				return (commandIndex);
			}

			int	yDiff;

			// Keys 2 or 12 give -1 (up) and keys 8 or 13 give +1 (down); pressing both cancels to
			// 0.
			yDiff = (midlet.keyStates [2] || midlet.keyStates [12] ? -1 : 0) +
				(midlet.keyStates [8] || midlet.keyStates [13] ? 1 : 0);

			if (yDiff != 0)
			{
				// If the selected item lies more than 16 pixels outside the view, the view just
				// scrolls by 12 pixels.
				if (midlet.selectedIndex == -1 ||
					midlet.scrollPos < midlet.selectedY - 16 ||
					midlet.scrollPos > midlet.selectedY + midlet.uiItems [midlet.selectedIndex + 2].getContentHeight () + 4 + 16)
				{
					midlet.scrollTarget = midlet.scrollPos + yDiff * 12;
				}
				else
				{
					boolean	success;
					int		yPosCandidate;
					int		itemIndex;
					int		itemFlags;

					success = false;
					yPosCandidate = midlet.selectedY;
					itemIndex = midlet.selectedIndex;

					// Walks item by item in the chosen direction, adding each height plus a
					// 4-pixel gap, and stops within 91 pixels. Items with high nibble 0x20 add no
					// height going up, and items with 0x10 add none going down.
					while (itemIndex >= 0 && itemIndex < midlet.layoutData.length / 3 &&
						success == false && yPosCandidate > midlet.selectedY - 91 &&
						yPosCandidate < midlet.selectedY + 91)
					{
						if (yDiff == -1)
						{
							if ((midlet.layoutData [itemIndex * 3 + 2] & 0xF0) != 32)
								yPosCandidate -= midlet.uiItems [itemIndex + 2].getContentHeight () + 4;
						}
						else
						{
							if ((midlet.layoutData [itemIndex * 3 + 2] & 0xF0) != 16)
								yPosCandidate += midlet.uiItems [itemIndex + 2].getContentHeight () + 4;
						}

						if ((itemIndex += yDiff) >= 0 && itemIndex < midlet.layoutData.length / 3 &&
							success == false && yPosCandidate > midlet.selectedY - 91 &&
							yPosCandidate < midlet.selectedY + 91)
						{
							itemFlags = midlet.layoutData [itemIndex * 3 + 2] & 0xF;
							// Low-nibble types 1 and 6 are the only items that can be stopped on,
							// and only at a different y from the current one.
							success = (itemFlags == 1 || itemFlags == 6) && yPosCandidate != midlet.selectedY;
						}
					}

					if (success)
						midlet.scrollTarget = yPosCandidate;
					else
						midlet.scrollTarget = midlet.scrollPos + yDiff * 12;
				}
			}

			// The view moves at most 12 pixels per tick toward scrollTarget. Example: from 0 to 30
			// it goes 12, 24, then 30.
			if (midlet.scrollTarget > midlet.scrollPos)
			{
				midlet.redrawFlag = 1;

				if (midlet.scrollTarget > midlet.scrollPos + 12)
					midlet.scrollPos += 12;
				else
					midlet.scrollPos = midlet.scrollTarget;
			}
			else if (midlet.scrollTarget < midlet.scrollPos)
			{
				midlet.redrawFlag = 1;

				if (midlet.scrollTarget < midlet.scrollPos - 12)
					midlet.scrollPos -= 12;
				else
					midlet.scrollPos = midlet.scrollTarget;
			}

			// Keys 4/14 and 6/15 set highlightMode to 1 or 0 and force a redraw.
			if (midlet.keyStates [4] ||
				midlet.keyStates [14])
			{
				midlet.redrawFlag = 1;
				midlet.highlightMode = 1;
			}

			if (midlet.keyStates [6] ||
				midlet.keyStates [15])
			{
				midlet.redrawFlag = 1;
				midlet.highlightMode = 0;
			}
		}

		return (commandIndex);
	} /* handleSelection () */

} /* GameTimer */
