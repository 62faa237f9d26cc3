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


	public GameHarness () throws Exception
	{
		Headless.main (new String[] {"--appclassloader", "system", "--device", "org/microemu/device/default/stunt-race.xml", "StuntmanMIDlet"});

		for (int wait = 0; wait < 500 && !(MIDletBridge.getCurrentMIDlet () instanceof StuntmanMIDlet
			&& ((StuntmanMIDlet) MIDletBridge.getCurrentMIDlet ()).gameLoop.frameCount > 36); wait++)
			Thread.sleep (10);

		midlet = (StuntmanMIDlet) MIDletBridge.getCurrentMIDlet ();
		canvas = midlet.gameCanvas;
		timer = midlet.gameLoop;
		midlet.timer.cancel ();
		synchronized (timer)
		{
			screen = Image.createImage (176, 183).getGraphics ();
		}
	} /* GameHarness () */


	public void step ()
	{
		timer.tick ();
		canvas.pollKeys ();
		midlet.paint (screen);
	} /* step () */


	public void steps (int count)
	{
		for (int i = 0; i < count; i++)
			step ();
	} /* steps () */


	/** Steps until the game shows the screen, at most the given number of steps. */
	public boolean stepUntil (int screenState, int limit)
	{
		for (int i = 0; i < limit && midlet.screenState != screenState; i++)
			step ();

		return (midlet.screenState == screenState);
	} /* stepUntil () */


	/** Holds a key down for the given steps, as the host reports it: game key state and event. */
	public void hold (int keyCode, int count)
	{
		int		action = canvas.getGameAction (keyCode);

		if (action != 0)
			MIDletBridge.getGameCanvasKeyAccess (canvas).recordKeyPressed (canvas, action);
		canvas.keyPressed (keyCode);
		steps (count);
		if (action != 0)
			MIDletBridge.getGameCanvasKeyAccess (canvas).recordKeyReleased (canvas, action);
		canvas.keyReleased (keyCode);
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


	/** Moves the menu selection to the row and selects it, then lets the menu slide out. */
	public void choose (int row)
	{
		steps (20);
		for (int i = 0; i < 30 && midlet.selectedIndex != row; i++)
			press (key (midlet.selectedIndex < row ? GameCanvas.DOWN : GameCanvas.UP));
		press (key (GameCanvas.FIRE));
		steps (20);
	} /* choose () */

} /* GameHarness */
