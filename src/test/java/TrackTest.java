import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

/** The shipped tracks played with key presses and ticks, then the rules of RaceCanvas. */
public class TrackTest
{
	GameHarness		game;
	StuntmanMIDlet	midlet;
	RaceCanvas		canvas;


	@Before
	public void start () throws Exception
	{
		game = new GameHarness ();
		midlet = game.midlet;
		canvas = game.canvas;
	}


	String text (int widget)
	{
		return (new String (midlet.uiItems [widget].text));
	}


	/** Job 1: the first visit flies from object to object with their texts; 0 skips it. */
	@Test
	public void flyOverShowsTheObjectsUntilSkipped ()
	{
		game.toMainMenu ();
		game.choose (1);
		assertEquals (9, midlet.screenState);
		game.steps (5);
		// slotValues [0] counts the flagged objects shown so far.
		assertEquals ("the first flagged object", 1, midlet.slotValues [0]);
		assertEquals ("Drive out of the yellow gate heading east.", text (0));
		for (int i = 0; i < 300 && midlet.slotValues [0] != 2; i++)
			game.step ();
		// y grows southward, so a larger smoothY means the camera moved south toward the next
		// object.
		int		cameraY = canvas.smoothY;

		game.steps (3);
		assertEquals ("Reach the radius marker.", text (0));
		assertTrue ("the camera flies to it", canvas.smoothY > cameraY);
		// '0' skips the rest and opens the race briefing, screen 7.
		game.press ('0');
		assertEquals (7, midlet.screenState);
	}


	/** Job 2: race start with attempts and countdown, then accelerate, steer, hand-brake, brake. */
	@Test
	public void raceStartsAfterTheCountdownAndTheCarDrives ()
	{
		// Tutorial passed and accelerate by hand, so the car stands until UP is held.
		midlet.progressFlags = 2 | 8;
		midlet.unlockedMask = 2;
		game.toMainMenu ();
		game.choose (2);
		game.choose (1);
		game.choose (2);
		assertEquals (10, midlet.screenState);
		assertEquals (1, midlet.attempts [0]);
		assertTrue (game.timer.frameCount < 36);
		assertTrue (game.stepUntil (11, 40));
		game.steps (5);
		assertEquals ("no auto-accelerate", 0, canvas.speed);

		game.hold (game.key (GameCanvas.UP), 20);
		// Above 2000 after 20 steps, and past x = 768, tile 3.
		assertTrue (canvas.speed > 2000);
		assertTrue (canvas.carX > 3 * 256);
		game.hold (game.key (GameCanvas.RIGHT), 3);
		assertTrue (canvas.heading > 90);
		int		speed = canvas.speed, heading = canvas.heading;

		game.hold ('1', 3);
		// '1' is the hand-brake: it lowers both speed and heading here.
		assertTrue ("hand-brake", canvas.speed < speed && canvas.heading < heading);
		game.hold (game.key (GameCanvas.DOWN), 20);
		// Holding DOWN brakes through zero into reverse.
		assertTrue (canvas.speed < 0);
		assertTrue (canvas.frameTick > 0 && canvas.countdown < 1500);
	}


	/** Job 2: a ramp throws the car into the air and it lands; a hole destroys it (job 5). */
	@Test
	public void rampJumpsLandAndHolesDestroy ()
	{
		game.race (7);
		// Waypoints in tiles over the ramp, at most 4000 in speed; the last drive ends in a hole.
		game.drive (9.5, 6, 0.5, 4000);
		game.drive (9.5, 3.5, 0.5, 4000);
		game.drive (14.5, 2.5, 0.5, 4000);
		assertTrue (game.flew);
		assertFalse (canvas.airborne);
		game.drive (13, 6.5, 0.5, 4000);
		game.drive (4, 7.5, 0.3, 9000);
		game.steps (5);
		// Screen 13 is the lost race, here from damage above 256.
		assertEquals (13, midlet.screenState);
		assertTrue (canvas.damage > 256);
		assertEquals ("Too much damage! The race is lost.", text (0));
	}


	/** Job 3: the right soft key pauses and resumes, 0 restarts, the left soft key leaves. */
	@Test
	public void pauseRestartAndLeave ()
	{
		game.race (1);
		game.steps (10);
		// 22 is the right soft key; while paused, frameTick does not move.
		game.press (22);
		assertTrue (canvas.paused);
		int		tick = canvas.frameTick;

		game.steps (10);
		assertEquals (tick, canvas.frameTick);
		assertTrue (canvas.menuTop != null);
		game.press (22);
		game.steps (2);
		assertTrue (canvas.frameTick > tick);
		game.press ('0');
		// '0' restarts at the race start with frameTick back to 0.
		assertEquals (10, midlet.screenState);
		assertEquals (0, canvas.frameTick);
		assertTrue (game.stepUntil (11, 40));
		game.press (21);
		assertEquals (7, midlet.screenState);
	}


	/** Job 4: passing the tutorial shows the summary and opens the tracks and bonus menus. */
	@Test
	public void passingTheTutorialOpensTheTracks ()
	{
		game.toMainMenu ();
		game.choose (1);
		// '0' skips the fly-over; row 2 of the briefing then asks for controls on 27, where row 2
		// picks auto-accelerate.
		game.press ('0');
		game.choose (2);
		assertEquals (27, midlet.screenState);
		game.choose (2);
		assertTrue (game.stepUntil (11, 40));
		game.drive (15, 2, 0.5, 9000);
		game.drive (17.5, 6.5, 0.5, 9000);
		game.drive (17.5, 8.5, 0.5, 9000);
		// DOWN stays down until the finish screen 12 opens, and is released after.
		game.down (game.key (GameCanvas.DOWN));
		assertTrue (game.stepUntil (12, 30));
		game.up (game.key (GameCanvas.DOWN));
		assertEquals ("Finish!", text (0));
		assertTrue (game.stepUntil (20, 200));
		// Three values per row: 30 values, ten rows.
		assertEquals ("two gate rows and four percent rows", 12 + 2 * 3 + 12, midlet.layoutData.length);
		game.choose (midlet.layoutData.length / 3 - 1);
		assertEquals (5, midlet.screenState);
		assertEquals (2, midlet.progressFlags & 2);
		assertEquals (1, midlet.layoutData [8]);
		assertEquals (1, midlet.layoutData [11]);
	}


	/** Job 4: a first pass of track 1 keeps its records and opens bonus race 1 (screen 28). */
	@Test
	public void passingTrack1KeepsRecordsAndOpensItsBonusRace ()
	{
		game.race (1);
		game.drive (12, 2, 1, 9000);
		game.drive (17.5, 9, 1, 9000);
		game.drive (17.5, 11, 0.8, 9000);
		game.drive (6, 11.8, 1, 9000);
		game.drive (2, 4, 1, 9000);
		assertTrue (game.stepUntil (12, 30));
		assertEquals (1, midlet.bestAttempts [0]);
		// The best time is the frame tick at the finish: times are counted in ticks.
		assertEquals (canvas.frameTick, midlet.bestTimes [0]);
		assertTrue (midlet.percents [0] >= 60);
		assertTrue (game.stepUntil (20, 200));
		game.choose (midlet.layoutData.length / 3 - 1);
		assertEquals (28, midlet.screenState);
		game.choose (2);
		assertEquals (6, midlet.screenState);
		assertEquals ("track 2 opened", 1, midlet.layoutData [8]);
	}


	/** Job 5: running out of time fails the race; the summary leads back to the briefing. */
	@Test
	public void timeOutFailsTheRace ()
	{
		game.race (1);
		midlet.progressFlags = 2 | 8;
		// race set bits 2 | 4; 2 | 8 leaves the car standing, so only the clock ends the race,
		// within 1600 steps.
		assertTrue (game.stepUntil (13, 1600));
		assertEquals ("Time is up! The race is lost.", text (0));
		assertTrue (game.stepUntil (20, 200));
		// Second from last is the last row's target: the briefing, screen 7.
		assertEquals (7, midlet.layoutData [midlet.layoutData.length - 2]);
	}


	/** Job 6: the records page shows attempts, best time, percent and attempts to pass. */
	@Test
	public void recordsPageShowsTheTrackRecords ()
	{
		midlet.progressFlags = 2 | 4;
		midlet.unlockedMask = 2;
		midlet.attempts [0] = 5;
		midlet.bestAttempts [0] = 3;
		// At 12 ticks a second, 900 ticks are 75 s, shown as 01:15:00.
		midlet.bestTimes [0] = 12 * 75;
		midlet.percents [0] = 80;
		game.toMainMenu ();
		game.choose (2);
		game.choose (1);
		game.choose (3);
		assertEquals (8, midlet.screenState);
		assertEquals ("5", text (4));
		assertEquals ("01:15:00", text (6));
		assertEquals ("80%", text (8));
		assertEquals ("3", text (10));
	}


	/** Job 7: bonus race 3 from the bonus menu is a race of laps, shown at the top left. */
	@Test
	public void bonusLapRaceCountsLaps ()
	{
		midlet.progressFlags = 2 | 4;
		midlet.bestAttempts [4] = 1;
		game.toMainMenu ();
		game.choose (3);
		game.choose (3);
		assertEquals (7, midlet.screenState);
		assertEquals ("no fly-over on a lap race", 2, midlet.layoutData [5]);
		game.choose (2);
		assertTrue (game.stepUntil (11, 40));
		assertEquals ("Lap 1 / 2", new String (canvas.hudText));
		// Pairs of x and y in tiles, one lap.
		double[]	lap = {12, 2, 18, 6, 17.5, 9, 8, 12, 2, 9, 2, 5, 4, 2};

		for (int i = 0; i < lap.length; i += 2)
			game.drive (lap [i], lap [i + 1], 1, 9000);
		assertEquals ("Lap 2 / 2", new String (canvas.hudText));
		// The second lap stops early once the race screen closes.
		for (int i = 0; i < lap.length && midlet.screenState == 11; i += 2)
			game.drive (lap [i], lap [i + 1], 1, 9000);
		assertTrue (game.stepUntil (12, 20));
		assertEquals (1, midlet.attempts [7]);
	}


	/** Job 8: a hit shakes the phone while vibrate is on, and not when it is off. */
	@Test
	public void hitsVibrateUnlessTurnedOff ()
	{
		game.race (1);
		// Vibrate off comes first because shook is never cleared: these hits must not set it.
		midlet.progressFlags |= 0x10;
		game.hold (game.key (GameCanvas.LEFT), 30);
		assertTrue (canvas.damage > 0);
		assertFalse (game.shook);

		midlet.progressFlags &= ~0x10;
		// Restarts the race at its start, now with vibrate on.
		game.screen (10);
		assertTrue (game.stepUntil (11, 40));
		game.hold (game.key (GameCanvas.LEFT), 30);
		assertTrue (canvas.damage > 0);
		assertTrue (game.shook);
	}


	/*** Rules ***/

	/** Level records, written as loadTrack reads them. */
	static class Blob
	{
		/**
		 * b writes the low byte of each value, so -2 becomes 0xFE.
		 */
		ByteArrayOutputStream	out = new ByteArrayOutputStream ();

		Blob b (int... values)
		{
			for (int value : values)
				out.write (value);
			return (this);
		}

		/**
		 * s writes 16 bits, high byte first: 640 is written as 2, 128.
		 */
		Blob s (int... values)
		{
			for (int value : values)
				b (value >> 8, value);
			return (this);
		}
	}


	/** Loads track 0's map with the given level records (counts and record count first). */
	void load (Blob blob)
	{
		canvas.trackIndex = 0;
		canvas.loadTrack (true);
		// levelData is replaced between two loads, so the second one reads these records over
		// track 0's maps.
		canvas.levelData = blob.out.toByteArray ();
		canvas.loadTrack (true);
	}


	@Test
	public void loadTrackReadsEveryRecordType ()
	{
		game.race (0);
		load (new Blob ().b (1, 1).s (15)
			.b (0).s (640, 384, 90)
			.b (1, 1, 2).s (1000, 2000, -90).b (-2)
			.b (2).s (600)
			.b (3, 1).s (0, 5).b (4, 10).s (256, 512, 768, 1024)
			.b (3, 2).s (3 << 8 | 1, 0).b (8, 10).s (256, 512, 768, 1024, 180)
			.b (3, 3).s (0, 0).b (9, 10, 1, 1)
			.b (3, 4).s (0, 0).b (11, 10, 1).s (48)
			.b (4, 5).s (0, 0, 10, 20, 30, 40)
			.b (6, 6).s (0, 0, 10, 20, 30, 40, 900)
			.b (5, 7).s (0, 0, 100, 200, 300).b (2)
			.b (9, 1, 1).s (3000, 3100)
			.b (10, 4, 1, 3, 5)
			.b (7, 8).s (0, 0).b (1).s (45, 90, 24, 1920)
			.b (8, 9).s (0, 0).b (60)
			.b (11, 10).s (0, 0)
			.b (0x42, 0x01));

		// 640 is 2.5 tiles.
		assertEquals (640, canvas.carX);
		assertEquals (90, canvas.heading);
		assertArrayEquals (new int[] {2, 1000, 2000, -90, -128, -90}, canvas.obstacles);
		assertEquals (600, canvas.countdown);
		assertEquals (10, canvas.objectCount);
		assertArrayEquals (new int[] {5, 5, 3 << 8 | 1, 0, 4, 10, 256, 512, 768, 1024, 0}, row (0));
		assertArrayEquals (new int[] {-1, (3 << 8 | 1) << 16, 3 << 8 | 2, 0, 8, 10, 256, 512, 768, 1024, 180}, row (1));
		assertEquals (0, row (2)[6]);
		assertEquals (48, row (3)[7]);
		assertEquals (40, row (4)[7]);
		assertEquals (900, row (5)[8]);
		assertEquals ("radius marker", 14, row (6)[7]);
		assertArrayEquals (new int[] {1, 3000, 3100, 0, 0, 0}, canvas.hazards);
		// Maps are 20 tiles wide here: index 4 + 20 is column 4 of row 1.
		assertEquals ("tile change", 2, canvas.terrainMap [4 + 20]);
		assertEquals (4, canvas.surfaceMap [4 + 20]);
		assertEquals (1920, row (7)[8]);
		assertEquals (60, canvas.targetPercent);
		assertEquals (40, canvas.totalCheckpoints);
		assertArrayEquals (new byte[] {0x42, 0x01}, canvas.flagBits);
	}


	int[] row (int object)
	{
		int[]	values = new int [11];

		// Each object takes 11 ints.
		System.arraycopy (canvas.objects, object * 11, values, 0, 11);
		return (values);
	}


	@Test
	public void mapsAreRunLengthDecoded ()
	{
		game.race (0);
		// The 180 bytes of /r1 from 17839 are not read by the code: room for a test map.
		byte[]	terrain = {(byte) 0x83, 2, 5, (byte) 0x81, 1, 7, 0};
		// A byte with the high bit set starts a run: its low bits are the value, the next byte
		// plus one the length. 0x83, 2 gives three 3s and 0x81, 4 five 1s; other bytes are copied
		// as they are.
		byte[]	surface = {(byte) 0x81, 4, 0, 1, 2};

		// The table's offsets count 6392 bytes ahead of rawData [0], hence the subtraction.
		System.arraycopy (terrain, 0, midlet.rawData [0], 17839 - 6392, 7);
		System.arraycopy (surface, 0, midlet.rawData [0], 17849 - 6392, 5);
		// Offset and length of each map, then 4 and 2, whose product is the eight decoded tiles.
		System.arraycopy (new int[] {17839, 7, 17849, 5, 4, 2}, 0, midlet.trackTable, 0, 6);
		// Unloaded first, then loaded again from the changed table.
		canvas.unloadTrack ();
		canvas.trackIndex = 0;
		canvas.loadTrack (true);
		assertArrayEquals (new byte[] {3, 3, 3, 5, 1, 1, 7, 0}, canvas.terrainMap);
		assertArrayEquals (new byte[] {1, 1, 1, 1, 1, 0, 1, 2}, canvas.surfaceMap);
	}


	/** Places the car with a speed and heading and steps until the gate is decided. */
	int gate (int kind, int field10, double x, double y, int heading, int speed, int steps)
	{
		Blob	blob = new Blob ().b (0, kind == 9 ? 1 : 0).s (kind == 9 ? 3 : 2)
			.b (0).s ((int) (x * 256), (int) (y * 256), heading).b (3, 1).s (0, 0).b (kind, 10);

		if (kind == 11)
			blob.b (1).s (field10);
		else if (kind == 9)
			blob.b (1, 1).b (9, 1, 0).s (7 * 256, (int) (5.5 * 256));
		else
		{
			// The box lies on the grass inside the oval.
			blob.s (5 * 256, 4 * 256, 8 * 256, 7 * 256);
			if (kind == 7 || kind == 8)
				blob.s (field10);
		}
		blob.b (0);
		midlet.progressFlags = 0;
		load (blob);
		if (kind == 11)
		{
			// For kind 11, one obstacle stands at (6, 5.5) tiles: a car at x 5 is near it, one at
			// 15 not.
			canvas.obstacles = new int[] {1, 6 * 256, (int) (5.5 * 256), 0, 0, 0};
			canvas.obstacleCount = 1;
		}
		canvas.speed = speed;
		// Stops as soon as the gate is decided either way.
		for (int i = 0; i < steps && canvas.progressGood + canvas.progressBad == 0; i++)
		{
			canvas.stepPhysics ();
			// Kind 6 with field 10 set: the car takes damage inside the gate.
			if (kind == 6 && field10 != 0)
				canvas.damage++;
		}

		// 10 for a pass, 5 for half points, 0 for a fail.
		return (canvas.progressGood);
	}


	@Test
	public void eachGateKindPassesAndFails ()
	{
		game.race (0);
		assertEquals ("reversing out", 10, gate (0, 0, 6, 5.5, 90, -3000, 20));
		assertEquals (0, gate (0, 0, 7.5, 5.5, 90, 3000, 20));
		assertEquals ("south", 10, gate (1, 0, 6, 6.5, 180, 3000, 20));
		assertEquals (0, gate (1, 0, 7.5, 5.5, 90, 3000, 20));
		assertEquals ("west", 10, gate (2, 0, 5.5, 5.5, -90, 3000, 20));
		assertEquals (0, gate (2, 0, 7.5, 5.5, 90, 3000, 20));
		assertEquals ("north", 10, gate (3, 0, 6, 4.5, 0, 3000, 20));
		assertEquals (0, gate (3, 0, 7.5, 5.5, 90, 3000, 20));
		assertEquals ("east", 10, gate (4, 0, 7.5, 5.5, 90, 3000, 20));
		assertEquals (0, gate (4, 0, 5.5, 5.5, -90, 3000, 20));
		assertEquals ("stop inside", 10, gate (5, 0, 6, 5.5, 90, 0, 20));
		assertEquals (0, gate (5, 0, 7.5, 5.5, 90, 3000, 20));
		assertEquals ("no damage", 10, gate (6, 0, 4.5, 5.5, 90, 3000, 40));
		assertEquals ("half points with damage", 5, gate (6, 1, 4.5, 5.5, 90, 3000, 40));
		assertEquals ("inside when the timer ends", 10, gate (7, 3, 6.5, 5.5, 90, 0, 20));
		assertTrue (canvas.damage > 0);
		assertEquals (0, gate (7, 3, 3, 5.5, 90, 0, 20));
		assertEquals ("heading 90", 10, gate (8, 90, 7.5, 5.5, 90, 3000, 20));
		assertEquals (0, gate (8, 90, 5.5, 5.5, -90, 3000, 20));
		assertEquals ("walker hit", 10, gate (9, 0, 6, 5.5, 90, 3000, 30));
		assertEquals ("near the car", 10, gate (11, 5, 5, 5.5, 90, 0, 20));
		assertEquals (0, gate (11, 5, 15, 5.5, 90, 0, 20));
		// The last, failed gate counts 10 bad points.
		assertEquals (10, canvas.progressBad);
	}


	/** Wait-for and delay chain objects; a finish ends the run; a lap resets the objects. */
	@Test
	public void completedObjectsWakeTheirFollowers ()
	{
		game.race (0);
		load (new Blob ().b (0, 0).s (4)
			.b (5, 1).s (0, 0, 0, 0, 100).b (0)
			.b (5, 2).s (5 << 8 | 1, 7, 0, 0, 100).b (0)
			.b (11, 3).s (5 << 8 | 2, 0)
			.b (8, 4).s (11 << 8 | 3, 0).b (50)
			.b (0));
		// Tick 20 plus the delay of 7 gives the follower's start tick, 27.
		canvas.frameTick = 20;
		canvas.completeObject (0);
		// -2 marks a completed object, -1 one still waiting.
		assertEquals (-2, row (0)[0]);
		assertEquals ("delay after the trigger", 27, row (1)[0]);
		assertEquals (-1, row (2)[0]);
		canvas.completeObject (1);
		assertEquals ("a lap resets every object", 0, row (0)[0]);
		assertEquals (-1, row (1)[0]);
		assertEquals (1, canvas.lapIndex);
		assertTrue ("track 0 has no laps: the first lap ends it", canvas.finished);

		canvas.finished = false;
		canvas.completeObject (2);
		assertTrue ("the finish waits for the lap object", canvas.finished);
	}


	/** Ground heights under the wheels: flat, wall, slope, hole; split tiles pick a class, empty ones tile 0's. */
	@Test
	public void wheelsReadTheGroundHeight ()
	{
		game.race (0);
		// Heights are in 256ths: flat ground 256, wall 1024, hole -1024.
		assertEquals (256, ground (1, 5, 0, 0, 0));
		assertEquals (1024, ground (4, 5, 0, 0, 0));
		// 256 + 255 - 200 = 311: the ramp rises toward the north.
		assertEquals ("north ramp, south edge", 256 + 255 - 200, ground (8, 5, 100, 200, 0));
		// >> binds looser than + and -, so this is (100 + 55) >> 1 = 77 above 256: 333, the mean
		// of both slopes.
		assertEquals ("north-east ramp", 256 + (100 + 255 - 200 >> 1), ground (9, 5, 100, 200, 0));
		assertEquals ("west ramp, second level", 512 + 255 - 100, ground (22, 5, 100, 200, 0));
		assertEquals (-1024, ground (0, 5, 0, 0, 0));
		ground (1, 7, 200, 20, 0);
		assertEquals ("diagonal split, upper half", 1, canvas.tileClasses [0]);
		ground (1, 7, 20, 200, 0);
		assertEquals (0, canvas.tileClasses [0]);
		ground (1, 0, 20, 200, 0);
		int		tile0 = canvas.tileClasses [0];
		ground (1, -1, 20, 200, 0);
		assertEquals ("an empty tile reads as tile 0", tile0, canvas.tileClasses [0]);

		// A wall ahead bounces the car back and dents it.
		midlet.progressFlags = 0;
		// Surface 4 is a wall: here at column 3 of row 1, with the car at 2.5, 1.5 tiles heading
		// east toward it.
		canvas.surfaceMap [3 + 20] = 4;
		canvas.carX = 2 * 256 + 128;
		canvas.carY = 256 + 128;
		canvas.heading = 90;
		canvas.sinA = canvas.sinDeg (90);
		canvas.cosA = canvas.cosDeg (90);
		canvas.updateWheelTiles ();
		// The wheels start on their ground heights, with no settling.
		System.arraycopy (canvas.wheelTarget, 0, canvas.wheelSmoothed, 0, 4);
		canvas.speed = 4000;
		canvas.damage = 0;
		for (int i = 0; i < 6; i++)
			canvas.stepPhysics ();
		assertTrue (canvas.speed < 0);
		assertTrue (canvas.damage > 0);
		assertTrue (canvas.carX < 3 * 256);
	}


	/** Puts wheel 0 at a point of a tile of the given surface and terrain. */
	int ground (int surface, int terrain, int x, int y, int heading)
	{
		canvas.surfaceMap [5 + 5 * 20] = (byte) surface;
		canvas.terrainMap [5 + 5 * 20] = (byte) terrain;
		canvas.heading = heading;
		canvas.sinA = canvas.sinDeg (heading);
		canvas.cosA = canvas.cosDeg (heading);
		// Wheel 0 sits half a length ahead and half a width to the left of the car.
		canvas.carX = 5 * 256 + x + 72;
		canvas.carY = 5 * 256 + y + 120;
		canvas.updateWheelTiles ();
		return (canvas.wheelTarget [0]);
	}


	@Test
	public void timesAreFormatted ()
	{
		canvas.formatTime (12 * 61 + 6, true);
		assertEquals ("01:01:50", new String (canvas.timeChars, 0, canvas.timeCharCount));
		canvas.formatTime (-5, false);
		assertEquals ("00:00", new String (canvas.timeChars, 0, canvas.timeCharCount));
	}


	/** sinDeg is the x (sine) and cosDeg the upward y (cosine) of a bearing, in 1024ths. */
	@Test
	public void trigonometryHoldsAcrossQuadrants ()
	{
		for (int angle = -400; angle <= 400; angle++)
		{
			// Within 3 of 1024, over more than a full turn both ways.
			assertEquals ("sinDeg " + angle, 1024 * Math.sin (Math.toRadians (angle)), canvas.sinDeg (angle), 3);
			assertEquals ("cosDeg " + angle, 1024 * Math.cos (Math.toRadians (angle)), canvas.cosDeg (angle), 3);
		}
		assertEquals (1024, canvas.sinDeg (90));
		assertEquals (-1024, canvas.cosDeg (180));
	}
}
