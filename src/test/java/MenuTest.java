import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The start, the menus, options, help, quit and music, through the game's own key handlers. */
public class MenuTest
{
	GameHarness		game;
	StuntmanMIDlet	midlet;


	@Before
	public void start () throws Exception
	{
		// Each test starts a fresh host and game through the harness.
		game = new GameHarness ();
		midlet = game.midlet;
	}


	/** Job 1: title, the three splash screens, then the main menu, by time or by a key. */
	@Test
	public void titleAndSplashScreensLeadToTheMainMenu ()
	{
		assertTrue (game.stepUntil (1, 13));
		assertEquals (2, midlet.uiItems [0].kind);
		// '5' leaves the title at once: the screen is checked right after the press.
		game.press ('5');
		assertEquals (2, midlet.screenState);
		assertTrue (game.stepUntil (3, 50));
		assertTrue (game.stepUntil (5, 50));
		assertEquals (20, midlet.layoutData [0]);
	}


	/** Job 2: tracks and bonus races stay greyed until the tutorial is passed; Tutorial starts track 0. */
	@Test
	public void mainMenuGreysLockedRowsAndStartsTheTutorial ()
	{
		game.toMainMenu ();
		// layoutData holds three values per row; here the third is 2 for a greyed row, and 1 once
		// the row is open.
		assertEquals (2, midlet.layoutData [8]);
		assertEquals (2, midlet.layoutData [11]);
		assertEquals (1, midlet.selectedIndex);
		game.press (game.key (GameCanvas.DOWN));
		game.steps (12);
		// From row 1, down skips the greyed rows 2 and 3.
		assertEquals ("greyed rows are skipped", 4, midlet.selectedIndex);
		game.choose (1);
		assertEquals (0, game.canvas.trackIndex);
		assertEquals ("an unseen track opens with its fly-over", 9, midlet.screenState);
	}


	/** Job 3: each option toggles, shows On or Off, and is saved in the record store. */
	@Test
	public void optionsToggleAndAreSaved ()
	{
		game.toMainMenu ();
		game.choose (4);
		assertEquals (14, midlet.screenState);
		game.choose (2);
		assertEquals (14, midlet.screenState);
		// Bit 1 set means sound off and bit 16 vibrate off; of bits 4 and 8, 8 means accelerate by
		// hand.
		assertEquals ("sound off", 1, midlet.progressFlags & 1);
		game.choose (3);
		assertEquals ("vibrate off", 16, midlet.progressFlags & 16);
		game.choose (1);
		assertEquals ("accelerate by hand", 8, midlet.progressFlags & 12);
		assertTrue (new String (midlet.uiItems [4].text).endsWith ("Off"));

		// Started again: the record is read back.
		midlet.progressFlags = 0;
		// A fresh buffer in rawData [2] makes loadResources and initGraphics read the record as on
		// a start.
		midlet.rawData [2] = new byte [6392];
		midlet.loadResources ();
		midlet.initGraphics ();
		// Bit 2 stays clear: the tutorial was never passed here.
		assertEquals (1 | 8 | 16, midlet.progressFlags);
	}


	/** Job 4: every help page opens from the help menu, with the pictures of page 23, and leads back. */
	@Test
	public void helpPagesOpenAndLeadBack ()
	{
		game.toMainMenu ();
		for (int page = 22; page <= 25; page++)
		{
			// Rows 2 to 5 of help screen 21 open pages 22 to 25; row 6 leaves screen 21 before the
			// next round opens it again.
			game.choose (5);
			assertEquals (21, midlet.screenState);
			game.choose (page - 20);
			assertEquals (page, midlet.screenState);
			if (page == 23)
				for (int row = 4; row <= 8; row += 2)
					assertEquals (2, midlet.uiItems [row + 2].kind);
			game.choose (midlet.layoutData.length / 3 - 1);
			assertEquals (page == 25 ? 5 : 21, midlet.screenState);
			if (page != 25)
				game.choose (6);
		}
	}


	/** Job 5: five track labels with the locked ones greyed; a locked bonus race explains itself. */
	@Test
	public void trackAndBonusMenusShowWhatIsLocked ()
	{
		// Set before the menu opens, so the Tracks row is built open.
		midlet.progressFlags |= 2;
		game.toMainMenu ();
		game.choose (2);
		assertEquals (6, midlet.screenState);
		assertEquals (1, midlet.layoutData [5]);
		for (int row = 2; row <= 5; row++)
			assertEquals (2, midlet.layoutData [row * 3 + 2]);
		assertEquals ("Track 3", new String (midlet.uiItems [5].text));
		// Row 6 returns to the main menu, whose row 3 opens the bonus menu, screen 17.
		game.choose (6);
		game.choose (3);
		assertEquals (17, midlet.screenState);
		assertEquals (6, midlet.layoutData [5]);
		game.choose (2);
		assertEquals (18, midlet.screenState);
		assertEquals ("Pass track 3 to open this bonus race.", new String (midlet.uiItems [3].text));
	}


	/** Job 6: the first race asks how to drive, saves the choice and opens the race start. */
	@Test
	public void controlsChoiceComesBeforeTheFirstRace ()
	{
		midlet.progressFlags |= 2;
		midlet.unlockedMask = 2;
		game.toMainMenu ();
		game.choose (2);
		game.choose (1);
		assertEquals (7, midlet.screenState);
		assertEquals (27, midlet.layoutData [7]);
		// Neither bit 4 nor bit 8 is set, so the first race asks how to drive on screen 27.
		game.choose (2);
		assertEquals (27, midlet.screenState);
		game.choose (2);
		assertEquals (10, midlet.screenState);
		assertEquals ("auto-accelerate", 4, midlet.progressFlags & 12);
	}


	/** Job 7: left and right pick a half of the choices; select asks for the link, then closes. */
	@Test
	public void quitOpensTheLinkAndCloses ()
	{
		final List<String>	calls = new ArrayList<String> ();
		final MicroEmulator	host = MIDletBridge.getMicroEmulator ();

		// Every host call is recorded; platformRequest answers false without opening anything, the
		// rest go to the real host, which is put back at the end.
		MIDletBridge.setMicroEmulator ((MicroEmulator) Proxy.newProxyInstance (getClass ().getClassLoader (),
			new Class[] {MicroEmulator.class}, new InvocationHandler () {
				public Object invoke (Object proxy, Method method, Object[] args) throws Throwable
				{
					calls.add (method.getName ());
					return (method.getName ().equals ("platformRequest") ? Boolean.FALSE : method.invoke (host, args));
				}
			}));
		game.toMainMenu ();
		game.choose (7);
		assertEquals (35, midlet.screenState);
		assertNotNull (midlet.titleImage);
		// highlightMode 1 is the left half, 0 the right.
		assertEquals (1, midlet.highlightMode);
		game.press (game.key (GameCanvas.RIGHT));
		assertEquals (0, midlet.highlightMode);
		game.press (game.key (GameCanvas.LEFT));
		assertEquals (1, midlet.highlightMode);
		game.press (game.key (GameCanvas.FIRE));
		assertTrue (calls.contains ("platformRequest"));
		// Also fails when notifyDestroyed was never called, since indexOf then gives -1.
		assertTrue (calls.indexOf ("platformRequest") < calls.indexOf ("notifyDestroyed"));
		MIDletBridge.setMicroEmulator (host);
	}


	/** Job 8: the menu music is made from IntroTheme1.mid, looped; races and sound off stop it. */
	@Test
	public void musicPlaysOnMenusOnlyWhileSoundIsOn ()
	{
		game.toMainMenu ();
		assertNotNull (midlet.music);
		game.choose (4);
		game.choose (2);
		// Below STARTED covers a realized, prefetched, unrealized or closed player alike.
		assertTrue (midlet.music.getState () < Player.STARTED);
		// Sound on again, back to the main menu, then quit: screen 35 stops the music as well.
		game.choose (2);
		game.choose (4);
		game.choose (7);
		assertEquals (35, midlet.screenState);
		assertTrue (midlet.music.getState () < Player.STARTED);
	}


	/** handleSelection: a row with a target starts the slide; one without is reported as row - 1. */
	@Test
	public void selectionReportsRowsWithoutTarget ()
	{
		game.toMainMenu ();
		// With keyStates [16] down, row 1 has no target and comes back as 0; row 4 starts the
		// slide instead, with scrollStart 1.
		midlet.keyStates [16] = true;
		assertEquals ("Tutorial row", 0, game.timer.handleSelection ());
		midlet.selectedIndex = 4;
		assertEquals (-1, game.timer.handleSelection ());
		assertEquals (1, midlet.scrollStart);
		midlet.keyStates [16] = false;
		// At scrollStart 15 with the key up, the call opens row 4's target, options screen 14.
		midlet.scrollStart = 15;
		game.timer.handleSelection ();
		assertEquals (14, midlet.screenState);
	}


	/** createTextSprite breaks at spaces into lines that fit, and keeps short text on one line. */
	@Test
	public void textBreaksIntoLinesAtSpaces ()
	{
		char[]	text = "aaaa bbbb cccc dddd".toCharArray ();
		// The line is exactly as wide as "aaaa bbbb", so the text breaks before "cccc"; the second
		// line starts at index 9, the space.
		int		word = midlet.fonts [0].stringWidth ("aaaa bbbb");
		Widget	lines = midlet.createTextSprite (text, 0, text.length, 0, word, 0, 0, 1);

		assertEquals (2, lines.fontIndices.length);
		assertEquals (9, lines.lineStarts [1]);
		assertEquals (word, lines.lineWidths [0]);
		// A width of 500 holds the whole text on one line.
		assertEquals (1, midlet.createTextSprite (text, 0, text.length, 0, 500, 0, 0, 1).fontIndices.length);
	}


	@Test
	public void markersAreReplaced ()
	{
		char[]	template = "%N beat %N2.".toCharArray ();
		// Only %N followed by 2 takes the name; the bare %N is left for substituteNumber.
		char[]	named = midlet.substituteName (template, 0, template.length, "00:12:34".toCharArray ());

		assertEquals ("%N beat 00:12:34.", new String (named));
		assertEquals ("555 beat 00:12:34.", new String (midlet.substituteNumber (named, 0, named.length, 555)));
	}


	/** saveProgress writes and initGraphics reads every field in the same order. */
	@Test
	public void savedRecordIsReadBackFieldByField ()
	{
		game.toMainMenu ();
		midlet.progressFlags = 7;
		midlet.unlockedMask = 9;
		midlet.counters [2] = 3;
		midlet.percents [5] = 77;
		midlet.bestTimes [7] = 123456;
		midlet.bestAttempts [3] = 4;
		// 300 does not fit a byte and 123456 not a short, so a narrower field would not read back.
		midlet.attempts [0] = 300;
		midlet.saveData [31] = 5;
		midlet.bonusUnlocked = true;
		midlet.saveProgress ();
		midlet.progressFlags = midlet.unlockedMask = 0;
		midlet.counters [2] = midlet.percents [5] = midlet.saveData [31] = 0;
		midlet.bestTimes [7] = midlet.bestAttempts [3] = midlet.attempts [0] = 0;
		midlet.bonusUnlocked = false;
		midlet.rawData [2] = new byte [6392];
		midlet.loadResources ();
		midlet.initGraphics ();
		assertEquals (7, midlet.progressFlags);
		assertEquals (9, midlet.unlockedMask);
		assertArrayEquals (new byte[] {0, 0, 3}, midlet.counters);
		assertEquals (77, midlet.percents [5]);
		assertEquals (123456, midlet.bestTimes [7]);
		assertEquals (4, midlet.bestAttempts [3]);
		assertEquals (300, midlet.attempts [0]);
		assertEquals (5, midlet.saveData [31]);
		assertTrue (midlet.bonusUnlocked);
	}
}
