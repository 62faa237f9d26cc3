import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite the way its host does (MicroEmulator, without a window, on the shipped
 * device), then stops the game's own timer so that a test steps it tick by tick: one step is
 * what GameTimer.run does in one call (tick, then key polling and a repaint), and the paint.
 */
public class GameHarness
{
	public StuntmanMIDlet	midlet;
	public RaceCanvas		canvas;
	public GameTimer		timer;
	public Graphics			screen;

	/** Whether the car was in the air, and whether the phone vibrated, since the harness began. */
	public boolean			flew;
	public boolean			shook;


	public GameHarness () throws Exception
	{
		// Headless can leave the previous test's MIDlet current until the new one starts, so the
		// wait below compares against it.
		Object	before = MIDletBridge.getCurrentMIDlet ();

		// Messages go through the SMS stand-in, in a folder of the test's own.
		if (System.getProperty ("sms.folder") == null)
			System.setProperty ("sms.folder", Files.createTempDirectory ("sms").toString ());
		Headless.main (new String[] {"--appclassloader", "system", "--device", "org/microemu/device/default/stunt-race.xml",
			"--impl", "sms.FolderMessaging", "StuntmanMIDlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});

		// Waits at most 500 × 10 ms for the new MIDlet and for its own timer to pass frame 36,
		// which StartTest also checks.
		for (int wait = 0; wait < 500 && (MIDletBridge.getCurrentMIDlet () == before
			|| ((StuntmanMIDlet) MIDletBridge.getCurrentMIDlet ()).gameLoop.frameCount <= 36); wait++)
			Thread.sleep (10);

		midlet = (StuntmanMIDlet) MIDletBridge.getCurrentMIDlet ();
		canvas = midlet.gameCanvas;
		timer = midlet.gameLoop;
		// From here on only step advances the game; no tick runs by itself.
		midlet.timer.cancel ();
		synchronized (timer)
		{
			// Same size as the shipped device's canvas, whose height StartTest checks is 183.
			screen = Image.createImage (176, 183).getGraphics ();
		}
	} /* GameHarness () */


	/**
	 * Spins without sleeping until neither a tick nor a paint runs; the busy flag then keeps host
	 * paints out of the tick.
	 */
	public void step ()
	{
		while (midlet.busy || midlet.painting) ;
		midlet.busy = true;
		timer.tick ();
		midlet.setBusy (false);
		try
		{
			canvas.pollKeys ();
		}
		catch (NullPointerException e)
		{
			// MicroEmulator's event queue can lose a race with its own dispatch thread in the
			// repaint that ends pollKeys; the keys are polled by then.
			if (!e.getStackTrace () [0].getClassName ().startsWith ("org.microemu"))
				throw e;
		}
		// The host paints on its own thread; the test goes on once it is done (while the
		// MIDlet lives: a destroyed one is painted no more).
		if (MIDletBridge.getMIDletContext (midlet) != null)
			canvas.serviceRepaints ();
		// Painting into the off-screen image makes every step run the game's paint code too.
		midlet.paint (screen);
		// Only ever set, never cleared, so they cover the whole run since the harness began.
		flew |= canvas.airborne;
		shook |= midlet.vibrating;
	} /* step () */


	public void steps (int count)
	{
		for (int i = 0; i < count; i++)
			step ();
	} /* steps () */


	/** Steps through the title and splash screens (no challenge waiting) to the main menu. */
	public void toMainMenu ()
	{
		for (int screen : new int[] {1, 2, 3, 5})
			if (!stepUntil (screen, 50))
				throw new AssertionError ("screen " + screen + " did not open");
		// Twenty more steps let the main menu finish opening before keys are sent.
		steps (20);
	} /* toMainMenu () */


	/** Steps until the game shows the screen, at most the given number of steps. */
	public boolean stepUntil (int screenState, int limit)
	{
		// A limit of zero steps nothing and only compares the screen.
		for (int i = 0; i < limit && midlet.screenState != screenState; i++)
			step ();

		return (midlet.screenState == screenState);
	} /* stepUntil () */


	/** Reports a key down as the host does: the game key state, then the event. */
	public void down (int keyCode)
	{
		int		action = canvas.getGameAction (keyCode);

		// Only keys with a game action reach the GameCanvas key state; keyPressed gets every code,
		// digits and soft keys included.
		if (action != 0)
			MIDletBridge.getGameCanvasKeyAccess (canvas).recordKeyPressed (canvas, action);
		canvas.keyPressed (keyCode);
	} /* down () */


	public void up (int keyCode)
	{
		int		action = canvas.getGameAction (keyCode);

		if (action != 0)
			MIDletBridge.getGameCanvasKeyAccess (canvas).recordKeyReleased (canvas, action);
		canvas.keyReleased (keyCode);
	} /* up () */


	/** Holds a key down for the given steps. */
	public void hold (int keyCode, int count)
	{
		down (keyCode);
		steps (count);
		up (keyCode);
		// The extra step lets a tick see the release, so a press takes two steps.
		step ();
	} /* hold () */


	public void press (int keyCode)
	{
		hold (keyCode, 1);
	} /* press () */


	public int key (int gameAction)
	{
		return (canvas.getKeyCode (gameAction));
	} /* key () */


	/**
	 * Drives toward a point (in tiles) as a player would, steering with left and right and
	 * braking above the given speed, until the car is within reach tiles of it.
	 */
	public void drive (double x, double y, double reach, int maxSpeed)
	{
		int		steer = 0;
		int		brake = 0;

		for (int i = 0; i < 600 && midlet.screenState == 11; i++)
		{
			// Positions are in 256ths of a tile: tile 3 is 768, and a reach of 0.5 is 128 units,
			// compared squared.
			double	dx = x * 256 - canvas.carX;
			double	dy = y * 256 - canvas.carY;

			if (dx * dx + dy * dy < reach * reach * 65536)
				break;

			// Headings are bearings: 0 north, 90 east.
			double	turn = Math.toDegrees (Math.atan2 (dx, -dy)) - canvas.heading;

			// Folds the difference into -180..180: 350 becomes -10, a left turn.
			turn -= 360 * Math.round (turn / 360);

			// Six degrees either way count as straight, so the car does not weave.
			int		key = turn > 6 ? key (GameCanvas.RIGHT) : turn < -6 ? key (GameCanvas.LEFT) : 0;
			int		slow = canvas.speed > maxSpeed ? key (GameCanvas.DOWN) : 0;

			// change sends events only when the wanted key differs, so at most one steering and
			// one brake key are down.
			steer = change (steer, key);
			brake = change (brake, slow);
			step ();
		}
		// Releases both keys, so none stays down once the race screen closes.
		change (steer, 0);
		change (brake, 0);
	} /* drive () */


	/**
	 * Returns the key now held, for the caller to keep; an unchanged key sends nothing.
	 */
	int change (int held, int key)
	{
		if (key != held)
		{
			if (held != 0)
				up (held);
			if (key != 0)
				down (key);
		}

		return (key);
	} /* change () */


	/** Opens a track's race start directly, with the tutorial passed and auto-accelerate chosen. */
	public void race (int track)
	{
		stepUntil (5, 200);
		// Overwrites every flag, so sound and vibrate are on; 0xFF opens every track.
		midlet.progressFlags = 2 | 4;
		midlet.unlockedMask = (byte) 0xFF;
		canvas.trackIndex = track;
		screen (10);
		stepUntil (11, 60);
	} /* race () */


	/** Opens a screen the way the game timer does, so that no paint runs meanwhile. */
	public void screen (int screen)
	{
		while (midlet.busy || midlet.painting) ;
		midlet.busy = true;
		midlet.setScreen (screen);
		midlet.setBusy (false);
	} /* screen () */


	/**
	 * Moves the menu selection to the row and selects it as a player does, the select key held
	 * for two ticks, then lets the menu slide out.
	 */
	public void choose (int row)
	{
		// The 30 presses bound the loop when the row cannot be reached, such as a greyed one.
		steps (20);
		for (int i = 0; i < 30 && midlet.selectedIndex != row; i++)
			press (key (midlet.selectedIndex < row ? GameCanvas.DOWN : GameCanvas.UP));
		hold (key (GameCanvas.FIRE), 2);
		steps (20);
	} /* choose () */

} /* GameHarness */
