import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * main game canvas: track rendering, car physics, track objects and HUD.
 */
public class RaceCanvas extends GameCanvas {

	/** random source, shared by all instances */
	public static Random random = new Random();
	
	public StuntmanMIDlet midlet;

	/** translation from action index to key state index */
	public byte[] keyMap;
	
	/** index of track currently being played */
	public int trackIndex = -1;
	
	/** 2d track size in tiles */
	public int trackWidth, trackHeight;
	
	/** decoded map of each tile's image index */
	public byte[] terrainMap;
	
	/** decoded map of each tile's surface height code */
	public byte[] surfaceMap;
	
	/** tile buffer drawn onto the screen */
	public Image backBuffer;
	/** previous tile buffer, swapped with backBuffer when the view moves by a tile */
	public Image frontBuffer;
	
	/** 12x13 tiles of the backBuffer which need redrawing */
	public byte[] dirtyTiles;
	
	/** dashboard image at the bottom right */
	public Sprite wheelSprite;
	/** object marker icons */
	public Sprite markerSprite;
	/** damage gauge frames */
	public Sprite gaugeSprite;
	/** countdown frames drawn above timed markers */
	public Sprite pickupSprite;
	/** explosion animation frames of completed objects */
	public Sprite effectSprite;
	
	/** car sprites of the current track */
	public Sprite[] carSprites = new Sprite[12];
	/** ped sprites of the current track */
	public Sprite[] pedSprites = new Sprite[2];
	
	/** speedometer digits */
	public Image digitsImage;
	/** HUD labels and time digits */
	public Image fontImage;
	
	/** car position, 256 units per tile */
	public int carX, carY;
	/** camera position of the current frame */
	public int camX, camY;
	/** top-left corner of the view */
	public int viewOffX, viewOffY;
	/** camera position of the last frame, -1000 when the view must be fully redrawn */
	public int lastViewX, lastViewY;
	/** smoothed camera target */
	public int smoothX, smoothY;
	/** car heading in degrees */
	public int heading;
	/** heading components, scaled by 1024 */
	public int cosA, sinA;
	/** present car speed */
	public int speed;
	/** car damage */
	public int damage;
	
	/** tile sheets of the track */
	public Image[] tileImages = new Image[8];
	/** tile classes under the car's 4 wheels */
	public byte[] tileClasses = new byte[4];
	
	/** per-wheel collision strength of the current frame */
	public int[] wallHits = new int[4];
	/** current wheel heights, and ground heights under the wheels */
	public int[] wheelSmoothed = new int[4], wheelTarget = new int[4];
	/** whether the car is spinning off the ground */
	public boolean skidding;
	/** spin velocity while skidding */
	public int spinVel;
	
	/** whether the game is currently paused */
	public boolean paused;
	
	/** text blocks of the pause box */
	public Widget menuTop, menuBottom;
	
	/** number of moving cars on the track */
	public int obstacleCount;
	/** moving cars, 6 ints each: type, x, y, heading, speed, base heading */
	public int[] obstacles;
	/** number of pedestrians */
	public int hazardCount;
	/** pedestrians, 6 ints each: type (-1 when gone), x, y, frame, dx, dy */
	public int[] hazards;
	/** number of track objects */
	public int objectCount;
	/** track objects, 11 ints each */
	public int[] objects;
	/** one bit per object, read from the level data */
	public byte[] flagBits;
	
	/** direction vectors of the car sprite frames, two per frame */
	public byte[] angleTable;
	
	/** frame counter of the current run */
	public int frameTick;
	/** remaining time */
	public int countdown;
	
	/** total points of all gates */
	public int totalCheckpoints;
	/** points of gates passed correctly */
	public int progressGood;
	/** points of gates missed or passed wrongly */
	public int progressBad;
	
	/** position of the mark on the progress bar, in percent */
	public int progressPercent;
	
	/** per tile class: skid mark color, and grip values from index 9 */
	public int[] colorTable;
	
	/** per tile: shape type and two tile classes */
	public byte[] tileInfo;
	
	/** car definitions, 7 ints each */
	public int[] carDims;
	/** ped definitions, 6 ints each */
	public int[] pedDims;
	
	/** flag that the current run is over */
	public boolean finished;
	/** number of completed laps */
	public int lapIndex;
	
	/** lap label shown at the top left */
	public char[] hudText;
	
	/** read position within levelData */
	public int dataPos;
	/** current track's object data */
	public byte[] levelData;
	
	/** {@link #formatTime}'s formatting destination buffer */
	public char[] timeChars = {'0', '0', ':', '0', '0', ':', '0', '0'};
	/** {@link #timeChars}'s current length */
	public byte timeCharCount;

	/** release flags and press events per key, applied in {@link #pollKeys} */
	public boolean[] keyDownEvents, keyUpEvents;

	
	/**
	 * constructor
	 * @param midlet Java midlet object
	 */
	public RaceCanvas(final StuntmanMIDlet midlet) {
		super(false);
		this.midlet = midlet;

		keyDownEvents = new boolean[19];
		keyUpEvents = new boolean[19];
	}

	
	/**
	 * load data tables
	 */
	public final void loadTables() {
		angleTable = midlet.readBytes(4355, 32);
		colorTable = midlet.readIntArray(4387, 108);
		tileInfo = midlet.readBytes(4495, 384);
		carDims = midlet.readIntArray(4879, 336);
		pedDims = midlet.readIntArray(5215, 48);
	}


	public final int readByte() {
		return levelData[dataPos++] & 0xff;
	}

	public final int readSignedByte() {
		int value = readByte();
		// Two's complement of one byte: 200 becomes -56.
		return value > 127 ? value - 256 : value;
	}

	public final int readShort() {
		// Big-endian: the first byte read is the high byte. Both reads advance dataPos, and Java
		// evaluates the left operand first, so the order is fixed.
		return (levelData[dataPos++] & 0xff) << 8 | (levelData[dataPos++] & 0xff);
	}

	public final int readSignedShort() {
		int value = readShort();
		// Values above 49151 become negative, so the signed range is -16384..49151 rather than the
		// usual -32768..32767; level coordinates rely on this split.
		return value > 49151 ? value - 65536 : value;
	}


	/**
	 * Fills fields 0..2 of the next object slot; callers add the rest at pos = objectCount*11 and
	 * bump objectCount themselves.
	 */
	public final void addObject(final int type) {
		// Field 2 keeps the type in the high bits and one id byte below; completeObject shifts
		// this field by 16 to match field 1's upper half.
		objects[objectCount*11 +2] = (type << 8) | readByte();
		// Field 1 packs the id of the object this one waits for in the high 16 bits and a delay in
		// frames in the low 16 bits.
		objects[objectCount*11 +1] = (readShort() << 16) | readShort();
		// A zero high byte means the object needs no trigger and becomes active after the delay
		// alone; otherwise field 0 is -1 until completeObject of its trigger sets it. Field 0
		// values: -1 waiting, -2 done, 0 or more the frame it activates.
		if ((objects[objectCount*11 +1] & 0xff000000) == 0) {
			objects[objectCount*11 +0] = objects[objectCount*11 +1] & 0x0000ffff;
		} else {
			objects[objectCount*11 +0] = -1;
		}
	}
	
	/**
	 * load the level's track and objects
	 */
	public final void loadTrack(final boolean init) {
		int carTypeMask = 1;
		int pedTypeMask = 0;
		int i;
		
		// Maps are decoded once per track and kept while the track is replayed; unloadTrack clears
		// them so the next load decodes again. Tile-change records below patch them in place, so a
		// replay applies them again to the patched maps.
		if (terrainMap == null) {
			trackWidth = midlet.trackTable[trackIndex*8 +4];
			trackHeight = midlet.trackTable[trackIndex*8 +5];
			final int[] levelTable = midlet.readIntArray(18343, 72);
			// Each track has a start and length pair in the table; the first two bytes of the
			// level blob are skipped, hence +2 and -2.
			levelData = midlet.readBytes(levelTable[trackIndex <<1] +2, levelTable[(trackIndex <<1) +1] -2);
			// run-length decoded maps
			try {
				byte[] inputBuffer = midlet.readBytes(midlet.trackTable[trackIndex*8 +0], midlet.trackTable[trackIndex*8 +1]);
				terrainMap = new byte[trackWidth * trackHeight];
				int dest = 0, src = 0;
				// Ends on output size, not input length, so a short input throws, and the empty
				// catch leaves the maps partly filled.
				while (dest < trackWidth * trackHeight) {
					final byte value = inputBuffer[src++];
					if ((value & 0x80) != 0) {
						final int lastCode = value & 0x7f;
						i = (inputBuffer[src++] & 0xff) + 1;
						while (i --> 0) {
							terrainMap[dest++] = (byte) lastCode;
						}
					} else {
						terrainMap[dest++] = value;
					}
				}
				inputBuffer = midlet.readBytes(midlet.trackTable[trackIndex*8 +2], midlet.trackTable[trackIndex*8 +3]);
				surfaceMap = new byte[trackWidth * trackHeight];
				dest = 0;
				src = 0;
				while (dest < trackWidth * trackHeight) {
					final byte value = inputBuffer[src++];
					if ((value & 0x80) != 0) {
						final int lastCode = value & 0x7f;
						i = (inputBuffer[src++] & 0xff) + 1;
						while (i --> 0) {
							surfaceMap[dest++] = (byte) lastCode;
						}
					} else {
						surfaceMap[dest++] = value;
					}
				}
			} catch (Exception e) {}
		}

		//
		// load level
		//

		int pos, type;
		
		// The level data is parsed from the start on every load, which resets objects, cars and
		// pedestrians for a retry.
		dataPos = 0;
		
		obstacleCount = readByte();
		obstacles = new int[obstacleCount *6];
		hazardCount = readByte();
		hazards = new int[hazardCount *6];
		i = readShort();
		objectCount = 0;
		totalCheckpoints = 0;
		objects = new int[i * 11];
		for (int n = 0; n < i; ++n) {
			pos = objectCount * 11;
			switch (type = readSignedByte()) {
				case 0: // car start
					carX = readSignedShort();
					carY = readSignedShort();
					heading = readSignedShort();
					break;
				case 1: { // moving car
					// Indices in the data are 1-based; a record may fill any slot, and a slot not
					// described stays all zeros.
					int index = readByte() -1;
					obstacles[index*6 +0] = readByte();
					obstacles[index*6 +1] = readSignedShort();
					obstacles[index*6 +2] = readSignedShort();
					obstacles[index*6 +3] = readSignedShort();
					// Speed is stored times 64 so it matches the car speed scale, where >> 6 gives
					// speedometer units.
					obstacles[index*6 +4] = readSignedByte() << 6;
					// Field 5 is the base heading that scripted turns (type 7) add to; field 3 is
					// the heading drawn this frame.
					obstacles[index*6 +5] = obstacles[index*6 +3];
					// Bit 0 is always set so the player car's type is included; the masks are
					// built but only the fixed sprite lists are loaded below.
					carTypeMask |= 1 << obstacles[index*6 +0];
					break;
				}
				case 2: // time limit
					countdown = readShort();
					break;
				case 3: { // gate
					addObject(type);
					// Field 4 is the gate kind, field 5 its points; kinds 9 and 11 refer to
					// pedestrians or moving cars by 0-based index, the others store a box x0, y0,
					// x1, y1 in fields 6..9.
					objects[pos +4] = readByte();
					objects[pos +5] = readByte();
					final int kind = objects[pos +4];
					switch (kind) {
						case 9:
							objects[pos +6] = readByte() -1;
							objects[pos +7] = readByte() -1;
							break;
						case 11:
							objects[pos +6] = readByte() -1;
							objects[pos +7] = readSignedShort();
							break;
						default:
							objects[pos +6] = readSignedShort();
							objects[pos +7] = readSignedShort();
							objects[pos +8] = readSignedShort();
							objects[pos +9] = readSignedShort();
							if (kind == 7 || kind == 8) {
								// Kind 7 uses field 10 as its countdown in frames, and kind 8 as
								// the required exit heading in degrees.
								objects[pos +10] = readSignedShort();
							}
							break;
					}
					totalCheckpoints += objects[pos +5];
					++objectCount;
					break;
				}
				case 4:
				case 6:
					addObject(type);
					objects[pos +4] = readSignedShort();
					objects[pos +5] = readSignedShort();
					objects[pos +6] = readSignedShort();
					objects[pos +7] = readSignedShort();
					if (type == 6) {
						objects[pos +8] = readShort();
					}
					++objectCount;
					break;
				case 5:
					addObject(type);
					objects[pos +4] = readSignedShort();
					objects[pos +5] = readSignedShort();
					objects[pos +6] = readShort();
					// Adding 12 skips the first marker frames, which gates use by kind, so radius
					// markers come from frame 12 on.
					objects[pos +7] = 12 + readByte();
					++objectCount;
					break;
				case 7:
					addObject(type);
					objects[pos +4] = readByte() -1;
					objects[pos +5] = readSignedShort();
					objects[pos +6] = readSignedShort();
					objects[pos +7] = readShort();
					objects[pos +8] = readSignedShort();
					++objectCount;
					break;
				case 8:
					addObject(type);
					// Type 8 finishes the run when completed; its byte sets the mark on the
					// progress bar.
					progressPercent = readByte();
					++objectCount;
					break;
				case 9: { // pedestrian
					int index = readByte() -1;
					hazards[index*6 +0] = readByte();
					hazards[index*6 +1] = readSignedShort();
					hazards[index*6 +2] = readSignedShort();
					pedTypeMask |= 1 << hazards[index*6 +0];
					break;
				}
				case 10: { // tile change
					final int col = readByte();
					final int row = readByte();
					// Stored values are code+1 so that 0 in the data means -1, an empty tile.
					terrainMap[col + row * trackWidth] = (byte) (readByte() - 1);
					surfaceMap[col + row * trackWidth] = (byte) (readByte() - 1);
					break;
				}
				case 11:
					addObject(type);
					++objectCount;
					break;
				default:
					break;
			}
		}
		
		// One bit per object, rounded up to whole bytes: 9 objects take 2 bytes.
		flagBits = new byte[objectCount +7 >>3];
		for (int n = 0; n < flagBits.length; ++n) {
			flagBits[n] = (byte) readByte();
		}
		
		//
		// prepare game state
		//
		
		lastViewX = lastViewY = -1000; // whole screen must be redrawn
		// Resets run state only after parsing, since the car start record sets carX, carY and
		// heading.
		damage = speed = frameTick = 0;
		progressGood = progressBad = 0;
		skidding = paused = finished = false;
		lapIndex = 0;
		updateLapLabel();
		
		cosA = cosDeg(heading);
		sinA = sinDeg(heading);
		updateWheelTiles();
		// Wheels start on the ground, so the first frame sees neither a bump nor a fall.
		for (int n = 0; n < 4; ++n) wheelSmoothed[n] = wheelTarget[n];
		updateCamera();
		
		if (backBuffer == null) {
			// 12x13 tiles of 16 pixels; one tile more than the 176x183 screen in each direction
			// lets the buffer scroll by sub-tile offsets.
			backBuffer = midlet.createFilledImage(192, 208, 0);
			frontBuffer = midlet.createFilledImage(192, 208, 0);
			System.gc();
		}
		
		if (tileImages[0] == null) {
			try {
				final DataInputStream in1 = new DataInputStream(getClass().getResourceAsStream("/r2"));
				int[] dstLength = new int[8];
				for (int n = 0; n < 8; ++n) {
					// The resource starts with eight big-endian 4-byte lengths of the tile sheets;
					// a zero length means that sheet is absent.
					dstLength[n] = ((in1.read() & 0xff) << 24) + ((in1.read() & 0xff) << 16) + ((in1.read() & 0xff) << 8) + (in1.read() & 0xff);
				}
				
				for (int n = 0; n < 8; ++n) {
					if (dstLength[n] != 0) {
						// Each asset is read into rawData[1] and loaded from there; the fixed
						// offset 33330 appears to address that buffer rather than the packed
						// resource file.
						midlet.rawData[1] = new byte[dstLength[n]];
						in1.readFully(midlet.rawData[1]);
						tileImages[n] = midlet.loadImage(33330, midlet.rawData[1].length);
					}
				}
				
				for (int n = 0; n < carSprites.length; ++n) {
					// Car types with length 0 have no sprite and stay null; renderScene falls back
					// to frame 0 for those.
					if (carDims[n*7 +6] != 0) {
						midlet.rawData[1] = new byte[carDims[n*7 +6]];
						in1.readFully(midlet.rawData[1]);
						carSprites[n] = new Sprite(midlet, 33330, midlet.rawData[1].length);
					}
				}
				
				for (int n = 0; n < pedSprites.length; ++n) {
					midlet.rawData[1] = new byte[pedDims[n*6 +5]];
					in1.readFully(midlet.rawData[1]);
					pedSprites[n] = new Sprite(midlet, 33330, midlet.rawData[1].length);
				}
				// Drops the last buffer so it can be collected before the gc call below.
				midlet.rawData[1] = null;
				in1.close();
			} catch (Exception e) {}
			
			// One flag per buffer tile, 12 columns by 13 rows, row-major.
			dirtyTiles = new byte[156];
			// load gui too
			if (wheelSprite == null) {
				wheelSprite = new Sprite(midlet, 6677, 234);
				effectSprite = new Sprite(midlet, 10105, 2639);
				digitsImage = midlet.loadImage(6392, 285);
				fontImage = midlet.loadImage(6911, 239);
				gaugeSprite = new Sprite(midlet, 7958, 473);
			}
			if (markerSprite == null) {
				pickupSprite = new Sprite(midlet, 9859, 246);
				markerSprite = new Sprite(midlet, 7150, 808);
			}
			System.gc();
		}
	}
	
	/** requests a garbage collection */
	public final void runGc() {
		System.gc();
	}
	
	/** unload current track */
	public final void unloadTrack() {
		runGc();
		terrainMap = surfaceMap = levelData = null;
		trackIndex = -1;
	}
	
	/**
	 * rebuild the lap label: numbered text, then " / " and the lap total
	 */
	public final void updateLapLabel() {
		// Text entries 47..48 hold the label with a number substituted; laps are shown 1-based.
		final char[] o = midlet.substituteNumber(midlet.textChars, midlet.textOffsets[47], midlet.textOffsets[48], lapIndex +1);
		final int i = o.length;
		hudText = new char[i+4];
		System.arraycopy(o, 0, hudText, 0, i);
		hudText[i  ] = ' ';
		hudText[i+1] = '/';
		hudText[i+2] = ' ';
		// Lap total is a single digit, so totals above 9 would not show as a digit.
		hudText[i+3] = (char) ('0' + midlet.trackTable[trackIndex*8 +6]);
	}
	
	/**
	 * update camera coordinates, leading ahead of the car when moving forward
	 */
	public final void updateCamera() {
		// Camera leads by half the heading vector, scaled by how far the view extends beyond the
		// car's length; reversing stops the lead.
		final int i = carX + ((speed >= 0 ? cosA >> 1 : 0) * (1408 - carDims[1]) >> 9);
		final int lastCode = carY - ((speed >= 0 ? sinA >> 1 : 0) * (1464 - carDims[1]) >> 9);
		// After a full-redraw request the camera jumps to the target; otherwise it moves a quarter
		// of the way each frame.
		if (lastViewX == -1000) {
			smoothX = i;
			smoothY = lastCode;
		} else {
			smoothX = (smoothX * 3 + i) >> 2;
			smoothY = (smoothY * 3 + lastCode) >> 2;
		}
	}
	
	/**
	 * draw screen
	 * @param hudOnly if true the car, moving cars and most HUD elements are skipped
	 */
	public final void renderScene(final Graphics g, final boolean hudOnly) {
		camX = smoothX;
		camY = smoothY;
		// 1408 and 1456 are half the view in map units (88 and 91 pixels at 16 pixels per 256
		// units), so the camera sits at the screen centre.
		viewOffX = camX - 1408;
		viewOffY = camY - 1456;
		final int oldX = lastViewX - 1408;
		final int oldY = lastViewY - 1456;
		
		//
		// when the view crosses a tile border, the buffers are swapped,
		// the old content is copied over and missing tiles are redrawn
		//
		
		if (((viewOffX >> 8) != (oldX >> 8)) || ((viewOffY >> 8) != (oldY >> 8))) {
			final Image swap = frontBuffer;
			frontBuffer = backBuffer;
			backBuffer = swap;

			final Graphics g2 = backBuffer.getGraphics();
			if (lastViewX != -1000) {
				final int x = viewOffX >> 8; // view first tile
				final int y = viewOffY >> 8;
				final int z = oldX >> 8; // old first tile
				final int sz = oldY >> 8;
				// Copies the old buffer shifted by the tile difference, so only rows and columns
				// newly in view need drawing. A jump of 12 or more tiles copies nothing and every
				// tile is marked.
				g2.drawImage(frontBuffer, (z - x) * 16, (sz - y) * 16, 0x10 | 4);
				
				// invalidate rows and columns not covered by the old buffer
				for (int n = 0; n < 13; ++n) {
					if ((y + n < sz) || (y + n >= sz + 13)) {
						for (int k = 0, i = n*12; k < 12; ++k, ++i) dirtyTiles[i] = 1;
					}
				}
				for (int n = 0; n < 12; ++n) {
					if ((x + n < z) || (x + n >= z + 12)) {
						for (int k = 0, i = n; k < 13; ++k, i += 12) dirtyTiles[i] = 1;
					}
				}
			} else {
				for (int i = 0; i < 156; ++i) dirtyTiles[i] = 1;
			}
			
			for (int n = 0, i = 0, y = viewOffY >> 8; n < 13; ++n, ++y) {
				for (int k = 0, x = viewOffX >> 8; k < 12; ++k, ++x, ++i) {
					if (dirtyTiles[i] == 1) {
						// clamp to map borders
						final int z = x < 0 ? 0 : (x >= trackWidth ? trackWidth-1 : x);
						final int sz = y < 0 ? 0 : (y >= trackHeight ? trackHeight-1 : y);
						byte lastCode = terrainMap[sz * trackWidth + z];
						// Empty tiles (-1) are drawn as tile 0.
						if (lastCode == -1) lastCode = 0;
						g2.setClip(k*16, n*16, 16, 16);
						// Tile code: high nibble picks the sheet, the low nibble a cell in a
						// 4-wide grid; the clip keeps one 16x16 cell.
						g2.drawImage(tileImages[lastCode >> 4], (k - (lastCode & 0x3)) * 16, (n - ((lastCode & 0xf) >> 2)) * 16, 0x10 | 4);
						dirtyTiles[i] = 0;
					}
				}
			}
			
			g2.setClip(0, 0, 192, 208);
		}
		
		// Stored after the redraw so the next frame's comparison sees this frame's view.
		lastViewX = camX;
		lastViewY = camY;
		
		//
		// draw backbuffer into screen
		//
		
		if (midlet.screenState == 9) g.setClip(0, 16, 176, 151);
		else g.setClip(0, 0, 176, 183);
		// The low byte of the offset is a fraction of a tile: 128 units shifts the buffer by 8
		// pixels.
		g.drawImage(backBuffer,
				-(((viewOffX & 0xff) * 16) >> 8),
				-(((viewOffY & 0xff) * 16) >> 8),
				20);
		
		// Map units to screen pixels: 256 units are 16 pixels.
		final int n = (viewOffX * 16) >> 8; // view offset in screen pixels
		final int k = (viewOffY * 16) >> 8;
		
		// gate zones and blinking lines of active objects
		if (!hudOnly) {
			for (int i = 0, x = 0; i < objectCount; ++i, x += 11) {
				if ((objects[x +0] >= 0) && (objects[x +0] <= frameTick)) {
					final int type = objects[x +2] >> 8;
					if ((type == 3) && (objects[x +5] != 0)) {
						final int kind = objects[x +4];
						if ((kind != 9) && (kind != 11) && (kind != 8)) {
							g.setColor(0xffff00);
							drawHatchedBox(g, n, k, objects[x +6], objects[x +7], objects[x +8], objects[x +9]);
						}
					} else if (type == 6) {
						// Period shrinks with the remaining time, so the line blinks faster and
						// turns redder as time runs out.
						final int period = (countdown >> 4) + 3;
						if (frameTick % period > 1) {
							final int y = (objects[x +4] * 16 >> 8) - n;
							final int y2 = (objects[x +5] * 16 >> 8) - k;
							final int z = (objects[x +6] * 16 >> 8) - n;
							final int sz = (objects[x +7] * 16 >> 8) - k;
							g.setColor(0xffff00 - 7936 * (period < 8 ? 8 - period : 0));
							g.fillRect(y - 1, y2 - 1, 4, 4);
							g.fillRect(z - 1, sz - 1, 4, 4);
							g.drawLine(y, y2, z, sz);
							g.drawLine(y + 1, y2, z + 1, sz);
							g.drawLine(y, y2 + 1, z, sz + 1);
							g.drawLine(y + 1, y2 + 1, z + 1, sz + 1);
						}
					}
				}
			}
		}
		
		if (!hudOnly) {
			// shadow under the car while spinning, offset by the wheels' lift
			if (skidding) {
				int z = 0;
				final int sz = (carDims[0] * 3 + carDims[1]) * 16 >> 10;
				for (int i = 0; i < 4; ++i) {
					if (wheelSmoothed[i] > wheelTarget[i]) z += (wheelSmoothed[i] - wheelTarget[i]) >> 2;
				}
				g.setColor(0x404040);
				g.fillRect(((carX * 16) >> 8) - n - (sz >> 1) + (z >> 6),
						((carY * 16) >> 8) - k - (sz >> 1) + (z >> 6), sz, sz);
			}
			
			// car frame from the wheels' tilt, which also turns or pushes the car
			int x = 0;
			// A wheel pair lifted more than 128 above the opposite pair picks a tilted car frame
			// and, while driving, turns or pushes the car one step per drawn frame.
			if (wheelSmoothed[0] + wheelSmoothed[2] > wheelSmoothed[1] + wheelSmoothed[3] + 0x080) {
				x = 8;
				if (!skidding && (midlet.screenState != 10) && !paused) {
					++heading;
					cosA = cosDeg(heading);
					sinA = sinDeg(heading);
				}
			} else if (wheelSmoothed[1] + wheelSmoothed[3] > wheelSmoothed[0] + wheelSmoothed[2] + 0x080) {
				x = 9;
				if (!skidding && (midlet.screenState != 10) && !paused) {
					--heading;
					cosA = cosDeg(heading);
					sinA = sinDeg(heading);
				}
			} else if (wheelSmoothed[0] + wheelSmoothed[1] > wheelSmoothed[2] + wheelSmoothed[3] + 0x080) {
				x = 6;
				if ((midlet.screenState != 10) && !paused) speed -= 128;
			} else if (wheelSmoothed[2] + wheelSmoothed[3] > wheelSmoothed[0] + wheelSmoothed[1] + 0x080) {
				x = 7;
				if ((midlet.screenState != 10) && !paused) speed += 128;
			}
			
			if (carSprites[x] == null) x = 0;
			
			// A spinning car is drawn after moving cars so it appears on top.
			if (!skidding) drawCar(g, n, k, x, carX, carY, heading);
			
			for (int i = 0, p = 0; i < obstacleCount; ++i, p += 6) {
				drawCar(g, n, k, obstacles[p +0], obstacles[p +1], obstacles[p +2], obstacles[p +3]);
			}
			
			// a spinning car is drawn over the others
			if (skidding) drawCar(g, n, k, x, carX, carY, heading);
		}
		
		// draw pedestrians
		for (int i = 0, x = 0; i < hazardCount; ++i, x += 6) {
			if (hazards[x +0] != -1) drawPed(g, n, k,
					hazards[x +0], hazards[x +1], hazards[x +2], hazards[x +3]);
		}
		
		if (midlet.screenState == 9) {
			g.setColor(0);
			g.setClip(0, 0, 176, 183);
			g.fillRect(0, 0, 176, 16);
			g.fillRect(0, 167, 176, 16);
		}
		
		if (!hudOnly) {
			if ((midlet.screenState == 11) || (midlet.screenState == 10)) {
				wheelSprite.draw(g, 176 - wheelSprite.width, 183 - wheelSprite.height);
				// speedometer
				int z = ((speed >= 0) ? speed : -speed) >> 6;
				for (int i = 0; i < 3; ++i) {
					final int lastCode = z % 10;
					z /= 10;
					g.setClip(176 - 8 * (i + 1) - 1, 169, 7, 12);
					g.drawImage(digitsImage, 176 - 8 * (i + 1) - lastCode * 7 - 1, 169, 20);
				}
				g.setClip(0, 0, 176, 183);
				g.setColor(0xff4040);
				// needle
				final int needle = ((speed >= 0) ? speed : 0) >> 6;
				// Needle angle: 96 display units map to 90 degrees.
				final int y = sinDeg(90 * needle / 96);
				final int sz = cosDeg(90 * needle / 96);
				g.drawLine(171 - (50 * y >> 11), 179 - (35 * sz >> 11), 171 - (60 * y >> 11), 179 - (45 * sz >> 11));
				g.drawLine(170 - (50 * y >> 11), 179 - (35 * sz >> 11), 170 - (60 * y >> 11), 179 - (45 * sz >> 11));
				// damage gauge
				final int gauge = damage * 10 / 256;
				g.setClip(140, 0, 36, 20);
				gaugeSprite.draw(g, 176 - 36 * (1 + gauge % 3), -20 * (gauge / 3));
				g.setClip(0, 0, 176, 183);
				g.setColor(0);
				g.fillRect(1, 162, 47, 9);
				
				// remaining time
				g.setClip(2, 163, 17, 7);
				g.drawImage(fontImage, 2, 163, 20);
				// Values below 2 are shown as 0 so the display never shows a last frame fraction.
				drawTimeText(g, 19, 163, (countdown < 2 ? 0 : countdown), false);
				g.fillRect(1, 173, 64, 9);
				// elapsed time
				g.setClip(2, 174, 17, 7);
				g.drawImage(fontImage, 2, 174, 20);
				drawTimeText(g, 19, 174, frameTick, true);
			}
			
			// draw objects' markers
			for (int i = 0, x = 0; i < objectCount; ++i, x += 11) {
				if ((objects[x +0] >= 0) && (objects[x +0] <= frameTick)) {
					drawMarker(g, i, n, k);
				} else if ((objects[x +0] == -2) && ((objects[x +2] >> 8) == 3) && (objects[x +4] == 7) && (objects[x +10] < 20)) {
					// explosion of a completed timed gate
					final int center = getObjectCenter(i);
					// Center is in 16ths of a tile offset by 2048, so subtracting 2048 gives 16ths
					// of a tile, which are screen pixels.
					final int sz = ((((center >> 16) - 2048) * 16) >> 4) - n;
					final int z = ((((center & 0xffff) - 2048) * 16) >> 4) - k;
					g.setClip(sz - 16, z - 16, 32, 32);
					// Field 10 counts 0..19 after a timed gate completes; the frame advances every
					// two steps.
					effectSprite.draw(g, sz - 16 - (objects[x +10] >> 1) % 5 * 32, z - 16 - objects[x +10] / 10 * 32);
					g.setClip(0, 0, 176, 183);
				}
			}
			
			if (totalCheckpoints != 0) {
				// progress bar: good points from the left, bad points from the right
				final int barWidth = 70;
				
				if (progressGood > 0) {
					g.setColor(0xff40);
					// The +1 keeps a thin sliver visible once any point is scored.
					g.fillRect(3, 3, barWidth * progressGood / totalCheckpoints + 1, 3);
				}
				if (progressBad > 0) {
					final int i = barWidth * progressBad / totalCheckpoints;
					g.setColor(0xff4000);
					g.fillRect(3 + barWidth - i, 3, i, 3);
				}
				g.setColor(0x00);
				g.drawRect(2, 2, barWidth + 2 - 1, 4);
				g.drawLine(3 + barWidth * progressPercent / 100, 2, 3 + barWidth * progressPercent / 100, 6);
			} else {
				g.setColor(0xffffff);
				g.drawChars(hudText, 0, hudText.length, 1, 1, 20);
			}
			
			if (paused) {
				if (menuTop == null) {
					menuTop = new Widget(midlet, 0, 0);
					menuBottom = new Widget(midlet, 0, 0);
					menuTop.setImage(midlet.createTextSpriteById(81, 2, 144, 10784351, 4138252, 1));
					menuBottom.setImage(midlet.createTextSpriteById(96, 0, 144, 10784351, 16777215, 1));
				}
				final int x = menuTop.getContentHeight() + menuBottom.getContentHeight() + 16;
				final int i = (183 - x) >> 1;
				g.setColor(10784351);
				g.fillRect(12, i, 152, x);
				g.setColor(0xffffff);
				g.drawRect(12, i, 151, x - 1);
				g.drawLine(12, i + menuTop.getContentHeight() + 7, 164, i + menuTop.getContentHeight() + 7);
				menuTop.paint(g, 16, i + 4, 20);
				menuBottom.paint(g, 16, i + menuTop.getContentHeight() + 12, 20);
			}
		}
	}
	
	/**
	 * draw a car from the car sprites list
	 * @param g canvas surface
	 * @param x view offset x
	 * @param y view offset y
	 * @param index type of car (index in cars list)
	 */
	public final void drawCar(final Graphics g, final int x, final int y,
			final int index, final int refX, final int refY, int rot) {
		
		final int sx = (refX * 16 >> 8) - x;
		final int sy = (refY * 16 >> 8) - y;
		
		// Skips cars whose center is well off screen; the margins allow for sprite size.
		if ((sx > -32) && (sy > -32) && (sx < 208) && (sy < 215)) {
			final int n = index * 7;
			// single frame sprite
			if (carDims[n + 4] * carDims[n + 5] == 1) {
				carSprites[index].draw(g, sx - (carSprites[index].width >> 1), sy - (carSprites[index].height >> 1));
			} else {
				int k = 0;
				final int fh = carSprites[index].width / carDims[n + 4];
				final int fv = carSprites[index].height / carDims[n + 5];
				
				// select frame according to rotation
				if (carDims[n + 3] != 0xffff) {
					// frames for a subset of directions: pick the closest one
					final int sz = cosDeg(rot);
					final int sc = -sinDeg(rot);
					int slot = 0;
					int best = -9999;
					for (int d = 0; d < 16; ++d) {
						if ((carDims[n + 3] & (1 << d)) != 0) {
							final int dot = angleTable[d << 1] * sz + angleTable[(d << 1) + 1] * sc;
							if (dot > best) {
								best = dot;
								k = slot;
							}
							++slot;
						}
					}
				} else {
					while (rot < -11) rot += 360;
					while (rot >= 349) rot -= 360;
					k = ((rot + 11) << 1) / 45;
				}
				
				int cx = sx - (fh >> 1);
				int cy = sy - (fv >> 1);
				int cw = fh;
				int ch = fv;
				if (cx < 0) {
					cw += cx;
					cx = 0;
				} else if (cx + cw >= 176) cw -= cx + cw - 176 - 1;
				if (cy < 0) {
					ch += cy;
					cy = 0;
				} else if (cy + ch >= 183) ch -= cy + ch - 183 - 1;

				g.setClip(cx, cy, cw, ch);
				carSprites[index].draw(g, sx - (fh >> 1) - fh * (k % carDims[n + 4]), sy - (fv >> 1) - fv * (k / carDims[n + 4]));
				g.setClip(0, 0, 176, 183);
			}
		}
	}
	
	/** draw a ped from the ped list
	 * @param g canvas surface
	 * @param x view offset x
	 * @param y view offset y
	 * @param index type of the pedestrian
	 * @param refX
	 * @param refY
	 * @param flags animation frame
	 */
	public final void drawPed(final Graphics g, final int x, final int y,
			final int index, final int refX, final int refY, int flags) {
		
		final int sx = (refX * 16 >> 8) - x;
		final int sy = (refY * 16 >> 8) - y;
		
		if ((sx > -32) && (sy > -32) && (sx < 208) && (sy < 215)) {
			final int sz = index * 6;
			final int fh = pedSprites[index].width / pedDims[sz + 3];
			final int fv = pedSprites[index].height / pedDims[sz + 4];

			while (flags >= pedDims[sz +3] * pedDims[sz +4]) flags -= pedDims[sz +3] * pedDims[sz +4] - 1;

			g.setClip(sx - (fh >> 1), sy - (fv >> 1), fh, fv);
			pedSprites[index].draw(g, sx - (fh >> 1) - fh * (flags % pedDims[sz +3]), sy - (fv >> 1) - fv * (flags / pedDims[sz +3]));
			g.setClip(0, 0, 176, 183);
		}
	}
	
	
	/**
	 * draw a hatched zone
	 * @param g canvas surface
	 * @param x view offset x
	 * @param y view offset y
	 */
	public final void drawHatchedBox(final Graphics g, final int x, final int y,
			final int x0, final int y0, final int x1, final int y1) {
		
		final int w = x1 - x0;
		final int h = y1 - y0;
		// relative to top-left screen corner
		int sx = ((x0 * 16) >> 8) - x;
		int sy = ((y0 * 16) >> 8) - y;
		int sz = (w * 16) >> 8;
		int fv = (h * 16) >> 8;
		
		// Boxes fully off screen are skipped.
		if ((sx > 176) || (sy > 183) || (sx + sz < 0) || (sy + fv < 0)) return;

		// Diagonal hatch lines every 8 pixels, each clipped to the box by hand.
		for (int n = -(fv - 1); n < sz; n += 8) {
			g.drawLine(sx + (n < 0 ? 0 : n), sy - (n < 0 ? n : 0),
						sx + (n + fv - 1 < sz ? n + fv - 1 : sz - 1),
						sy + (n + fv - 1 < sz ? fv - 1 : sz - 1 - n));
		}
		g.drawRect(sx, sy, sz - 1, fv - 1);
	}
	
	
	/**
	 * @return center of an object packed as (x << 16) + y, in 16ths of a tile offset by 2048
	 */
	public final int getObjectCenter(final int index) {
		int cx = 0;
		int cy = 0;
		final int v = objects[index*11 +2] >> 8; // obj type
		if (v == 5) {
			cx = objects[index*11 +4];
			cy = objects[index*11 +5];
		} else if (v == 3) {
			switch (objects[index*11 +4]) {
				case 9: {
					// average of the pedestrian group
					final int first = objects[index*11 + 6];
					final int last = objects[index*11 + 7];
					int sumX = 0, sumY = 0;
					for (int h = first; h <= last; ++h) {
						sumX += hazards[h*6 +1];
						sumY += hazards[h*6 +2];
					}
					// The range must hold at least one pedestrian, or this divides by zero.
					cx = sumX / (last + 1 - first);
					cy = sumY / (last + 1 - first);
					break;
				}
				case 11: {
					final int ob = objects[index*11 + 6];
					cx = obstacles[ob*6 +1];
					cy = obstacles[ob*6 +2];
					break;
				}
				default:
					cx = objects[index*11 +6] + objects[index*11 +8] >> 1;
					cy = objects[index*11 +7] + objects[index*11 +9] >> 1;
					break;
			}
		} else if (v == 6) {
			cx = objects[index*11 +4] + objects[index*11 +6] >> 1;
			cy = objects[index*11 +5] + objects[index*11 +7] >> 1;
		}
		// Coordinates are offset by 32768 so they are positive before the >> 4 and fit 16 bits
		// each.
		return ((cx + 32768 >> 4) << 16) + (cy + 32768 >> 4);
	}
	
	/**
	 * draw an object's marker, clamped to the screen edge and blinking when out of view
	 * @param g canvas surface
	 * @param index index of the object in objects list
	 * @param refX view offset x
	 * @param refY view offset y
	 */
	public final void drawMarker(final Graphics g, final int index, final int refX, final int refY) {
		
		final int sz = objects[(index*11) +2] >> 8;
		if ((sz != 5) && (sz != 3)) return;
		
		final int center = getObjectCenter(index);
		
		int bz = (sz == 5)
			? objects[(index*11) +7]
			: objects[(index*11) +4];
		
		// Kind 8 gates choose one of four arrow frames from their exit heading in degrees.
		if ((sz == 3) && (bz == 8)) bz = 16 + objects[(index*11) +10] / 90;
		
		int sx = ((((center >> 16) - 2048) * 16) >> 4) - refX;
		int sy = ((((center & 0xffff) - 2048) * 16) >> 4) - refY;
		
		if (sz == 3) {
			if (bz == 11) sy -= 16;
			else if (bz == 9) {
				// push the marker away from the car
				final int dx = sx - ((midlet.screenState == 9) ? 88 : ((carX * 16 >> 8) - refX));
				final int dy = sy - ((midlet.screenState == 9) ? 91 : ((carY * 16 >> 8) - refY));
				if (dx < -4) sx -= 16;
				else if (dx > 4) sx += 16;
				if (dy < -4) sy -= 16;
				else if (dy > 4) sy += 16;
			}
		}
		
		// On screen the marker is drawn in place; off screen it blinks and sticks to the edge.
		if ((sx >= 10) && (sy >= 10) && (sx <= 166) && (sy <= 173)) {
			if (bz == 7) {
				// A timed gate whose time is up shows no marker.
				if (objects[(index*11) +10] <= 0) return;
				if (sy >= 28) {
					g.setClip(sx - 4, sy - 5 - 16 - 2, 9, 10);
					pickupSprite.draw(g, sx - 4 - (objects[(index*11) +10] + 12 - 2) / 12 * 9, sy - 5 - 16 - 2);
				}
			}
		} else {
			if ((frameTick & 4) != 4) return;
			// clamp onto the screen edge
			if (sx < 10) sx = 10;
			else if (sx > 166) sx = 166;
			if (sy < 10) sy = 10;
			else if (sy > 173) sy = 173;
		}
		
		g.setClip(sx - 8, sy - 8, 16, 16);
		markerSprite.draw(g, sx - 8 - ((bz & 0x3) << 4), sy - 8 - ((bz >> 2) << 4));
		g.setClip(0, 0, 176, 183);
	}
	
	
	/**
	 * car collision test against a rotated box; records hit strength per wheel
	 * @param x body center x
	 * @param y body center y
	 * @param rot body heading
	 * @param w body width
	 * @param h body height
	 * @param forceX hit strength
	 * @param dist extra strength factor, in 1024ths
	 * @return true if the car overlaps the body
	 */
	public final boolean checkHit(final int x, final int y, final int rot,
			final int w, final int h, final int forceX, final int dist) {
		
		final int dx = carX - x;
		final int dy = carY - y;
		// Cheap bounding-circle test before the rotated box test.
		if ((dx * dx) + (dy * dy) > ((w + carDims[0]) * (w + carDims[0]) + (h + carDims[1]) * (h + carDims[1]) >> 2)) return false;
		
		if (w * h == 0) return false;
		
		final int sb = sinDeg(rot);
		final int cb = cosDeg(rot);
		final int sc = sinDeg(heading - rot);
		final int cc = cosDeg(heading - rot);
		
		// car center in the body's frame
		final int xx = dx * sb + dy * cb >> 10;
		final int yy = -dy * sb + dx * cb >> 10;
		// car extents in the body's frame
		final int ex = carDims[0] * ((sc > 0) ? sc : -sc) + carDims[1] * ((cc > 0) ? cc : -cc) >> 11;
		final int ey = carDims[1] * ((sc > 0) ? sc : -sc) + carDims[0] * ((cc > 0) ? cc : -cc) >> 11;
		
		if ((yy >= -((h >> 1) + ey)) && (yy <= (h >> 1) + ey)
				&& (xx >= -((w >> 1) + ex)) && (xx <= (w >> 1) + ex)) {
			for (int n = 0; n < 4; ++n) {
				if (forceX > wallHits[n]) {
					// Wheel n: bit 1 picks front (0,1) or rear (2,3), bit 0 picks side; both axes
					// use half extents, hence >> 11.
					final int sw = carX + (-cosA * carDims[1] * (((n >> 1) << 1) - 1) + sinA * carDims[0] * (((n & 1) << 1) - 1) >> 11) - x;
					final int sz = carY + (sinA * carDims[1] * (((n >> 1) << 1) - 1) + cosA * carDims[0] * (((n & 1) << 1) - 1) >> 11) - y;
					final int xx2 = sw * sb + sz * cb >> 10;
					final int yy2 = -sz * sb + sw * cb >> 10;
					// wheel inside the body
					if ((yy2 > -(h >> 1)) && (yy2 < (h >> 1))
							&& (xx2 > -(w >> 1)) && (xx2 < (w >> 1))) {
						// Stronger hits replace weaker ones per wheel; the base part is capped at
						// 128.
						wallHits[n] = (forceX * dist >> 10) + (forceX > 128 ? 128 : forceX);
					}
				}
			}
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * update ground height and tile class under each of the 4 wheels
	 */
	public final void updateWheelTiles() {
		
		for (int wn = 0; wn < 4; ++wn) {
			// Same wheel layout as in checkHit: indices 0,1 front, 2,3 rear.
			int wx = carX + ((-cosA * carDims[1] * (((wn >> 1) << 1) - 1)) + (sinA * carDims[0] * (((wn & 1) << 1) - 1)) >> 11);
			int wy = carY + ((sinA * carDims[1] * (((wn >> 1) << 1) - 1)) + (cosA * carDims[0] * (((wn & 1) << 1) - 1)) >> 11);
			int v = wx >> 8;
			int sz = wy >> 8;
			// Wheels off the map read the nearest border tile.
			v = v < 0 ? 0 : (v >= trackWidth ? trackWidth-1 : v);
			sz = sz < 0 ? 0 : (sz >= trackHeight ? trackHeight-1 : sz);
			byte lastCode = terrainMap[sz * trackWidth + v];
			// Empty tiles (-1) are read as tile 0, as they are drawn.
			if (lastCode == -1) lastCode = 0;
			final byte surface = surfaceMap[sz * trackWidth + v];
			// position within the tile
			wx &= 0xff;
			wy &= 0xff;
			
			if (surface == 0) {
				// Surface 0 is a hole, far below any ground.
				wheelTarget[wn] = -1024;
			} else if (surface < 8) {
				wheelTarget[wn] = surface << 8;
			} else {
				// slope: base height plus a ramp in one of 8 directions
				final int grip = (((surface - 8) >> 3) + 1) << 8;
				final int slope = (surface - 8) & 7;
				int coord;
				if (slope == 0) {
					coord = grip + (255 - wy);
				} else if (slope == 1) {
					coord = grip + ((wx + 255 - wy) >> 1);
				} else if (slope == 2) {
					coord = grip + wx;
				} else if (slope == 3) {
					coord = grip + ((wx + wy) >> 1);
				} else if (slope == 4) {
					coord = grip + wy;
				} else if (slope == 5) {
					coord = grip + ((wy + 255 - wx) >> 1);
				} else if (slope == 6) {
					coord = grip + (255 - wx);
				} else {
					coord = grip + ((510 - wx - wy) >> 1);
				}
				wheelTarget[wn] = coord;
			}

			// tiles split in two classes: pick the half the wheel is on
			if (tileInfo[lastCode *3] != 0) {
				int side = 1;
				if (tileInfo[lastCode *3] == 1) {
					if (wx > wy) side = 2;
				} else if (tileInfo[lastCode *3] == 2) {
					if (wx > 256 - wy) side = 2;
				} else {
					final byte[] tireCenterDests = midlet.readBytes(17294, 32);
					final int tmpx = wx + ((tireCenterDests[(tileInfo[lastCode *3] - 3) << 1] << 8) - 896);
					final int tmpy = wy + ((tireCenterDests[((tileInfo[lastCode *3] - 3) << 1) + 1] << 8) - 896);
					// 802816 is 896 squared, the circle's radius in tile units.
					if ((tmpx * tmpx) + (tmpy * tmpy) > 802816) side = 2;
				}
				tileClasses[wn] = tileInfo[(lastCode *3) + side];
			} else tileClasses[wn] = tileInfo[(lastCode *3) + 1];
		}
	}
	
	
	/**
	 * perform one frame of car physics and track objects
	 */
	public final void stepPhysics() {
		
		// The pause key toggles once per press and is cleared here.
		if (midlet.keyStates[18]) {
			paused = !paused;
			midlet.keyStates[18] = false;
		}

		if (paused) return;
		
		int var1 = 0;  // acceleration
		int var4 = 0;  // steering
		boolean skidMark = false;
		
		final int backupX = carX;
		final int backupY = carY;
		final int backupSinA = sinA;
		final int backupCosA = cosA;
		
		final boolean brakeStart = midlet.keyStates[keyMap[2]]
			|| midlet.keyStates[keyMap[3]]
			|| ((speed > 256) && (midlet.keyStates[keyMap[8]] || midlet.keyStates[keyMap[9]]));
		final boolean brakeStop;
		if ((midlet.progressFlags & 4) != 0) {
			brakeStop = !brakeStart;
		} else {
			brakeStop = (midlet.keyStates[keyMap[0]] || midlet.keyStates[keyMap[1]]) && !brakeStart;
		}
		final boolean moveLeft = midlet.keyStates[keyMap[4]]
			|| midlet.keyStates[keyMap[5]]
			|| ((speed > 256) && midlet.keyStates[keyMap[8]]);
		final boolean moveRight = midlet.keyStates[keyMap[6]]
			|| midlet.keyStates[keyMap[7]]
			|| ((speed > 256) && midlet.keyStates[keyMap[9]]);
		
		if (!skidding) {
			// rear wheels' grip
			int var2 = (brakeStop ? 6 : 9) * (colorTable[tileClasses[2] + 9] + colorTable[tileClasses[3] + 9] + 384) >> 10;
			// Above 128 damage the acceleration sometimes fails, more often as damage rises.
			if ((damage > 128) && (damage > random(256))) {
				var2 -= random(var2 + 1);
			}
			if (brakeStop) {
				// Acceleration fades toward a top speed of 12288.
				var1 = (12288 - speed) * var2 >> 8;
				if (speed < 3072) skidMark = true;
			} else if (brakeStart) {
				var1 = -((speed + 3840) * var2 >> (speed > 0 ? 7 : 8));
			}
			// stabilise low speeds to 0
			if ((var1 == 0) && (speed < 128) && (speed > -128)) {
				var1 = -speed;
			}
		}
		
		// front wheels' grip limits the turn rate
		final int var3 = 6 * (colorTable[tileClasses[0] + 9] + colorTable[tileClasses[1] + 9] + 384) >> 10;
		// Turn rate grows with speed, but only half as fast when reversing.
		final int turnRate = speed > 0 ? speed >> 7 : -speed >> 8;
		final int turn = turnRate < var3 ? turnRate : var3;
		if (!skidding) {
			if (moveLeft) var4 -= turn * (speed > 0 ? 1 : -1);
			if (moveRight) var4 += turn * (speed > 0 ? 1 : -1);
			// damaged car steers randomly
			if ((damage > 64) && (damage > random(256))) {
				var4 += random(turn | 1) - (turn >> 1);
			}
			// Braking against the direction of travel doubles steering and leaves tyre marks.
			if (var1 * speed < 0) {
				var4 <<= 1;
				skidMark = true;
			} else if ((var1 <= 128) && (var4 != 0) && (random(3) == 2)) {
				skidMark = true;
			}
		}
		
		// Keeps heading in -180..180 for the gate direction tests below.
		if (heading > 180) heading -= 360;
		else if (heading < -180) heading += 360;
		
		speed += var1;
		
		if (var4 != 0) {
			heading += var4;
			cosA = cosDeg(heading);
			sinA = sinDeg(heading);
			final int drag = var4 >> 2;
			if (speed > drag) speed -= drag;
			else if (speed < -drag) speed += drag;
		}

		if (!skidding) {
			// friction of the four tiles
			speed = speed * (1024 - (24 * (colorTable[tileClasses[0] + 9]
							+ colorTable[tileClasses[1] + 9]
							+ colorTable[tileClasses[2] + 9]
							+ colorTable[tileClasses[3] + 9] + 768) >> 11)) >> 10;
		}
		// Speed times the 1024 trig scale shifted by 16 gives map units: speed 64 moves 1 unit per
		// frame straight on.
		carX += cosA * speed >> 16;
		carY -= sinA * speed >> 16;
		updateWheelTiles();
		
		// tyre tracks, drawn into the tile buffer
		if (skidMark && (random(3) != 2)) {
			final Graphics swag = backBuffer.getGraphics();
			// The tile buffer starts at the view's whole-tile corner, so positions are taken
			// relative to that corner.
			final int sz = (backupX - (viewOffX & 0xffffff00)) * 16 >> 8;
			final int fv = (backupY - (viewOffY & 0xffffff00)) * 16 >> 8;
			final int px = (carX - (viewOffX & 0xffffff00)) * 16 >> 8;
			final int py = (carY - (viewOffY & 0xffffff00)) * 16 >> 8;
			final int back = (carDims[1] * 3) >> 2;
			// 0xff00ff in the color table means no tracks on that surface.
			if (colorTable[tileClasses[3] + 0] != 0xff00ff) {
				swag.setColor(colorTable[tileClasses[3] + 0]);
				swag.drawLine(sz + ((-backupCosA * back + backupSinA * carDims[0]) >> 15),
					fv + ((backupSinA * back + backupCosA * carDims[0]) >> 15),
					px + ((-cosA * back + sinA * carDims[0]) >> 15),
					py + ((sinA * back + cosA * carDims[0]) >> 15));
			}
			if (colorTable[tileClasses[2] + 0] != 0xff00ff) {
				swag.setColor(colorTable[tileClasses[2] + 0]);
				swag.drawLine(sz + ((-backupCosA * back - backupSinA * carDims[0]) >> 15),
					fv + ((backupSinA * back - backupCosA * carDims[0]) >> 15),
					px + ((-cosA * back - sinA * carDims[0]) >> 15),
					py + ((sinA * back - cosA * carDims[0]) >> 15));
			}
		}
		
		//
		// collisions: wheels hitting higher ground, then cars and pedestrians
		//
		
		boolean collision = false;
		// A wheel meeting ground more than 128 higher counts as a wall hit.
		for (int i = 0; i < 4; ++i) wallHits[i] = (wheelTarget[i] > (wheelSmoothed[i] + 0x80)) ? 0x80 : 0;
		
		// While spinning, obstacles are checked only when the car is low enough to touch them.
		if (!skidding
			|| (wheelSmoothed[0] + wheelSmoothed[1] + wheelSmoothed[2] + wheelSmoothed[3] < wheelTarget[0] + wheelTarget[1] + wheelTarget[2] + wheelTarget[3] + 1024)) {

			for (int iBak = 0, iBak2 = 0; iBak < obstacleCount; ++iBak, iBak2 += 6) {
				final int i = obstacles[iBak2 + 0] * 7;
				checkHit(obstacles[iBak2 + 1], obstacles[iBak2 + 2], obstacles[iBak2 + 3],
						carDims[i +0], carDims[i +1], carDims[i +2], obstacles[iBak2 + 4]);
			}
		
			for (int iBak = 0, iBak2 = 0; iBak < hazardCount; ++iBak, iBak2 += 6) {
				if (hazards[iBak2 + 0] != -1) {
					final int i = hazards[iBak2 +0] * 6;
					
					if (hazards[iBak2 +3] != 0) {
						// a hit pedestrian flies away until its animation ends
						hazards[iBak2 +1] += hazards[iBak2 +4];
						hazards[iBak2 +2] += hazards[iBak2 +5];
						// A hit pedestrian disappears after twice its frame count.
						if (++hazards[iBak2 +3] >= (pedDims[i +3] * pedDims[i +4]) << 1) {
							hazards[iBak2 +0] = -1;
						}
					} else if (checkHit(hazards[iBak2 +1], hazards[iBak2 +2], 0,
							pedDims[i +0], pedDims[i +1], pedDims[i +2], 0)) {
						hazards[iBak2 +3] = 1;
						damage += 1;
						if (midlet.vibrateTicks < 1) midlet.vibrateTicks = 1;
						final int compVar = (speed > 0 ? speed : -speed);
						hazards[iBak2 +4] = (((hazards[iBak2 +1] - carX) * compVar >> 6) + (cosA * speed >> 8)) >> 9;
						hazards[iBak2 +5] = (((hazards[iBak2 +2] - carY) * compVar >> 6) - (sinA * speed >> 8)) >> 9;
						// Hitting a pedestrian on later tracks with a lap count costs 24 frames of
						// time.
						if ((trackIndex > 5) && (midlet.trackTable[trackIndex*8 + 6] != -1)) {
							frameTick += 24;
							countdown -= 24;
						}
					}
				}
			}
		}
		
		final int dmgFactor = carDims[2];
		// Both front wheels hit hard enough: bounce back and restore the previous position.
		if ((wallHits[0] != 0) && (wallHits[1] != 0)
				&& (wallHits[0] + wallHits[1] > (dmgFactor >> 1))) {
			// front hit: bounce back
			speed = (speed > 0) ? ((-speed) >> 2) : speed - 128;
			collision = true;
			damage -= (speed * (wallHits[0] + wallHits[1])) >> 13;
			if (midlet.vibrateTicks < 5) midlet.vibrateTicks = 5;
		} else if ((wallHits[2] == 0) || (wallHits[3] == 0)
				|| (wallHits[2] + wallHits[3] <= (dmgFactor >> 1))) {
			// side hits: slow down and turn away
			for (int iBak = 0; iBak < 4; ++iBak) {
				if (wallHits[iBak] != 0) {
					speed = (speed * 250) >> 8;
					// Side hits turn the car away from the side that hit; wheels 1 and 2 turn it
					// the other way.
					heading += (1 + turn) * ((iBak != 1) && (iBak != 2) ? 1 : -1);
					cosA = cosDeg(heading);
					sinA = sinDeg(heading);
					carX = (carX + backupX) >> 1;
					carY = (carY + backupY) >> 1;
					damage += ((speed > 0 ? speed : -speed) * wallHits[iBak]) >> 18;
					if (midlet.vibrateTicks < 3) midlet.vibrateTicks = 3;
				}
			}
		} else {
			// rear hit: bounce forward
			speed = (speed < 0) ? ((-speed) >> 2) : speed + 128;
			collision = true;
			damage += (speed * (wallHits[2] + wallHits[3])) >> 13;
			if (midlet.vibrateTicks < 5) midlet.vibrateTicks = 5;
		}
		if (collision) {
			carX = backupX;
			carY = backupY;
		}
		
		//
		// wheel heights follow the ground; the car starts spinning when a whole axle is in the air
		//
		
		if (!skidding) {
			int compVar = 0;
			for (int i = 0; i < 4; ++i) {
				// Small height steps are taken at once; a larger drop marks the wheel as falling.
				if ((wheelTarget[i] < wheelSmoothed[i] + 128) && (wheelTarget[i] > wheelSmoothed[i] - 128)) {
					wheelSmoothed[i] = wheelTarget[i];
				} else if (wheelSmoothed[i] > wheelTarget[i]) {
					compVar |= (1 << i);
				}
			}
			// If both wheels of either axle fall, the car leaves the ground and starts spinning.
			if (((compVar & 3) != 3) && ((compVar & 12) != 12)) {
				final int average = wheelSmoothed[0] + wheelSmoothed[1] + wheelSmoothed[2] + wheelSmoothed[3] >> 2;
				for (int i = 0; i < 4; ++i) {
					if ((wheelSmoothed[i] > wheelTarget[i]) && (wheelSmoothed[i] > average)) wheelSmoothed[i] -= 64;
					else if ((wheelSmoothed[i] < wheelTarget[i]) && (wheelSmoothed[i] < average)) wheelSmoothed[i] += 64;
				}
			} else {
				skidding = true;
				// Spin speed comes from the front-rear height difference and the car's speed.
				spinVel = ((wheelSmoothed[0] + wheelSmoothed[1]
						- wheelSmoothed[2] - wheelSmoothed[3]) << 8)
						/ carDims[1] * speed * 5 >> 19;
			}
		} else {
			for (int i = 0; i < 4; ++i) {
				// Front wheels fall 4 faster than rear ones each frame.
				wheelSmoothed[i] += spinVel - ((1 - (i >> 1)) << 2);
			}
			int compVar = 0;
			for (int i = 0; i < 4; ++i) {
				if (wheelSmoothed[i] < wheelTarget[i]) {
					++compVar;
					if (wheelSmoothed[i] > wheelTarget[i] - 128) wheelSmoothed[i] = wheelTarget[i];
				}
			}
			
			// Falling far below ground, into a hole, destroys the car.
			if ((wheelSmoothed[0] + wheelSmoothed[1] + wheelSmoothed[2] + wheelSmoothed[3]) < 1024) {
				damage += 256;
				if (midlet.vibrateTicks < 15) midlet.vibrateTicks = 15;
			} else if (compVar > 2) {
				// landed
				if (spinVel < 0) damage += spinVel * spinVel * 6 >> 8;
				skidding = false;
				spinVel = 0;
				if (midlet.vibrateTicks < 8) midlet.vibrateTicks = 8;
			} else spinVel -= 2;
		}
		
		//
		// track objects
		//
		
		for (int iBak2 = 0, compVar = 0; iBak2 < objectCount; ++iBak2, compVar += 11) {
			if ((objects[compVar +0] >= 0) && (objects[compVar +0] <= frameTick)) {
				final int i = objects[compVar +2] >> 8;
				// an object activated this frame closes the still open gates
				if (((i == 5) || (i == 3))
						&& (objects[compVar +0] == frameTick)
						&& (objects[compVar +5] != 0)) {
					for (int k = 0, x = 0; k < objectCount; ++k, x += 11) {
						final int v = objects[x +2] >> 8;
						if (((v == 5) || ((v == 3) && (objects[x +5] != 0) && (objects[x +4] != 11)))
								&& (objects[x +0] >= 0) && (objects[x +0] < frameTick)) {
							completeObject(k);
							if (v == 3) {
								progressBad += objects[x +5];
								objects[x +5] = 0;
							}
						}
					}
				}
				switch (i) {
					case 3: {
						// gate; result 2 is passed correctly, 0 wrongly, 1 half
						int v = -1;
						switch (objects[compVar +4]) {
							case 9: {
								// pedestrian group: passed when one of them is hit
								boolean hit = false;
								for (int h = objects[compVar +6]; h <= objects[compVar +7]; ++h) {
									hit |= hazards[h*6 +3] == 1;
								}
								if (hit) v = 2;
								break;
							}
							case 11: {
								// keep close to a moving car
								boolean away = false;
								final int ob = objects[compVar +6];
								final int dx = carX - obstacles[ob*6 +1] >> 4;
								final int dy = carY - obstacles[ob*6 +2] >> 4;
								if (dx * dx + dy * dy >= 20736) {
									objects[compVar +7] = 0;
									away = true;
								} else {
									--objects[compVar +7];
								}
								// The car must stay near the moving car for the whole count;
								// leaving ends the gate as failed.
								if (objects[compVar +7] <= 0) v = away ? 0 : 2;
								break;
							}
							default: {
								final int var1b = objects[compVar +6];
								final int var2b = objects[compVar +7];
								final int var3b = objects[compVar +8];
								final int var4b = objects[compVar +9];
								final boolean wasInside = backupX >= var1b && backupX <= var3b && backupY >= var2b && backupY <= var4b;
								final boolean inside = carX >= var1b && carX <= var3b && carY >= var2b && carY <= var4b;
								switch (objects[compVar +4]) {
									case 0:
										if (wasInside && !inside) v = (speed < 0) ? 2 : 0;
										break;
									case 1:
										if (wasInside && !inside) v = heading < 135 && heading > -135 ? 0 : 2;
										break;
									case 2:
										if (wasInside && !inside) v = heading >= -135 && heading <= -45 ? 2 : 0;
										break;
									case 3:
										if (wasInside && !inside) v = heading >= -45 && heading <= 45 ? 2 : 0;
										break;
									case 4:
										if (wasInside && !inside) v = heading >= 45 && heading <= 135 ? 2 : 0;
										break;
									case 5:
										// stop inside the zone
										if (inside && (speed < 256) && (speed > -256)) {
											v = 2;
											break;
										}
										if (wasInside && !inside) v = 0;
										break;
									case 6:
										// cross the zone without taking damage
										if (!wasInside && inside) {
											objects[compVar +10] = damage;
											break;
										}
										if (wasInside && !inside) v = (damage != objects[compVar +10]) ? 1 : 2;
										break;
									case 7:
										// timed zone, explodes when the time runs out
										if (--objects[compVar +10] <= 0) {
											if (objects[compVar +5] == 0) {
												objects[compVar +5] = -1;
												completeObject(iBak2);
											} else if (inside) {
												v = 2;
												// Explosion radius is a third of the box's diagonal.
												final int radius2 = ((var4b - var2b) * (var4b - var2b) + (var3b - var1b) * (var3b - var1b)) / 9;
												final int dx = carX - (var3b + var1b >> 1);
												final int dy = carY - (var4b + var2b >> 1);
												final int dist2 = dx * dx + dy * dy;
												if (dist2 < radius2) {
													damage += ((radius2 - dist2) << 7) / radius2;
													spinVel += (radius2 - dist2) * 48 / radius2;
													skidding = true;
												}
											} else {
												v = 0;
											}
											if (midlet.vibrateTicks < 15) midlet.vibrateTicks = 15;
										}
										break;
									case 8:
										// leave the zone heading the given direction
										if (wasInside && !inside) {
											v = sinDeg(objects[compVar +10]) * sinA + cosDeg(objects[compVar +10]) * cosA >= 0 ? 2 : 0;
										}
										break;
									default:
										break;
								}
								break;
							}
						}
						if (v != -1) {
							completeObject(iBak2);
							// Points are split by result: 2 scores all, 1 half, 0 none.
							progressGood += objects[compVar +5] * v >> 1;
							progressBad += objects[compVar +5] - (objects[compVar +5] * v >> 1);
							objects[compVar +5] = v;
						}
						break;
					}
					case 4:
					case 6: {
						// line crossing
						if ((carX == backupX) && (carY == backupY)) break;
						final int var1b = (carX - objects[compVar +4]) >> 4;
						final int var2b = (carY - objects[compVar +5]) >> 4;
						final int var3b = (backupX - objects[compVar +4]) >> 4;
						final int var4b = (backupY - objects[compVar +5]) >> 4;
						final int lx = (objects[compVar +6] - objects[compVar +4]) >> 4;
						final int ly = (objects[compVar +7] - objects[compVar +5]) >> 4;
						// Sign change of the cross product means the car crossed the line; the dot
						// test then checks it crossed between the ends.
						if (((var1b * ly - var2b * lx) >> 8) * ((var3b * ly - var4b * lx) >> 8) <= 0) {
							final int max = var1b * lx + var2b * ly;
							final int min = var3b * lx + var4b * ly;
							final int len2 = lx * lx + ly * ly;
							if ((max < 0 && min < 0) || (max > len2 && min > len2)) break;
							completeObject(iBak2);
							if (i == 6) {
								// Checkpoint lines reset the remaining time.
								countdown = objects[compVar +8];
							}
						}
						break;
					}
					case 5: {
						// radius
						final int var1b = carX - objects[compVar +4];
						final int var2b = carY - objects[compVar +5];
						final int radius = objects[compVar +6];
						if (var1b * var1b + var2b * var2b <= radius * radius) {
							completeObject(iBak2);
						}
						break;
					}
					case 7: {
						// moving car scripted turn
						final int object = objects[compVar +4] * 6;
						final int var4b = objects[compVar +7];
						final int var2b = frameTick - objects[compVar +0];
						if (var2b >= var4b) {
							obstacles[object +5] += objects[compVar +6];
							obstacles[object +3] = obstacles[object +5];
							obstacles[object +4] = objects[compVar +8];
							completeObject(iBak2);
							break;
						}
						// Speed eases from the current value to the target over the turn.
						final int colo = obstacles[object +4] + (objects[compVar +8] - obstacles[object +4]) * var2b / var4b;
						if (var2b < (var4b >> 1)) {
							// Heading turns by field 5 in the first half, then on to field 6 in
							// the second.
							obstacles[object +3] = obstacles[object +5] + objects[compVar +5] * var2b * 2 / var4b;
						} else {
							obstacles[object +3] = obstacles[object +5] + objects[compVar +5]
									+ (objects[compVar +6] - objects[compVar +5]) * (var2b * 2 - var4b) / var4b;
						}
						obstacles[object +1] += cosDeg(obstacles[object +3]) * colo >> 16;
						obstacles[object +2] -= sinDeg(obstacles[object +3]) * colo >> 16;
						break;
					}
					default:
						break;
				}
			} else if ((objects[compVar +0] == -2) && ((objects[compVar +2] >> 8) == 3) && (objects[compVar +4] == 7) && (objects[compVar +10] < 20)) {
				// explosion animation
				++objects[compVar +10];
			}
		}

		++frameTick;
		--countdown;
		updateCamera();
	}
	
	/**
	 * mark an object done, and activate the objects waiting for it
	 */
	public final void completeObject(final int index) {
		// Objects waiting on this one have this object's type and id in their field 1's high half.
		final int key = objects[index*11 +2] << 16;
		objects[index*11 +0] = -2;
		objects[index*11 +3] = frameTick;
		for (int k = 0, x = 0; k < objectCount; ++k, x += 11) {
			if ((objects[x +1] & 0xffff0000) == key) {
				// A waiting object becomes active after its delay from this frame.
				objects[x +0] = frameTick + (objects[x +1] & 0xffff);
				final int v = objects[x +2] >> 8; // obj type
				if ((v == 5) || (v == 6) || (v == 4) || ((v == 3) && (objects[x +5] != 0))) {
					// close the still open gates
					for (int y = 0, i = 0; y < objectCount; ++y, i += 11) {
						final int z = objects[i +2] >> 8;
						if ((((z == 5) && (v == 5))
								|| ((z == 3) && (objects[i +4] != 11) && (objects[i +5] != 0)))
								&& (objects[i +0] >= 0) && (objects[i +0] < frameTick)) {
							completeObject(y);
							if (z == 3) {
								progressBad += objects[i +5];
								objects[i +5] = 0;
							}
						}
					}
					// A pedestrian gate whose targets are all already hit cannot be passed and
					// counts as missed.
					if ((v == 3) && (objects[x +4] == 9)) {
						boolean p = true;
						for (int i = objects[x +6]; i <= objects[x +7]; ++i) {
							p &= (hazards[(i*6) +3] != 0);
						}
						if (p) {
							completeObject(k);
							progressBad += objects[x +5];
							objects[x +5] = 0;
						}
					}
				} else if (v == 8) {
					finished = true;
				} else if (v == 11) {
					// new lap: reset the objects' activation
					for (int i = 0, y = 0; i < objectCount; ++i, y += 11) {
						// New lap: every object returns to its start state.
						if ((objects[y +1] & 0xff000000) == 0) objects[y +0] = objects[y +1] & 0xffff;
						else objects[y +0] = -1;
					}
					if (++lapIndex >= midlet.trackTable[trackIndex*8 +6]) finished = true;
					else updateLapLabel();
				}
			}
		}
	}
	
	
	/**
	 * convert a time in 12ths of a second into a timecode,
	 * in MM:SS:CC form ( Min Sec 1/100s ), minutes only with longNotation
	 */
	public final void formatTime(int n, final boolean longNotation) {
		timeCharCount = 0;
		
		if (n < 0) n = 0;
		// 12ths of a second to hundredths: 12 units become 100.
		n = n * 100 / 12;
		
		if (longNotation) {
			int x2 = n / 6000;
			timeChars[timeCharCount++] = (char) ('0' + x2 / 10);
			timeChars[timeCharCount++] = (char) ('0' + x2 % 10);
			++timeCharCount; // separator
		}
		int x2 = (n / 100) % 60;
		timeChars[timeCharCount++] = (char) ('0' + x2 / 10);
		timeChars[timeCharCount++] = (char) ('0' + x2 % 10);
		++timeCharCount; // separator
		x2 = n % 100;
		timeChars[timeCharCount++] = (char) ('0' + x2 / 10);
		timeChars[timeCharCount++] = (char) ('0' + x2 % 10);
	}
	
	/**
	 * draw a time with the HUD font
	 * @param g canvas surface
	 * @param x position, x coordinate
	 * @param y position, y coordinate
	 * @param n time in 12ths of a second
	 */
	public final void drawTimeText(final Graphics g, int x, final int y,
			final int n, final boolean longNotation) {
		
		formatTime(n, longNotation);
		
		for (int n2 = 0; n2 < timeCharCount; ++n2) {
			if (timeChars[n2] == ':') {
				g.setClip(x, y, 6, 7);
				g.drawImage(fontImage, x - 11, y, 20);
				x += 6;
			} else {
				g.setClip(x, y, 5, 7);
				g.drawImage(fontImage, x - 11 - 6 - (timeChars[n2] - '0') * 5, y, 20);
				// Digits after a separator get one extra pixel of spacing.
				x += 5 + ((n2 % 3 == 0) ? 1 : 0);
			}
		}
		g.setClip(0, 0, 176, 183);
	}
	

	/**
	 * sine of an angle in degrees, scaled by 1024; the x component of a heading
	 */
	public final int cosDeg(int an) {
		
		int term;
		int total;

		while (an > 180) an -= 360;
		while (an < -180) an += 360;
		
		// reduce to [-45..45]
		if (an > 135) return cosDeg(180 - an);
		else if (an > 45) return sinDeg(an - 90);
		else if (an < -135) return -cosDeg(an + 180);
		else if (an < -45) return -sinDeg(an + 90);

		// degrees to radians, scaled by 1024
		an = an * 143 >> 3;
		// Odd terms of the sine series, x - x^3/6 + x^5/120 - x^7/5040, split into / 3 and / 2
		// style steps so the intermediates stay inside 32 bits.
		total = term = an;

		// Taylor series
		term = ((term * an >> 11) * an / 3) >> 10;  total -= term;
		term = ((term * an >> 12) * an / 5) >> 10;  total += term;

		return total - (((term * an / 6) >> 10) * an / 7 >> 10);
	}
	
	/**
	 * cosine of an angle in degrees, scaled by 1024; the upward y component of a heading
	 */
	public final int sinDeg(int an) {
		
		int term;
		int total;

		while (an > 180) an -= 360;
		while (an < -180) an += 360;
		
		// reduce to [-45..45]
		if (an > 135) return -sinDeg(180 - an);
		else if (an > 45) return cosDeg(90 - an);
		else if (an < -135) return -sinDeg(an + 180);
		else if (an < -45) return cosDeg(90 + an);

		// degrees to radians, scaled by 1024
		an = an * 143 >> 3;

		// Taylor series
		term = (an * an) >> 11;  total = 1024 - term;
		term = (((term * an) / 3) >> 10) * an >> 12;  total += term;

		return total - ((((term * an) / 5) >> 10) * an / 6 >> 10);
	}
	
	
	/** generate a 0-based pseudo random number below the parameter */
	public static int random(final int index) { return (random.nextInt() & 0x00ffffff) % index; }

	public final void paint(final Graphics g) { midlet.paint(g); }
	
	/**
	 * poll key states, and update values accordingly
	 */
	public final void pollKeys() {
		
		if ((midlet.screenState == 11) || (midlet.screenState == 10)) {
			// directions are read from the game key states while racing
			final int v = getKeyStates();
			// Game key bits set a press, clear ones a release, so held directions repeat every
			// poll.
			if ((v & 0x02) != 0) keyUpEvents[12] = true;
			else keyDownEvents[12] = true;
			if ((v & 0x40) != 0) keyUpEvents[13] = true;
			else keyDownEvents[13] = true;
			if ((v & 0x04) != 0) keyUpEvents[14] = true;
			else keyDownEvents[14] = true;
			if ((v & 0x20) != 0) keyUpEvents[15] = true;
			else keyDownEvents[15] = true;
		}
		for (int n = 0; n < 19; ++n) {
			// A press seen this poll wins over a release, so a short tap is still seen once.
			if (keyUpEvents[n]) {
				keyUpEvents[n] = false;
				midlet.keyStates[n] = true;
			} else if (keyDownEvents[n]) {
				midlet.keyStates[n] = false;
			}
		}
		repaint();
	}
	
	/**
	 * record a key event
	 * @param k key code
	 * @param p whether or not key is down
	 */
	public final void mapKey(final int k, final boolean p) {
		int v = -1;
		if (k == '0') v = 0;
		else if (k == '1') v = 1;
		else if (k == '2') v = 2;
		else if (k == '3') v = 3;
		else if (k == '4') v = 4;
		else if (k == '5') v = 5;
		else if (k == '6') v = 6;
		else if (k == '7') v = 7;
		else if (k == '8') v = 8;
		else if (k == '9') v = 9;
		else if (k == '*') v = 11;
		else if (k == '#') v = 10;
		else if (k == 22) v = 18;
		else if (k == 21) v = 17;
		else {
			switch (getGameAction(k)) {
				case UP: v = 12; break;
				case LEFT: v = 14; break;
				case RIGHT: v = 15; break;
				case DOWN: v = 13; break;
				case FIRE: v = 16; break;
			}
		}
		if (v != -1) {
			// while racing, directions come from pollKeys
			if (((midlet.screenState == 11) || (midlet.screenState == 10))
				&& ((v == 12) || (v == 13) || (v == 14) || (v == 15)
					|| (v == 2) || (v == 4) || (v == 6) || (v == 8))) return;
			keyDownEvents[v] = !p;
			if (p) keyUpEvents[v] = true;
		}
	}
	
	public final void keyPressed(final int k) { mapKey(k, true); }
	
	public final void keyReleased(final int k) { mapKey(k, false); }

}
