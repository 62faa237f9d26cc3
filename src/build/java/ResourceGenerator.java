import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources into the directory named by the first argument: /r0, /r1, /r2,
 * /englishtext and IntroTheme1.mid. The Maven build runs it before packing the suite jar.
 * Every offset and size is the one the game's code reads (see the comments beside each block);
 * the art is blank placeholder art: plain-coloured PNG images, one colour a cell of a sheet,
 * padded with a tEXt chunk to the exact byte length the code reads.
 */
public class ResourceGenerator
{
	/** First global offset of /r1; /r0 holds everything below it. */
	static final int	R1_BASE = 6392;
	static final int	R1_SIZE = 26938;

	/** Text ids, 115 fixed ones then the fly-over texts of the tracks. */
	static final List<String>	texts = new ArrayList<String> ();


	public static void main (String[] args) throws IOException
	{
		File	dir = new File (args [0]);

		dir.mkdirs ();

		byte[]	r0 = new byte [R1_BASE];
		byte[]	r1 = new byte [R1_SIZE];

		// The ids of text () must already exist, since it uses set. Ids never set stay empty
		// strings, and fly-over texts are appended after these 115.
		for (int i = 0; i < 115; i++)
			texts.add ("");

		// writeR1 runs before englishText because it fills texts, both the menu texts and the
		// fly-over texts the tracks add.
		writeR0 (r0);
		writeR1 (r1);

		write (new File (dir, "r0"), r0);
		write (new File (dir, "r1"), r1);
		write (new File (dir, "r2"), r2 ());
		write (new File (dir, "englishtext"), englishText ());
		write (new File (dir, "IntroTheme1.mid"), music ());
	} /* main () */


	static void write (File file, byte[] data) throws IOException
	{
		FileOutputStream	out = new FileOutputStream (file);

		out.write (data);
		out.close ();
	} /* write () */


	/*** /r0 ***/

	static void writeR0 (byte[] r0)
	{
		// Splash screens 3 (black background), 2 and 1 (white background).
		put (r0, 0, png (2716, 120, 40, 120, 40, 0xC02020));
		// The r0 blocks are packed end to end: 0 + 2716 = 2716, 2716 + 864 = 3580, 3580 + 775 =
		// 4355 for angleTable. The last image, 5263 + 1129, ends exactly at R1_BASE.
		put (r0, 2716, png (864, 100, 30, 100, 30, 0x2040C0));
		put (r0, 3580, png (775, 80, 30, 80, 30, 0x20A040));

		// angleTable: car frame d faces d * 22.5 degrees clockwise from north (headings are
		// bearings: sinDeg gives x, cosDeg the upward y); its screen vector scaled by 127.
		for (int d = 0; d < 16; d++)
		{
			// d = 0 gives (0, -127) with screen y pointing down. d = 2 gives 127 * sin 45 ≈ 89.8,
			// so (90, -90). Both values fit a signed byte.
			r0 [4355 + 2 * d] = (byte) Math.round (127 * Math.sin (Math.toRadians (d * 22.5)));
			r0 [4355 + 2 * d + 1] = (byte) Math.round (-127 * Math.cos (Math.toRadians (d * 22.5)));
		}

		// colorTable: skid-mark colour of ground classes 0..8, then their grip, then 9 unread ints.
		// Classes: 0 tarmac, 1 grass, 2 dirt, 3 ice (no marks), 4 sand, 5..8 unused.
		int[]	colours = {0x202020, 0x2E5E1E, 0x5A3A1A, 0xFF00FF, 0x9A8A5A, 0xFF00FF, 0xFF00FF, 0xFF00FF, 0xFF00FF};
		int[]	grip = {320, 160, 220, 16, 120, 256, 256, 256, 256};

		for (int c = 0; c < 9; c++)
		{
			// colorTable follows angleTable's 32 bytes (4355 + 32); its 27 ints end at 4495, where
			// tileInfo starts.
			putInt (r0, 4387 + 4 * c, colours [c]);
			putInt (r0, 4387 + 4 * (9 + c), grip [c]);
		}

		// tileInfo: shape, class A, class B of each terrain code (sheet 0 cells, see TILES).
		for (int code = 0; code < TILES.length; code++)
		{
			r0 [4495 + 3 * code] = (byte) TILES [code][0];
			r0 [4495 + 3 * code + 1] = (byte) TILES [code][1];
			r0 [4495 + 3 * code + 2] = (byte) TILES [code][2];
		}

		// carDims: width, length, hit strength, direction mask, frame columns, rows, sprite bytes.
		for (int car = 0; car < CARS.length; car++)
			for (int f = 0; f < 7; f++)
				putInt (r0, 4879 + 4 * (car * 7 + f), CARS [car][f]);

		// pedDims: width, height, hit strength, frame columns, rows, sprite bytes.
		for (int ped = 0; ped < PEDS.length; ped++)
			for (int f = 0; f < 6; f++)
				putInt (r0, 5215 + 4 * (ped * 6 + f), PEDS [ped][f]);

		// Frame, highlight box and scrollbar pieces, cut out of this image by clipping.
		put (r0, 5263, png (1129, 40, 21, 40, 21, 0x3A2612));
	} /* writeR0 () */


	/** Terrain codes of tile sheet 0: shape, class A, class B, colour of the cell. */
	static final int[][]	TILES = {
		{0, 0, 0, 0x707070},	// 0 road
		{0, 1, 1, 0x3C8C3C},	// 1 grass
		{0, 0, 0, 0x8B2E2E},	// 2 wall
		{0, 0, 0, 0xE09020},	// 3 ramp
		{0, 0, 0, 0x000000},	// 4 hole
		{0, 2, 2, 0x8B5A2B},	// 5 dirt
		{0, 3, 3, 0xB0E0F0},	// 6 ice
		{1, 0, 1, 0x568A56},	// 7 road and grass split on the diagonal
		{2, 0, 1, 0x608060},	// 8 road and grass split on the other diagonal
		{3, 1, 0, 0x80A060},	// 9 grass inside a curve, road outside
		{0, 0, 0, 0xF0F0F0},	// 10 painted line
		{0, 0, 0, 0xA0A0A0},	// 11 platform
		{0, 4, 4, 0xD8C890},	// 12 sand
		{0, 0, 0, 0x404040},
		{0, 0, 0, 0x404040},
		{0, 0, 0, 0x404040},
	};

	/** Map characters: character, terrain code, surface code. */
	static final String		MAP_CHARS = ".,#^>v<OdiI/\\o=Ps";
	/**
	 * Row i belongs to character i of MAP_CHARS. Column 0 is layer 0 (terrain), column 1 is layer
	 * 1 (surface), as read by rle and tile.
	 */
	static final int[][]	MAP_CODES = {
		{0, 1},		// . road, height 1
		{1, 1},		// , grass
		{2, 4},		// # wall, height 4
		{3, 8},		// ^ ramp rising to the north (slope direction 0, base 1)
		{3, 10},	// > ramp rising to the east (direction 2)
		{3, 12},	// v ramp rising to the south (direction 4)
		{3, 14},	// < ramp rising to the west (direction 6)
		{4, 0},		// O hole
		{5, 1},		// d dirt
		{6, 1},		// i ice
		{3, 9},		// I ramp rising to the north-east (direction 1)
		{7, 1},		// / split tile
		{8, 1},		// \ split tile
		{9, 1},		// o curve tile
		{10, 1},	// = painted line
		{11, 2},	// P platform, height 2
		{12, 1},	// s sand
	};

	static final int[][]	CARS = new int [12][];
	static final int[][]	PEDS = new int [2][];
	static final int[]		CAR_COLOURS = {0xE02020, 0x2060E0, 0xE0E020, 0, 0, 0, 0xC01818, 0xC01818, 0xF03030, 0xF03030, 0, 0};
	/** Width and height of each car's sprite sheet (its byte length is CARS [car][6]). */
	static final int[][]	CAR_SHEETS = new int [12][];

	static
	{
		// Cars 3, 4, 5, 10 and 11 share this one all-zero array. Their sprite length of 0 makes r2
		// skip them, so their null CAR_SHEETS entries are never read.
		int[]	none = {0, 0, 0, 0, 0, 0, 0};

		CARS [0] = new int[] {144, 240, 256, 0xFFFF, 4, 4, 300};	// the player
		CARS [1] = new int[] {160, 288, 200, 0xFFFF, 4, 4, 300};	// traffic car
		CARS [2] = new int[] {192, 352, 300, 0x1111, 4, 1, 200};	// truck, four directions
		CARS [3] = CARS [4] = CARS [5] = none;
		CARS [6] = new int[] {144, 240, 256, 0xFFFF, 4, 4, 300};	// the player, nose up
		CARS [7] = new int[] {144, 240, 256, 0xFFFF, 4, 4, 300};	// nose down
		CARS [8] = new int[] {144, 240, 256, 0xFFFF, 4, 4, 300};	// tilted left
		CARS [9] = new int[] {144, 240, 256, 0xFFFF, 4, 4, 300};	// tilted right
		CARS [10] = CARS [11] = none;
		// These sheets are 64 by 64; the cars that share them also share the same dims and sprite
		// length.
		CAR_SHEETS [0] = CAR_SHEETS [1] = CAR_SHEETS [6] = CAR_SHEETS [7] = CAR_SHEETS [8] = CAR_SHEETS [9] = new int[] {64, 64};
		CAR_SHEETS [2] = new int[] {96, 24};

		PEDS [0] = new int[] {96, 96, 0, 4, 1, 120};
		PEDS [1] = new int[] {96, 96, 0, 4, 2, 130};
	}


	/*** /r1 ***/

	static void writeR1 (byte[] r1)
	{
		// Each image starts where the one before ends (6392 + 285 = 6677, and so on up to 16754 +
		// 540 = 17294, where tireCenterDests begins). Changing one length shifts every later
		// offset.
		png (r1, 6392, 285, 70, 12, 7, 12, 0xFFFFFF, 0xF0F0C0, 0xF0E0A0, 0xF0D080, 0xF0C060, 0xF0B040, 0xF0A020, 0xE09010, 0xD08000, 0xC07000);	// speedometer digits
		png (r1, 6677, 234, 60, 24, 60, 24, 0x303030);		// dashboard
		png (r1, 6911, 239, 67, 7, 17, 7, 0xFFD000, 0xFFFFFF);	// HUD label and digits
		png (r1, 7150, 808, 64, 80, 16, 16, markerColours ());	// markers
		png (r1, 7958, 473, 108, 80, 36, 20, ramp (12, 0x20C020, 0x11F600));	// damage gauge
		png (r1, 8431, 416, 24, 41, 24, 41, 0x7C5A30);		// message box left side
		png (r1, 8847, 128, 8, 41, 8, 41, 0x7C5A30);		// message box right side
		png (r1, 8975, 298, 100, 40, 100, 40, 0x2A2A60);	// race-start box
		png (r1, 9273, 387, 100, 60, 100, 20, 0xE02020, 0xE0E020, 0x20E020);	// countdown frames
		png (r1, 9660, 199, 48, 16, 16, 16, 0xE02020, 0xE0A020, 0x20C020);	// result icons
		png (r1, 9859, 246, 108, 10, 9, 10, ramp (12, 0xFF2020, 0x001010));	// timed-gate countdown
		png (r1, 10105, 2639, 160, 64, 32, 32, 0xFFF080, 0xFFE060, 0xFFC040, 0xFFA030, 0xFF8020, 0xF06010, 0xE04010, 0xC03010, 0xA02010, 0x802010);	// explosion
		png (r1, 12744, 4010, 132, 130, 132, 130, 0x303080);	// quit screen picture
		png (r1, 16754, 540, 132, 40, 66, 40, 0x40A040, 0xA04040);	// quit screen choices

		// tireCenterDests: circle centres of tile shapes 3 and up, in tiles.
		for (int shape = 0; shape < 16; shape++)
		{
			// Every shape gets the centre (1, 1); 16 pairs fill 32 bytes up to 17326.
			r1 [17294 - R1_BASE + 2 * shape] = 1;
			r1 [17294 - R1_BASE + 2 * shape + 1] = 1;
		}

		// keyMap: 2/up accelerate, 8/down brake, 4/left and 6/right steer, 1 and 3 hand-brake,
		// 0 restarts the race and skips the fly-over.
		byte[]	keyMap = {12, 2, 13, 8, 14, 4, 15, 6, 1, 3, 0};

		// Eleven bytes at 17618 end at 17629, where the first layout begins.
		System.arraycopy (keyMap, 0, r1, 17618 - R1_BASE, keyMap.length);

		menus (r1);
		tracks (r1);
	} /* writeR1 () */


	static int[] markerColours ()
	{
		// Gate kinds 0..11, radius markers 12..15, kind-8 arrows 16..19.
		int[]	colours = new int [20];

		// Kind i adds i * 0x1400 to green; kind 11 adds 0xDC00, still inside the green byte.
		for (int i = 0; i < 12; i++)
			colours [i] = 0xFF0000 + i * 0x001400;
		for (int i = 12; i < 16; i++)
			colours [i] = 0x0080FF + (i - 12) * 0x200000;
		for (int i = 16; i < 20; i++)
			colours [i] = 0xFFFFFF - (i - 16) * 0x202000;

		return (colours);
	} /* markerColours () */


	/** Colours of cells that step from the first by the same amount. */
	static int[] ramp (int count, int first, int step)
	{
		int[]	colours = new int [count];

		// The step is a plain int sum and can carry between channels: 0x20C020 + 0x11F600 =
		// 0x32B620.
		for (int i = 0; i < count; i++)
			colours [i] = first + i * step;

		return (colours);
	} /* ramp () */


	/*** Menus and texts ***/

	static void text (int id, String value)
	{
		texts.set (id, value);
	} /* text () */


	static void layout (byte[] r1, int offset, int length, int... rows)
	{
		// Each row is three shorts (text id, target screen, style), so length must be 6 bytes a
		// row. The main menu's 24 values make 8 rows and 48 bytes.
		if (rows.length * 2 != length)
			throw new IllegalStateException ("layout at " + offset + " is not " + length + " bytes");

		for (int i = 0; i < rows.length; i++)
			putShort (r1, offset - R1_BASE + 2 * i, rows [i]);
	} /* layout () */


	static void menus (byte[] r1)
	{
		text (0, "STUNT RACE");
		text (1, "Tutorial");
		text (2, "Tracks");
		text (3, "Bonus races");
		text (4, "Options");
		text (5, "Back");
		text (6, "Track %N");
		text (7, "Help");
		text (8, "Quit");
		text (9, "Briefing");
		text (10, "Too much damage! The race is lost.");
		text (11, "Time is up! The race is lost.");
		text (12, "Time");
		text (13, "Achieved");
		text (14, "Fly-over");
		text (15, "Race");
		text (16, "Records");
		text (17, "Attempts");
		text (18, "Best time");
		text (19, "Target");
		text (20, "Stunt Race");
		text (21, "Best result");
		text (22, "Attempts to pass");
		text (23, "Bonus race 1");
		text (24, "Bonus race 2");
		text (25, "Bonus race 3");
		text (26, "How to play");
		text (27, "Markers and results");
		text (28, "Stunts and damage");
		text (29, "About");
		text (30, "#");
		text (31, "*");
		text (32, "Up");
		text (33, "Down");
		text (34, "Left");
		text (35, "Right");
		text (36, "Fire");
		text (37, "Pass track %N to open this bonus race.");
		text (38, "Controls");
		text (39, "How do you want to drive?");
		text (40, "Auto-accelerate");
		text (41, "Accelerate by hand");
		text (42, "Bonus race opened!");
		text (43, "Continue");
		text (44, "A new race waits for you in the Bonus races menu.");
		text (45, "Results");
		text (46, "Finish!");
		text (47, "Lap %N");
		text (48, "Drive through every marked object in turn before the time runs out.");
		text (49, "2 or up accelerates, 8 or down brakes and reverses, 4 and 6 or left and right steer.");
		text (50, "1 and 3 pull the hand-brake at speed. 0 restarts the race, the right soft key pauses it and the left soft key leaves it.");
		text (51, "Every object on the track shows a marker, which blinks at the edge of the screen when it is out of sight.");
		text (52, "Drive into a radius marker to pass it.");
		text (53, "Gate markers:");
		text (54, "Result icons: passed, half passed, failed.");
		text (55, "Gates ask you to leave them reversing or heading a given way, to stop inside, to cross without damage, to be inside when the timer ends, to hit a walker or to stay near a moving car.");
		text (56, "Ramps throw the car into the air: land it straight, or it takes damage.");
		text (57, "Walls stop the car and dent it; holes swallow it.");
		text (58, "Moving cars and walkers can be hit.");
		text (59, "The gauge at the top right shows the damage; too much ends the race.");
		text (60, "The bar at the top left shows the points won in green and lost in red; the mark is the target.");
		text (61, "Reach the target to open the next track.");
		text (62, "A stunt-driving race game for MIDP 2.0 phones.");
		text (63, "Made by the Stunt Race developers.");
		text (64, "Challenge");
		text (65, "Challenge a friend");
		text (66, "Not now");
		text (67, "Type your friend's phone number, then choose OK.");
		text (68, "OK");
		text (69, "Cancel");
		text (70, "Save as opponent");
		text (71, "Reply");
		text (72, "Next");
		text (73, "Delete opponent");
		text (74, "Challenge received");
		text (75, "Opponent beaten");
		text (76, "Opponent ahead");
		text (77, "Message");
		text (78, "Choose a page.");
		text (79, "Radius markers:");
		text (80, "Lines are crossed; checkpoint lines give more time.");
		text (81, "Paused");
		text (83, "Sound: %N");
		text (84, "On");
		text (85, "Off");
		text (86, "The skip key ends a fly-over.");
		text (87, "A race starts after a countdown.");
		text (88, "Bonus races with laps show the lap at the top left.");
		text (89, "Hitting a walker in a bonus race costs two seconds.");
		text (90, "Auto-accelerate: %N");
		text (91, "Vibration can be turned off in Options.");
		text (92, "Records keep your best time and result for each track.");
		text (94, "Press %N to skip");
		text (96, "Right soft key: go on. 0: restart. Left soft key: leave the race.");
		text (97, "Your time: %N");
		text (101, "The message could not be sent.");
		text (102, "The message was sent.");
		text (103, "I drove bonus race 1 in %N. Can you beat that?");
		text (104, "%N challenges you to beat %N2 in bonus race 1.");
		text (105, "Challenge taken! I will beat your %N.");
		text (106, "Your time of %N has been beaten.");
		text (107, "You beat %N and the time of %N2! A message tells them so.");
		text (108, "%N is still ahead with %N2.");
		text (111, "Vibrate: %N");

		// Rows of (text id, target screen, style); see StuntmanMIDlet.layoutMenu.
		layout (r1, 17629, 48, 20, -1, 0, 1, -1, 1, 2, 6, 1, 3, 17, 1, 4, 14, 1, 7, 21, 1, 29, 25, 1, 8, -1, 1);	// 5 main menu
		layout (r1, 17677, 30, 9, -1, 0, 14, 9, 1, 15, 10, 1, 16, 8, 1, 5, 6, 1);	// 7 briefing
		layout (r1, 17707, 42, 2, -1, 0, -1, -1, 1, -1, -1, 1, -1, -1, 1, -1, -1, 1, -1, -1, 1, 5, 5, 1);	// 6 tracks
		layout (r1, 17749, 30, 4, -1, 0, -1, -1, 1, -1, -1, 1, -1, -1, 1, 5, 5, 1);	// 14 options
		layout (r1, 17779, 60, 16, -1, 0, 17, -1, 3, -1, -1, 5, 18, -1, 3, -1, -1, 5, 21, -1, 3, -1, -1, 5, 22, -1, 3, -1, -1, 5, 5, 7, 1);	// 8 records
		layout (r1, 18019, 30, 3, -1, 0, 23, -1, 1, 24, -1, 1, 25, -1, 1, 5, 5, 1);	// 17 bonus races
		layout (r1, 18049, 42, 7, -1, 0, 78, -1, 3, 26, 22, 1, 27, 23, 1, 28, 24, 1, 29, 25, 1, 5, 5, 1);	// 21 help
		layout (r1, 18091, 30, 26, -1, 0, 48, -1, 3, 49, -1, 3, 50, -1, 3, 5, 21, 1);	// 22 how to play
		layout (r1, 18121, 72, 27, -1, 0, 51, -1, 3, 52, -1, 3, 79, -1, 3, -1, -1, 3, 53, -1, 3, -1, -1, 3,
			54, -1, 3, -1, -1, 3, 55, -1, 3, 80, -1, 3, 5, 21, 1);	// 23 markers
		layout (r1, 18193, 84, 28, -1, 0, 56, -1, 3, 57, -1, 3, 58, -1, 3, 59, -1, 3, 60, -1, 3, 61, -1, 3,
			86, -1, 3, 87, -1, 3, 88, -1, 3, 89, -1, 3, 91, -1, 3, 92, -1, 3, 5, 21, 1);	// 24 stunts
		layout (r1, 18277, 24, 29, -1, 0, 62, -1, 3, 63, -1, 3, 5, 5, 1);	// 25 about
		layout (r1, 18301, 24, 38, -1, 0, 39, -1, 3, 40, -1, 1, 41, -1, 1);	// 27 controls
		layout (r1, 18325, 18, 42, -1, 0, 44, -1, 3, 43, 6, 1);	// 28 bonus race opened
		layout (r1, 18415, 24, 64, -1, 0, -1, -1, 3, 65, 30, 1, 66, 17, 1);	// 29 challenge
		layout (r1, 18439, 30, 64, -1, 0, 67, -1, 3, -1, -1, 1, 68, -1, 1, 69, 17, 1);	// 30 number entry
		layout (r1, 18469, 18, 77, -1, 0, 101, -1, 3, 43, 17, 1);	// 31 sent or not
		layout (r1, 18487, 24, 74, -1, 0, -1, -1, 3, 70, -1, 1, 71, -1, 1);	// 32 challenge received
		layout (r1, 18511, 18, 75, -1, 0, -1, -1, 3, 43, 29, 1);	// 33 opponent beaten
		layout (r1, 18529, 24, 76, -1, 0, -1, -1, 3, 72, 29, 1, 73, -1, 1);	// 34 opponent ahead
	} /* menus () */


	static byte[] englishText () throws IOException
	{
		ByteArrayOutputStream	bytes = new ByteArrayOutputStream ();
		DataOutputStream		out = new DataOutputStream (bytes);
		int						chars = 0;

		for (String value : texts)
		{
			// writeUTF puts a 2-byte length before the modified UTF-8 bytes, so an empty text
			// takes 2 bytes.
			out.writeUTF (value);
			chars += value.length ();
		}

		// The limit counts chars, not encoded bytes.
		if (chars > 11776)
			throw new IllegalStateException ("texts hold " + chars + " chars, more than 11776");

		return (bytes.toByteArray ());
	} /* englishText () */


	/*** Tracks ***/

	/** The oval: a ring road around a grass field, with dirt, ice and split tiles. */
	static final String[]	OVAL = {
		"####################",
		"#=.................#",
		"#=.................#",
		"#../,,,,,,,,,,,,\\..#",
		"#..,,,,,,,,,,,,,o..#",
		"#..,,,,,,,,,,,,,,..#",
		"#..,,,,,,,,,,,,,,..#",
		"#..,,,,,,,,,,,,,,..#",
		"#..,,,,,,,,,,,,,,..#",
		"#..,,,,,,,,,,,,,,..#",
		"#..\\,,,,,,,,,,,,/..#",
		"#.....dddddiiiii...#",
		"#.....dddddiiiii...#",
		"####################",
	};

	/** The stunt yard: ramps in several directions, a raised platform, a hole and sand. */
	static final String[]	YARD = {
		"####################",
		"#..................#",
		"#..................#",
		"#.......PPPP.......#",
		"#.......PPPP.......#",
		"#.......^^^^.......#",
		"#..................#",
		"#..OOO.............#",
		"#..OOO....>..v.....#",
		"#.........<..I.....#",
		"#......sssssss.....#",
		"#......sssssss.....#",
		"#..................#",
		"#..................#",
		"#..................#",
		"####################",
	};

	/** The town: streets between blocks of buildings. */
	static final String[]	TOWN = {
		"########################",
		"#......................#",
		"#......................#",
		"#..####..####..####....#",
		"#..####..####..####....#",
		"#......................#",
		"#......................#",
		"#..####..####..####....#",
		"#..####..####..####....#",
		"#......................#",
		"#......................#",
		"#..####..####..####....#",
		"#..####..####..####....#",
		"#......................#",
		"#......................#",
		"########################",
	};


	/** Map units: 256 a tile. */
	static int t (double tiles)
	{
		// 2.5 tiles gives 640. Half units round up.
		return ((int) Math.round (tiles * 256));
	} /* t () */


	/**
	 * One track's level blob, written record by record as RaceCanvas.loadTrack reads it.
	 * Objects are numbered in the order they are added; wait-for names an object by its number.
	 */
	static class Level
	{
		ByteArrayOutputStream	records = new ByteArrayOutputStream ();
		int						count;
		int						cars;
		int						peds;
		List<int[]>				objects = new ArrayList<int[]> ();	// type and id of each
		List<Integer>			flagged = new ArrayList<Integer> ();

		void b (int value)
		{
			// ByteArrayOutputStream keeps only the low 8 bits.
			records.write (value);
		}

		void s (int value)
		{
			// A big-endian 16-bit value; only the low 16 bits are kept, so -1 becomes 0xFFFF.
			records.write (value >> 8);
			records.write (value);
		}

		Level start (double x, double y, int heading)
		{
			b (0); s (t (x)); s (t (y)); s (heading); count++;
			return (this);
		}

		Level time (int ticks)
		{
			b (2); s (ticks); count++;
			return (this);
		}

		Level car (int type, double x, double y, int heading, int speed)
		{
			// Cars and pedestrians get 1-based ids in the order they are added; carGate, turn and
			// pedGate name them by these ids.
			b (1); b (++cars); b (type); s (t (x)); s (t (y)); s (heading); b (speed); count++;
			return (this);
		}

		Level ped (int type, double x, double y)
		{
			b (9); b (++peds); b (type); s (t (x)); s (t (y)); count++;
			return (this);
		}

		Level tile (int column, int row, char c)
		{
			// Same lookup as in rle: an unknown character throws.
			int[]	codes = MAP_CODES [MAP_CHARS.indexOf (c)];

			// The terrain and surface codes are stored plus one.
			b (10); b (column); b (row); b (codes [0] + 1); b (codes [1] + 1); count++;
			return (this);
		}

		/** Starts an object record: type, id, wait-for (object number, -1 none), delay. */
		void object (int type, int waitFor, int delay, String flyOver)
		{
			// Ids count from 1 and only objects get them. Start, time, car, ped and tile records
			// add to count but not to objects.
			int		id = objects.size () + 1;

			b (type); b (id);
			// waitFor is the 0-based position of an earlier object in this level; it is stored as
			// type << 8 | id. A gate (type 3) with id 2 gives 0x0302. -1 stores 0, and a position
			// not yet added throws.
			s (waitFor < 0 ? 0 : objects.get (waitFor)[0] << 8 | objects.get (waitFor)[1]);
			s (delay);
			if (flyOver != null)
			{
				// This stores the object's 0-based position, which selects its bit in the flags
				// after the records.
				flagged.add (objects.size ());
				texts.add (flyOver);
			}
			objects.add (new int[] {type, id});
			count++;
		}

		/** A gate with a box, kinds 0..8; kinds 7 and 8 take their field 10 too. */
		Level gate (int waitFor, int kind, int points, double x0, double y0, double x1, double y1, int field10, String flyOver)
		{
			object (3, waitFor, 0, flyOver);
			b (kind); b (points); s (t (x0)); s (t (y0)); s (t (x1)); s (t (y1));
			// Only kinds 7 and 8 carry the extra field. Other kinds ignore field10.
			if (kind == 7 || kind == 8)
				s (field10);
			return (this);
		}

		/** Gate kind 9: hit one of the pedestrians first..last (1-based). */
		Level pedGate (int waitFor, int points, int first, int last, String flyOver)
		{
			object (3, waitFor, 0, flyOver);
			b (9); b (points); b (first); b (last);
			return (this);
		}

		/** Gate kind 11: stay near moving car (1-based) for the given ticks. */
		Level carGate (int waitFor, int points, int car, int ticks, String flyOver)
		{
			object (3, waitFor, 0, flyOver);
			b (11); b (points); b (car); s (ticks);
			return (this);
		}

		Level line (int waitFor, double x0, double y0, double x1, double y1, String flyOver)
		{
			object (4, waitFor, 0, flyOver);
			s (t (x0)); s (t (y0)); s (t (x1)); s (t (y1));
			return (this);
		}

		Level checkpoint (int waitFor, double x0, double y0, double x1, double y1, int ticks, String flyOver)
		{
			object (6, waitFor, 0, flyOver);
			s (t (x0)); s (t (y0)); s (t (x1)); s (t (y1)); s (ticks);
			return (this);
		}

		Level radius (int waitFor, double x, double y, double radius, int marker, String flyOver)
		{
			object (5, waitFor, 0, flyOver);
			s (t (x)); s (t (y)); s (t (radius)); b (marker);
			return (this);
		}

		/** Moving car turn: heading change by the middle and by the end, ticks, end speed. */
		Level turn (int waitFor, int delay, int car, int half, int whole, int ticks, int speed)
		{
			object (7, waitFor, delay, null);
			// Speed is scaled by 64 here (24 becomes 1536). The speed byte of a car record is not
			// scaled.
			b (car); s (half); s (whole); s (ticks); s (speed << 6);
			return (this);
		}

		Level finish (int waitFor, int percent)
		{
			object (8, waitFor, 0, null);
			b (percent);
			return (this);
		}

		Level lap (int waitFor)
		{
			object (11, waitFor, 0, null);
			return (this);
		}

		byte[] blob ()
		{
			ByteArrayOutputStream	out = new ByteArrayOutputStream ();
			// One flag bit for each object, low bit first: 5 objects need 1 byte, 9 need 2. Object
			// 9 sets bit 1 of byte 1.
			byte[]					flags = new byte [(objects.size () + 7) / 8];

			for (int index : flagged)
				flags [index >> 3] |= 1 << (index & 7);

			// Header: two zero bytes, car count, pedestrian count, then the 16-bit big-endian
			// record count.
			out.write (0);
			out.write (0);
			out.write (cars);
			out.write (peds);
			out.write (count >> 8);
			out.write (count);
			out.write (records.toByteArray (), 0, records.size ());
			out.write (flags, 0, flags.length);

			return (out.toByteArray ());
		}
	} /* Level */


	/** Run-length code of one map layer: a run of 2 or more is code | 0x80, count - 1. */
	static byte[] rle (String[] map, int layer)
	{
		ByteArrayOutputStream	out = new ByteArrayOutputStream ();
		StringBuilder			cells = new StringBuilder ();

		for (String row : map)
			cells.append (row);

		for (int i = 0; i < cells.length (); )
		{
			// A character missing from MAP_CHARS makes indexOf return -1 and the lookup throw.
			int		code = MAP_CODES [MAP_CHARS.indexOf (cells.charAt (i))][layer];
			int		run = 1;

			// The run stops at 256 because run - 1 must fit in one byte. Rows are joined first, so
			// a run can carry on into the next row.
			while (i + run < cells.length () && run < 256 &&
				MAP_CODES [MAP_CHARS.indexOf (cells.charAt (i + run))][layer] == code)
				run++;

			// A single cell is the bare code; a run sets 0x80, so codes must stay below 0x80.
			// Twenty '#' cells on layer 0 give 0x82, 19.
			if (run > 1)
			{
				out.write (code | 0x80);
				out.write (run - 1);
			}
			else
				out.write (code);
			i += run;
		}

		return (out.toByteArray ());
	} /* rle () */


	static void tracks (byte[] r1)
	{
		Level[]		levels = new Level [9];
		String[][]	maps = {OVAL, OVAL, YARD, YARD, TOWN, TOWN, OVAL, YARD, OVAL};
		int[]		laps = {0, 0, 0, 0, 0, 0, 0, 0, 2};

		// 0: the tutorial.
		levels [0] = new Level ().start (2.5, 1.5, 90).time (1800)
			.line (-1, 7, 1, 7, 3, null)
			.gate (0, 4, 10, 11, 1, 14, 3, 0, "Drive out of the yellow gate heading east.")
			.radius (1, 17.5, 6.5, 1.5, 0, "Reach the radius marker.")
			.gate (2, 5, 10, 16.5, 9, 19, 12, 0, "Stop the car inside this gate.")
			.finish (3, 50);

		// 1 to 5: the tracks.
		levels [1] = new Level ().start (2.5, 1.5, 90).time (1500)
			.gate (-1, 6, 10, 8, 1, 11, 3, 0, "Cross this gate without a scratch.")
			.gate (0, 1, 10, 16.5, 5, 19, 8, 0, "Leave this gate heading south.")
			.radius (1, 17.5, 11.5, 1.5, 1, "Reach the corner.")
			.gate (2, 2, 10, 8, 10.5, 11, 13, 0, "Leave this gate heading west.")
			.gate (3, 3, 10, 1, 5, 3.5, 8, 0, "Leave this gate heading north.")
			.finish (4, 60);
		levels [2] = new Level ().start (12.5, 13.5, 0).time (1800)
			.radius (-1, 9.5, 3.5, 1.5, 2, "Drive up the ramp onto the platform.")
			.gate (0, 8, 10, 13, 1, 18.5, 4.5, 180, "Jump off, then leave this gate heading south.")
			.gate (1, 7, 10, 14, 12, 18, 14.5, 180, "Be inside this gate when its timer runs out.")
			.radius (2, 10.5, 8.5, 1, 3, "Jump the ramp.")
			.finish (3, 60);
		levels [3] = new Level ().start (2.5, 13.5, 90).time (900)
			.checkpoint (-1, 10, 12, 10, 15, 900, "Checkpoint lines give more time.")
			.gate (0, 0, 10, 2, 1, 6, 3, 0, "Back out of this gate.")
			.gate (1, 5, 10, 14, 6, 18, 8, 0, "Stop inside this gate.")
			.gate (2, 8, 10, 7, 10, 14, 12, 270, "Cross the sand heading west.")
			.finish (3, 60);
		// Here the three turns are objects 0, 1 and 2, the carGate is 3 and the pedGate is 4, so
		// the pedGate waits for the carGate and the finish waits for the pedGate.
		levels [4] = new Level ().start (3.5, 1.5, 90).time (1500)
			.car (1, 6.5, 1.5, 90, 24)
			.turn (-1, 0, 1, 0, 0, 65, 24)
			.turn (0, 0, 1, 45, 90, 24, 24)
			.turn (1, 0, 1, 0, 0, 100, 0)
			.carGate (-1, 10, 1, 60, "Follow the blue car closely.")
			.ped (0, 11.5, 9.5)
			.ped (1, 13.5, 10)
			.pedGate (3, 10, 1, 2, "Knock down one of the walkers.")
			.finish (4, 60);
		levels [5] = new Level ().start (1.5, 5.5, 90).time (1500)
			.tile (7, 9, '#')
			.tile (7, 10, '#')
			.tile (14, 5, 'O')
			.car (2, 21.5, 9.5, 0, 0)
			.ped (0, 5.5, 13.5)
			.line (-1, 10, 5, 10, 7, null)
			.radius (0, 21.5, 5.5, 1.5, 0, "Reach the corner of the town.")
			.gate (1, 1, 10, 20, 10, 23, 13, 0, "Head south past the truck.")
			.pedGate (2, 10, 1, 1, "Scare the walker.")
			.finish (3, 60);

		// 6 to 8: the bonus races; 6 is the challenge race, 8 has laps.
		levels [6] = new Level ().start (2.5, 1.5, 90).time (1800)
			.line (-1, 10, 1, 10, 7, null)
			.gate (0, 1, 10, 16.5, 5, 19, 8, 0, "Turn down the right side.")
			.line (1, 10, 7, 10, 13, null)
			.finish (2, 50);
		levels [7] = new Level ().start (12.5, 13.5, 0).time (1800)
			.radius (-1, 9.5, 3.5, 1.5, 0, "Climb onto the platform.")
			.radius (0, 10.5, 8.5, 1, 1, "Jump the ramp.")
			.radius (1, 13.5, 9, 1, 2, "Jump the other ramp.")
			.finish (2, 50);
		levels [8] = new Level ().start (2.5, 1.5, 90).time (900)
			.checkpoint (-1, 10, 1, 10, 3, 900, "Each lap starts here and gives more time.")
			.line (0, 17, 7, 19, 7, null)
			.line (1, 10, 11, 10, 13, null)
			.line (2, 1, 7, 3, 7, null)
			.lap (3);

		// Maps and blobs go to the free space of /r1 from 18553 on.
		int		offset = 18553;
		int		flyOver = 0;

		for (int track = 0; track < 9; track++)
		{
			String[]	map = maps [track];
			// Each track has 8 ints in this table (layer 0 offset and length, layer 1 offset and
			// length, width, height, laps, first fly-over text). Track 2 starts at 17326 + 64 =
			// 17390, and the 9 tracks end at 17614.
			int			entry = 17326 - R1_BASE + 4 * track * 8;

			for (int layer = 0; layer < 2; layer++)
			{
				byte[]	data = rle (map, layer);

				put (r1, offset - R1_BASE, data);
				// Offsets are stored as global offsets; only the array index takes R1_BASE off.
				putInt (r1, entry + 4 * 2 * layer, offset);
				putInt (r1, entry + 4 * (2 * layer + 1), data.length);
				offset += data.length;
			}

			byte[]	blob = levels [track].blob ();

			putInt (r1, entry + 4 * 4, map [0].length ());
			putInt (r1, entry + 4 * 5, map.length);
			putInt (r1, entry + 4 * 6, laps [track]);
			putInt (r1, entry + 4 * 7, flyOver);
			// The running count is only right if the levels added their fly-over texts in track
			// order, which building them in index order above ensures. Track 0 has 3 texts, so
			// track 1 starts at 3; track 1 adds 5, so track 2 starts at 8.
			flyOver += levels [track].flagged.size ();
			put (r1, offset - R1_BASE, blob);
			// The blob table holds an offset and length pair for each track. Nine pairs end at
			// 18343 + 72 = 18415, where the challenge layout begins.
			putInt (r1, 18343 - R1_BASE + 8 * track, offset);
			putInt (r1, 18343 - R1_BASE + 8 * track + 4, blob.length);
			offset += blob.length;
		}

		if (offset > R1_BASE + R1_SIZE)
			throw new IllegalStateException ("the tracks overflow /r1");

		// The int at 17326 + 288 = 17614 sits right after the nine entries: the number of fly-over
		// texts after the 115 fixed ones.
		putInt (r1, 17326 - R1_BASE + 4 * 72, texts.size () - 115);
	} /* tracks () */


	/*** /r2 ***/

	static byte[] r2 ()
	{
		ByteArrayOutputStream	out = new ByteArrayOutputStream ();
		int[]					cellColours = new int [16];

		for (int cell = 0; cell < 16; cell++)
			cellColours [cell] = TILES [cell][3];

		// Length 0 leaves sheet 0 unpadded; its real length goes in the first header int. Its 16
		// cells of 16 by 16 take the colours of TILES 0..15, so TILES must keep 16 rows.
		byte[]	sheet = png (0, 64, 64, 16, 16, cellColours);

		// Eight tile sheet lengths; only sheet 0 is used.
		writeInt (out, sheet.length);
		for (int i = 1; i < 8; i++)
			writeInt (out, 0);
		out.write (sheet, 0, sheet.length);

		// Car sheets follow in car order, each padded to exactly CARS [car][6] bytes.
		for (int car = 0; car < CARS.length; car++)
			if (CARS [car][6] != 0)
				out.write (png (CARS [car][6], CAR_SHEETS [car][0], CAR_SHEETS [car][1], CAR_SHEETS [car][0], CAR_SHEETS [car][1], CAR_COLOURS [car]), 0, CARS [car][6]);

		out.write (png (PEDS [0][5], 32, 8, 32, 8, 0xF0C0A0), 0, PEDS [0][5]);
		out.write (png (PEDS [1][5], 32, 16, 32, 16, 0xA0C0F0), 0, PEDS [1][5]);

		return (out.toByteArray ());
	} /* r2 () */


	/*** Music ***/

	static byte[] music ()
	{
		// A type 0 MIDI file: one track of eight quarter notes on a piano.
		ByteArrayOutputStream	track = new ByteArrayOutputStream ();
		int[]					notes = {60, 64, 67, 72, 67, 64, 60, 55};

		// Program change to program 0 on channel 0.
		track.write (new byte[] {0, (byte) 0xC0, 0}, 0, 3);
		for (int note : notes)
		{
			track.write (new byte[] {0, (byte) 0x90, (byte) note, 96}, 0, 4);
			// The delta 0x83 0x60 is a variable-length number, 3 * 128 + 96 = 480 ticks, one
			// quarter note. The note-off uses velocity 0.
			track.write (new byte[] {(byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0}, 0, 5);
		}
		track.write (new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);

		ByteArrayOutputStream	out = new ByteArrayOutputStream ();

		// Format 0, one track, 0x01E0 = 480 ticks a quarter note.
		out.write (new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xE0}, 0, 14);
		out.write (new byte[] {'M', 'T', 'r', 'k'}, 0, 4);
		// The track length is written after the track is built, so it always matches its bytes.
		writeInt (out, track.size ());
		out.write (track.toByteArray (), 0, track.size ());

		return (out.toByteArray ());
	} /* music () */


	/*** PNG images ***/

	static void png (byte[] r1, int offset, int length, int width, int height, int cellWidth, int cellHeight, int... colours)
	{
		put (r1, offset - R1_BASE, png (length, width, height, cellWidth, cellHeight, colours));
	} /* png () */


	/**
	 * A PNG of the given size whose cells, laid out row by row, take the colours in turn. A
	 * length of 0 leaves it unpadded; any other length is met exactly with a tEXt chunk.
	 */
	static byte[] png (int length, int width, int height, int cellWidth, int cellHeight, int... colours)
	{
		ByteArrayOutputStream	raw = new ByteArrayOutputStream ();
		// Cells are counted rounding up, so a narrower last column still counts as a cell.
		int						columns = (width + cellWidth - 1) / cellWidth;

		for (int y = 0; y < height; y++)
		{
			// Each scanline starts with filter type 0 (None), so the raw bytes are the pixels as
			// they are.
			raw.write (0);
			for (int x = 0; x < width; x++)
			{
				// A 70-wide image with 7-wide cells has 10 columns: pixel (15, 0) is cell 2. The
				// index wraps around the colour list, so fewer colours than cells repeat.
				int		colour = colours [((y / cellHeight) * columns + x / cellWidth) % colours.length];

				raw.write (colour >> 16);
				raw.write (colour >> 8);
				raw.write (colour);
			}
		}

		Deflater	deflater = new Deflater (Deflater.BEST_COMPRESSION);
		// A single deflate call must take the whole compressed stream. Flat colour data compresses
		// far below its raw size.
		byte[]		buffer = new byte [raw.size () + 64];

		deflater.setInput (raw.toByteArray ());
		deflater.finish ();

		byte[]	idat = new byte [deflater.deflate (buffer)];

		System.arraycopy (buffer, 0, idat, 0, idat.length);

		ByteArrayOutputStream	out = new ByteArrayOutputStream ();
		ByteArrayOutputStream	header = new ByteArrayOutputStream ();

		out.write (new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
		writeInt (header, width);
		writeInt (header, height);
		// Bit depth 8 and colour type 2 (RGB, 3 bytes a pixel, as written above); compression,
		// filter and interlace are all 0.
		header.write (new byte[] {8, 2, 0, 0, 0}, 0, 5);
		chunk (out, "IHDR", header.toByteArray ());
		chunk (out, "IDAT", idat);

		// The 12 held back is the IEND chunk still to come (length, type and CRC, no data), so
		// out.size () + padding + 12 equals length and padding is the whole tEXt chunk.
		int		padding = length - out.size () - 12;

		if (length != 0)
		{
			// The tEXt chunk needs its 12 bytes of framing plus at least 8 bytes of data.
			if (padding < 12 + 8)
				throw new IllegalStateException ("a " + width + "x" + height + " image does not fit " + length + " bytes");

			// A chunk costs 12 bytes besides its data, so the tEXt data is padding - 12 bytes
			// long; the check above keeps that at 8 or more, room for the 7-byte keyword and its
			// zero separator.
			byte[]	comment = new byte [padding - 12];

			// Byte 7 is left zero as the separator between the keyword and the text; the loop
			// below fills only bytes 8 and up with spaces.
			System.arraycopy ("Comment".getBytes (), 0, comment, 0, 7);
			for (int i = 8; i < comment.length; i++)
				comment [i] = ' ';
			chunk (out, "tEXt", comment);
		}
		chunk (out, "IEND", new byte [0]);

		return (out.toByteArray ());
	} /* png () */


	static void chunk (ByteArrayOutputStream out, String type, byte[] data)
	{
		CRC32	crc = new CRC32 ();

		crc.update (type.getBytes ());
		crc.update (data);
		writeInt (out, data.length);
		out.write (type.getBytes (), 0, 4);
		out.write (data, 0, data.length);
		// As PNG requires, the CRC covers the type and the data but not the length.
		writeInt (out, (int) crc.getValue ());
	} /* chunk () */


	/*** Bytes ***/

	static void put (byte[] target, int offset, byte[] data)
	{
		System.arraycopy (data, 0, target, offset, data.length);
	} /* put () */


	static void putInt (byte[] target, int offset, int value)
	{
		// Big-endian: the high half first.
		putShort (target, offset, value >> 16);
		putShort (target, offset + 2, value);
	} /* putInt () */


	static void putShort (byte[] target, int offset, int value)
	{
		// Only the low 16 bits of value are stored.
		target [offset] = (byte) (value >> 8);
		target [offset + 1] = (byte) value;
	} /* putShort () */


	static void writeInt (ByteArrayOutputStream out, int value)
	{
		out.write (value >> 24);
		out.write (value >> 16);
		out.write (value >> 8);
		out.write (value);
	} /* writeInt () */

} /* ResourceGenerator */
