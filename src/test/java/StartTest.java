import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	/** Starts the suite in its host; checks the device, the timer and the title screen. */
	@Test
	public void hostStartsTheSuiteAndTheTimerBuildsTheTitle () throws Exception
	{
		GameHarness	game = new GameHarness ();

		assertFalse (game.midlet.paused);
		// Set by the device file the harness passes to Headless.
		assertEquals ("the shipped device's canvas", 183, game.canvas.getHeight ());
		// The harness waits for this before stopping the timer.
		assertTrue ("the game timer ran", game.timer.frameCount > 36);
		assertEquals (0, game.midlet.screenState);
		assertEquals (1, game.midlet.uiItems [0].kind);
		assertTrue (game.midlet.uiItems [0].getContentWidth () > 0);
	}
}
