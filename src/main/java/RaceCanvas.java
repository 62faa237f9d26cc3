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
	public Sprite dashboardSprite;
	/** object marker icons */
	public Sprite markerSprite;
	/** damage gauge frames */
	public Sprite gaugeSprite;
	/** countdown frames drawn above timed markers */
	public Sprite countdownSprite;
	/** explosion animation frames of completed objects */
	public Sprite explosionSprite;
	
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
	public int sinA, cosA;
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
	public boolean airborne;
	/** spin velocity while airborne */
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
	public int targetPercent;
	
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
	public boolean[] keyReleaseEvents, keyPressEvents;

	
	/**
	 * constructor
	 * @param midlet Java midlet object
	 */
	public RaceCanvas(final StuntmanMIDlet midlet) {
		super(false);
		this.midlet = midlet;

		keyReleaseEvents = new boolean[19];
		keyPressEvents = new boolean[19];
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
						final int code = value & 0x7f;
						i = (inputBuffer[src++] & 0xff) + 1;
						while (i --> 0) {
							terrainMap[dest++] = (byte) code;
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
						final int code = value & 0x7f;
						i = (inputBuffer[src++] & 0xff) + 1;
						while (i --> 0) {
							surfaceMap[dest++] = (byte) code;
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
					targetPercent = readByte();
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
		airborne = paused = finished = false;
		lapIndex = 0;
		updateLapLabel();
		
		sinA = sinDeg(heading);
		cosA = cosDeg(heading);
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
				final DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/r2"));
				int[] sheetLengths = new int[8];
				for (int n = 0; n < 8; ++n) {
					// The resource starts with eight big-endian 4-byte lengths of the tile sheets;
					// a zero length means that sheet is absent.
					sheetLengths[n] = ((in.read() & 0xff) << 24) + ((in.read() & 0xff) << 16) + ((in.read() & 0xff) << 8) + (in.read() & 0xff);
				}
				
				for (int n = 0; n < 8; ++n) {
					if (sheetLengths[n] != 0) {
						// Each asset is read into rawData[1] and loaded from there; the fixed
						// offset 33330 appears to address that buffer rather than the packed
						// resource file.
						midlet.rawData[1] = new byte[sheetLengths[n]];
						in.readFully(midlet.rawData[1]);
						tileImages[n] = midlet.loadImage(33330, midlet.rawData[1].length);
					}
				}
				
				for (int n = 0; n < carSprites.length; ++n) {
					// Car types with length 0 have no sprite and stay null; renderScene falls back
					// to frame 0 for those.
					if (carDims[n*7 +6] != 0) {
						midlet.rawData[1] = new byte[carDims[n*7 +6]];
						in.readFully(midlet.rawData[1]);
						carSprites[n] = new Sprite(midlet, 33330, midlet.rawData[1].length);
					}
				}
				
				for (int n = 0; n < pedSprites.length; ++n) {
					midlet.rawData[1] = new byte[pedDims[n*6 +5]];
					in.readFully(midlet.rawData[1]);
					pedSprites[n] = new Sprite(midlet, 33330, midlet.rawData[1].length);
				}
				// Drops the last buffer so it can be collected before the gc call below.
				midlet.rawData[1] = null;
				in.close();
			} catch (Exception e) {}
			
			// One flag per buffer tile, 12 columns by 13 rows, row-major.
			dirtyTiles = new byte[156];
			// load gui too
			if (dashboardSprite == null) {
				dashboardSprite = new Sprite(midlet, 6677, 234);
				explosionSprite = new Sprite(midlet, 10105, 2639);
				digitsImage = midlet.loadImage(6392, 285);
				fontImage = midlet.loadImage(6911, 239);
				gaugeSprite = new Sprite(midlet, 7958, 473);
			}
			if (markerSprite == null) {
				countdownSprite = new Sprite(midlet, 9859, 246);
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
		final char[] label = midlet.substituteNumber(midlet.textChars, midlet.textOffsets[47], midlet.textOffsets[48], lapIndex +1);
		final int length = label.length;
		hudText = new char[length+4];
		System.arraycopy(label, 0, hudText, 0, length);
		hudText[length  ] = ' ';
		hudText[length+1] = '/';
		hudText[length+2] = ' ';
		// Lap total is a single digit, so totals above 9 would not show as a digit.
		hudText[length+3] = (char) ('0' + midlet.trackTable[trackIndex*8 +6]);
	}
	
	/**
	 * update camera coordinates, leading ahead of the car when moving forward
	 */
	public final void updateCamera() {
		// Camera leads by half the heading vector, scaled by how far the view extends beyond the
		// car's length; reversing stops the lead.
		final int targetX = carX + ((speed >= 0 ? sinA >> 1 : 0) * (1408 - carDims[1]) >> 9);
		final int targetY = carY - ((speed >= 0 ? cosA >> 1 : 0) * (1464 - carDims[1]) >> 9);
		// After a full-redraw request the camera jumps to the target; otherwise it moves a quarter
		// of the way each frame.
		if (lastViewX == -1000) {
			smoothX = targetX;
			smoothY = targetY;
		} else {
			smoothX = (smoothX * 3 + targetX) >> 2;
			smoothY = (smoothY * 3 + targetY) >> 2;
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

			final Graphics buffer = backBuffer.getGraphics();
			if (lastViewX != -1000) {
				final int col = viewOffX >> 8; // view first tile
				final int row = viewOffY >> 8;
				final int oldCol = oldX >> 8; // old first tile
				final int oldRow = oldY >> 8;
				// Copies the old buffer shifted by the tile difference, so only rows and columns
				// newly in view need drawing. A jump of 12 or more tiles copies nothing and every
				// tile is marked.
				buffer.drawImage(frontBuffer, (oldCol - col) * 16, (oldRow - row) * 16, Graphics.TOP | Graphics.LEFT);
				
				// invalidate rows and columns not covered by the old buffer
				for (int n = 0; n < 13; ++n) {
					if ((row + n < oldRow) || (row + n >= oldRow + 13)) {
						for (int k = 0, i = n*12; k < 12; ++k, ++i) dirtyTiles[i] = 1;
					}
				}
				for (int n = 0; n < 12; ++n) {
					if ((col + n < oldCol) || (col + n >= oldCol + 12)) {
						for (int k = 0, i = n; k < 13; ++k, i += 12) dirtyTiles[i] = 1;
					}
				}
			} else {
				for (int i = 0; i < 156; ++i) dirtyTiles[i] = 1;
			}
			
			for (int n = 0, i = 0, row = viewOffY >> 8; n < 13; ++n, ++row) {
				for (int k = 0, col = viewOffX >> 8; k < 12; ++k, ++col, ++i) {
					if (dirtyTiles[i] == 1) {
						// clamp to map borders
						final int clampedCol = col < 0 ? 0 : (col >= trackWidth ? trackWidth-1 : col);
						final int clampedRow = row < 0 ? 0 : (row >= trackHeight ? trackHeight-1 : row);
						byte tile = terrainMap[clampedRow * trackWidth + clampedCol];
						// Empty tiles (-1) are drawn as tile 0.
						if (tile == -1) tile = 0;
						buffer.setClip(k*16, n*16, 16, 16);
						// Tile code: high nibble picks the sheet, the low nibble a cell in a
						// 4-wide grid; the clip keeps one 16x16 cell.
						buffer.drawImage(tileImages[tile >> 4], (k - (tile & 0x3)) * 16, (n - ((tile & 0xf) >> 2)) * 16, Graphics.TOP | Graphics.LEFT);
						dirtyTiles[i] = 0;
					}
				}
			}
			
			buffer.setClip(0, 0, 192, 208);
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
				Graphics.TOP | Graphics.LEFT);
		
		// Map units to screen pixels: 256 units are 16 pixels.
		final int viewX = (viewOffX * 16) >> 8; // view offset in screen pixels
		final int viewY = (viewOffY * 16) >> 8;
		
		// gate zones and blinking lines of active objects
		if (!hudOnly) {
			for (int i = 0, x = 0; i < objectCount; ++i, x += 11) {
				if ((objects[x +0] >= 0) && (objects[x +0] <= frameTick)) {
					final int type = objects[x +2] >> 8;
					if ((type == 3) && (objects[x +5] != 0)) {
						final int kind = objects[x +4];
						if ((kind != 9) && (kind != 11) && (kind != 8)) {
							g.setColor(0xffff00);
							drawHatchedBox(g, viewX, viewY, objects[x +6], objects[x +7], objects[x +8], objects[x +9]);
						}
					} else if (type == 6) {
						// Period shrinks with the remaining time, so the line blinks faster and
						// turns redder as time runs out.
						final int period = (countdown >> 4) + 3;
						if (frameTick % period > 1) {
							final int x0 = (objects[x +4] * 16 >> 8) - viewX;
							final int y0 = (objects[x +5] * 16 >> 8) - viewY;
							final int x1 = (objects[x +6] * 16 >> 8) - viewX;
							final int y1 = (objects[x +7] * 16 >> 8) - viewY;
							g.setColor(0xffff00 - 7936 * (period < 8 ? 8 - period : 0));
							g.fillRect(x0 - 1, y0 - 1, 4, 4);
							g.fillRect(x1 - 1, y1 - 1, 4, 4);
							g.drawLine(x0, y0, x1, y1);
							g.drawLine(x0 + 1, y0, x1 + 1, y1);
							g.drawLine(x0, y0 + 1, x1, y1 + 1);
							g.drawLine(x0 + 1, y0 + 1, x1 + 1, y1 + 1);
						}
					}
				}
			}
		}
		
		if (!hudOnly) {
			// shadow under the car while spinning, offset by the wheels' lift
			if (airborne) {
				int lift = 0;
				final int size = (carDims[0] * 3 + carDims[1]) * 16 >> 10;
				for (int i = 0; i < 4; ++i) {
					if (wheelSmoothed[i] > wheelTarget[i]) lift += (wheelSmoothed[i] - wheelTarget[i]) >> 2;
				}
				g.setColor(0x404040);
				g.fillRect(((carX * 16) >> 8) - viewX - (size >> 1) + (lift >> 6),
						((carY * 16) >> 8) - viewY - (size >> 1) + (lift >> 6), size, size);
			}
			
			// car frame from the wheels' tilt, which also turns or pushes the car
			int frame = 0;
			// A wheel pair lifted more than 128 above the opposite pair picks a tilted car frame
			// and, while driving, turns or pushes the car one step per drawn frame.
			if (wheelSmoothed[0] + wheelSmoothed[2] > wheelSmoothed[1] + wheelSmoothed[3] + 0x080) {
				frame = 8;
				if (!airborne && (midlet.screenState != 10) && !paused) {
					++heading;
					sinA = sinDeg(heading);
					cosA = cosDeg(heading);
				}
			} else if (wheelSmoothed[1] + wheelSmoothed[3] > wheelSmoothed[0] + wheelSmoothed[2] + 0x080) {
				frame = 9;
				if (!airborne && (midlet.screenState != 10) && !paused) {
					--heading;
					sinA = sinDeg(heading);
					cosA = cosDeg(heading);
				}
			} else if (wheelSmoothed[0] + wheelSmoothed[1] > wheelSmoothed[2] + wheelSmoothed[3] + 0x080) {
				frame = 6;
				if ((midlet.screenState != 10) && !paused) speed -= 128;
			} else if (wheelSmoothed[2] + wheelSmoothed[3] > wheelSmoothed[0] + wheelSmoothed[1] + 0x080) {
				frame = 7;
				if ((midlet.screenState != 10) && !paused) speed += 128;
			}
			
			if (carSprites[frame] == null) frame = 0;
			
			// A spinning car is drawn after moving cars so it appears on top.
			if (!airborne) drawCar(g, viewX, viewY, frame, carX, carY, heading);
			
			for (int i = 0, p = 0; i < obstacleCount; ++i, p += 6) {
				drawCar(g, viewX, viewY, obstacles[p +0], obstacles[p +1], obstacles[p +2], obstacles[p +3]);
			}
			
			// a spinning car is drawn over the others
			if (airborne) drawCar(g, viewX, viewY, frame, carX, carY, heading);
		}
		
		// draw pedestrians
		for (int i = 0, x = 0; i < hazardCount; ++i, x += 6) {
			if (hazards[x +0] != -1) drawPed(g, viewX, viewY,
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
				dashboardSprite.draw(g, 176 - dashboardSprite.width, 183 - dashboardSprite.height);
				// speedometer
				int digits = ((speed >= 0) ? speed : -speed) >> 6;
				for (int i = 0; i < 3; ++i) {
					final int digit = digits % 10;
					digits /= 10;
					g.setClip(176 - 8 * (i + 1) - 1, 169, 7, 12);
					g.drawImage(digitsImage, 176 - 8 * (i + 1) - digit * 7 - 1, 169, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, 176, 183);
				g.setColor(0xff4040);
				// needle
				final int needle = ((speed >= 0) ? speed : 0) >> 6;
				// Needle angle: 96 display units map to 90 degrees.
				final int needleCos = cosDeg(90 * needle / 96);
				final int needleSin = sinDeg(90 * needle / 96);
				g.drawLine(171 - (50 * needleCos >> 11), 179 - (35 * needleSin >> 11), 171 - (60 * needleCos >> 11), 179 - (45 * needleSin >> 11));
				g.drawLine(170 - (50 * needleCos >> 11), 179 - (35 * needleSin >> 11), 170 - (60 * needleCos >> 11), 179 - (45 * needleSin >> 11));
				// damage gauge
				final int gauge = damage * 10 / 256;
				g.setClip(140, 0, 36, Graphics.TOP | Graphics.LEFT);
				gaugeSprite.draw(g, 176 - 36 * (1 + gauge % 3), -20 * (gauge / 3));
				g.setClip(0, 0, 176, 183);
				g.setColor(0);
				g.fillRect(1, 162, 47, 9);
				
				// remaining time
				g.setClip(2, 163, 17, 7);
				g.drawImage(fontImage, 2, 163, Graphics.TOP | Graphics.LEFT);
				// Values below 2 are shown as 0 so the display never shows a last frame fraction.
				drawTimeText(g, 19, 163, (countdown < 2 ? 0 : countdown), false);
				g.fillRect(1, 173, 64, 9);
				// elapsed time
				g.setClip(2, 174, 17, 7);
				g.drawImage(fontImage, 2, 174, Graphics.TOP | Graphics.LEFT);
				drawTimeText(g, 19, 174, frameTick, true);
			}
			
			// draw objects' markers
			for (int i = 0, x = 0; i < objectCount; ++i, x += 11) {
				if ((objects[x +0] >= 0) && (objects[x +0] <= frameTick)) {
					drawMarker(g, i, viewX, viewY);
				} else if ((objects[x +0] == -2) && ((objects[x +2] >> 8) == 3) && (objects[x +4] == 7) && (objects[x +10] < 20)) {
					// explosion of a completed timed gate
					final int center = getObjectCenter(i);
					// Center is in 16ths of a tile offset by 2048, so subtracting 2048 gives 16ths
					// of a tile, which are screen pixels.
					final int sx = ((((center >> 16) - 2048) * 16) >> 4) - viewX;
					final int sy = ((((center & 0xffff) - 2048) * 16) >> 4) - viewY;
					g.setClip(sx - 16, sy - 16, 32, 32);
					// Field 10 counts 0..19 after a timed gate completes; the frame advances every
					// two steps.
					explosionSprite.draw(g, sx - 16 - (objects[x +10] >> 1) % 5 * 32, sy - 16 - objects[x +10] / 10 * 32);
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
					final int badWidth = barWidth * progressBad / totalCheckpoints;
					g.setColor(0xff4000);
					g.fillRect(3 + barWidth - badWidth, 3, badWidth, 3);
				}
				g.setColor(0x00);
				g.drawRect(2, 2, barWidth + 2 - 1, 4);
				g.drawLine(3 + barWidth * targetPercent / 100, 2, 3 + barWidth * targetPercent / 100, 6);
			} else {
				g.setColor(0xffffff);
				g.drawChars(hudText, 0, hudText.length, 1, 1, Graphics.TOP | Graphics.LEFT);
			}
			
			if (paused) {
				if (menuTop == null) {
					menuTop = new Widget(midlet, 0, 0);
					menuBottom = new Widget(midlet, 0, 0);
					menuTop.setImage(midlet.createTextSpriteById(81, 2, 144, 0xa48e5f, 0x3f250c, 1));
					menuBottom.setImage(midlet.createTextSpriteById(96, 0, 144, 0xa48e5f, 0xffffff, 1));
				}
				final int boxHeight = menuTop.getContentHeight() + menuBottom.getContentHeight() + 16;
				final int boxY = (183 - boxHeight) >> 1;
				g.setColor(0xa48e5f);
				g.fillRect(12, boxY, 152, boxHeight);
				g.setColor(0xffffff);
				g.drawRect(12, boxY, 151, boxHeight - 1);
				g.drawLine(12, boxY + menuTop.getContentHeight() + 7, 164, boxY + menuTop.getContentHeight() + 7);
				menuTop.paint(g, 16, boxY + 4, Graphics.TOP | Graphics.LEFT);
				menuBottom.paint(g, 16, boxY + menuTop.getContentHeight() + 12, Graphics.TOP | Graphics.LEFT);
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
			final int dims = index * 7;
			// single frame sprite
			if (carDims[dims + 4] * carDims[dims + 5] == 1) {
				carSprites[index].draw(g, sx - (carSprites[index].width >> 1), sy - (carSprites[index].height >> 1));
			} else {
				int frame = 0;
				final int frameWidth = carSprites[index].width / carDims[dims + 4];
				final int frameHeight = carSprites[index].height / carDims[dims + 5];
				
				// select frame according to rotation
				if (carDims[dims + 3] != 0xffff) {
					// frames for a subset of directions: pick the closest one
					final int dirX = sinDeg(rot);
					final int dirY = -cosDeg(rot);
					int slot = 0;
					int best = -9999;
					for (int d = 0; d < 16; ++d) {
						if ((carDims[dims + 3] & (1 << d)) != 0) {
							final int dot = angleTable[d << 1] * dirX + angleTable[(d << 1) + 1] * dirY;
							if (dot > best) {
								best = dot;
								frame = slot;
							}
							++slot;
						}
					}
				} else {
					while (rot < -11) rot += 360;
					while (rot >= 349) rot -= 360;
					frame = ((rot + 11) << 1) / 45;
				}
				
				int cx = sx - (frameWidth >> 1);
				int cy = sy - (frameHeight >> 1);
				int cw = frameWidth;
				int ch = frameHeight;
				if (cx < 0) {
					cw += cx;
					cx = 0;
				} else if (cx + cw >= 176) cw -= cx + cw - 176 - 1;
				if (cy < 0) {
					ch += cy;
					cy = 0;
				} else if (cy + ch >= 183) ch -= cy + ch - 183 - 1;

				g.setClip(cx, cy, cw, ch);
				carSprites[index].draw(g, sx - (frameWidth >> 1) - frameWidth * (frame % carDims[dims + 4]), sy - (frameHeight >> 1) - frameHeight * (frame / carDims[dims + 4]));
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
	 * @param frame animation frame
	 */
	public final void drawPed(final Graphics g, final int x, final int y,
			final int index, final int refX, final int refY, int frame) {
		
		final int sx = (refX * 16 >> 8) - x;
		final int sy = (refY * 16 >> 8) - y;
		
		if ((sx > -32) && (sy > -32) && (sx < 208) && (sy < 215)) {
			final int dims = index * 6;
			final int frameWidth = pedSprites[index].width / pedDims[dims + 3];
			final int frameHeight = pedSprites[index].height / pedDims[dims + 4];

			while (frame >= pedDims[dims +3] * pedDims[dims +4]) frame -= pedDims[dims +3] * pedDims[dims +4] - 1;

			g.setClip(sx - (frameWidth >> 1), sy - (frameHeight >> 1), frameWidth, frameHeight);
			pedSprites[index].draw(g, sx - (frameWidth >> 1) - frameWidth * (frame % pedDims[dims +3]), sy - (frameHeight >> 1) - frameHeight * (frame / pedDims[dims +3]));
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
		int sw = (w * 16) >> 8;
		int sh = (h * 16) >> 8;
		
		// Boxes fully off screen are skipped.
		if ((sx > 176) || (sy > 183) || (sx + sw < 0) || (sy + sh < 0)) return;

		// Diagonal hatch lines every 8 pixels, each clipped to the box by hand.
		for (int n = -(sh - 1); n < sw; n += 8) {
			g.drawLine(sx + (n < 0 ? 0 : n), sy - (n < 0 ? n : 0),
						sx + (n + sh - 1 < sw ? n + sh - 1 : sw - 1),
						sy + (n + sh - 1 < sw ? sh - 1 : sw - 1 - n));
		}
		g.drawRect(sx, sy, sw - 1, sh - 1);
	}
	
	
	/**
	 * @return center of an object packed as (x << 16) + y, in 16ths of a tile offset by 2048
	 */
	public final int getObjectCenter(final int index) {
		int cx = 0;
		int cy = 0;
		final int type = objects[index*11 +2] >> 8;
		if (type == 5) {
			cx = objects[index*11 +4];
			cy = objects[index*11 +5];
		} else if (type == 3) {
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
					final int car = objects[index*11 + 6];
					cx = obstacles[car*6 +1];
					cy = obstacles[car*6 +2];
					break;
				}
				default:
					cx = objects[index*11 +6] + objects[index*11 +8] >> 1;
					cy = objects[index*11 +7] + objects[index*11 +9] >> 1;
					break;
			}
		} else if (type == 6) {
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
		
		final int type = objects[(index*11) +2] >> 8;
		if ((type != 5) && (type != 3)) return;
		
		final int center = getObjectCenter(index);
		
		int frame = (type == 5)
			? objects[(index*11) +7]
			: objects[(index*11) +4];
		
		// Kind 8 gates choose one of four arrow frames from their exit heading in degrees.
		if ((type == 3) && (frame == 8)) frame = 16 + objects[(index*11) +10] / 90;
		
		int sx = ((((center >> 16) - 2048) * 16) >> 4) - refX;
		int sy = ((((center & 0xffff) - 2048) * 16) >> 4) - refY;
		
		if (type == 3) {
			if (frame == 11) sy -= 16;
			else if (frame == 9) {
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
			if (frame == 7) {
				// A timed gate whose time is up shows no marker.
				if (objects[(index*11) +10] <= 0) return;
				if (sy >= 28) {
					g.setClip(sx - 4, sy - 5 - 16 - 2, 9, 10);
					countdownSprite.draw(g, sx - 4 - (objects[(index*11) +10] + 12 - 2) / 12 * 9, sy - 5 - 16 - 2);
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
		markerSprite.draw(g, sx - 8 - ((frame & 0x3) << 4), sy - 8 - ((frame >> 2) << 4));
		g.setClip(0, 0, 176, 183);
	}
	
	
	/**
	 * car collision test against a rotated box; records hit strength per wheel
	 * @param x body center x
	 * @param y body center y
	 * @param rot body heading
	 * @param w body width
	 * @param h body height
	 * @param force hit strength
	 * @param factor extra strength factor, in 1024ths
	 * @return true if the car overlaps the body
	 */
	public final boolean checkHit(final int x, final int y, final int rot,
			final int w, final int h, final int force, final int factor) {
		
		final int dx = carX - x;
		final int dy = carY - y;
		// Cheap bounding-circle test before the rotated box test.
		if ((dx * dx) + (dy * dy) > ((w + carDims[0]) * (w + carDims[0]) + (h + carDims[1]) * (h + carDims[1]) >> 2)) return false;
		
		if (w * h == 0) return false;
		
		final int cb = cosDeg(rot);
		final int sb = sinDeg(rot);
		final int cc = cosDeg(heading - rot);
		final int sc = sinDeg(heading - rot);
		
		// car center in the body's frame
		final int xx = dx * cb + dy * sb >> 10;
		final int yy = -dy * cb + dx * sb >> 10;
		// car extents in the body's frame
		final int ex = carDims[0] * ((cc > 0) ? cc : -cc) + carDims[1] * ((sc > 0) ? sc : -sc) >> 11;
		final int ey = carDims[1] * ((cc > 0) ? cc : -cc) + carDims[0] * ((sc > 0) ? sc : -sc) >> 11;
		
		if ((yy >= -((h >> 1) + ey)) && (yy <= (h >> 1) + ey)
				&& (xx >= -((w >> 1) + ex)) && (xx <= (w >> 1) + ex)) {
			for (int n = 0; n < 4; ++n) {
				if (force > wallHits[n]) {
					// Wheel n: bit 1 picks front (0,1) or rear (2,3), bit 0 picks side; both axes
					// use half extents, hence >> 11.
					final int wx = carX + (-sinA * carDims[1] * (((n >> 1) << 1) - 1) + cosA * carDims[0] * (((n & 1) << 1) - 1) >> 11) - x;
					final int wy = carY + (cosA * carDims[1] * (((n >> 1) << 1) - 1) + sinA * carDims[0] * (((n & 1) << 1) - 1) >> 11) - y;
					final int xx2 = wx * cb + wy * sb >> 10;
					final int yy2 = -wy * cb + wx * sb >> 10;
					// wheel inside the body
					if ((yy2 > -(h >> 1)) && (yy2 < (h >> 1))
							&& (xx2 > -(w >> 1)) && (xx2 < (w >> 1))) {
						// Stronger hits replace weaker ones per wheel; the base part is capped at
						// 128.
						wallHits[n] = (force * factor >> 10) + (force > 128 ? 128 : force);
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
		
		for (int wheel = 0; wheel < 4; ++wheel) {
			// Same wheel layout as in checkHit: indices 0,1 front, 2,3 rear.
			int wx = carX + ((-sinA * carDims[1] * (((wheel >> 1) << 1) - 1)) + (cosA * carDims[0] * (((wheel & 1) << 1) - 1)) >> 11);
			int wy = carY + ((cosA * carDims[1] * (((wheel >> 1) << 1) - 1)) + (sinA * carDims[0] * (((wheel & 1) << 1) - 1)) >> 11);
			int col = wx >> 8;
			int row = wy >> 8;
			// Wheels off the map read the nearest border tile.
			col = col < 0 ? 0 : (col >= trackWidth ? trackWidth-1 : col);
			row = row < 0 ? 0 : (row >= trackHeight ? trackHeight-1 : row);
			byte tile = terrainMap[row * trackWidth + col];
			// Empty tiles (-1) are read as tile 0, as they are drawn.
			if (tile == -1) tile = 0;
			final byte surface = surfaceMap[row * trackWidth + col];
			// position within the tile
			wx &= 0xff;
			wy &= 0xff;
			
			if (surface == 0) {
				// Surface 0 is a hole, far below any ground.
				wheelTarget[wheel] = -1024;
			} else if (surface < 8) {
				wheelTarget[wheel] = surface << 8;
			} else {
				// slope: base height plus a ramp in one of 8 directions
				final int base = (((surface - 8) >> 3) + 1) << 8;
				final int slope = (surface - 8) & 7;
				int height;
				if (slope == 0) {
					height = base + (255 - wy);
				} else if (slope == 1) {
					height = base + ((wx + 255 - wy) >> 1);
				} else if (slope == 2) {
					height = base + wx;
				} else if (slope == 3) {
					height = base + ((wx + wy) >> 1);
				} else if (slope == 4) {
					height = base + wy;
				} else if (slope == 5) {
					height = base + ((wy + 255 - wx) >> 1);
				} else if (slope == 6) {
					height = base + (255 - wx);
				} else {
					height = base + ((510 - wx - wy) >> 1);
				}
				wheelTarget[wheel] = height;
			}

			// tiles split in two classes: pick the half the wheel is on
			if (tileInfo[tile *3] != 0) {
				int side = 1;
				if (tileInfo[tile *3] == 1) {
					if (wx > wy) side = 2;
				} else if (tileInfo[tile *3] == 2) {
					if (wx > 256 - wy) side = 2;
				} else {
					final byte[] circleCentres = midlet.readBytes(17294, 32);
					final int dx = wx + ((circleCentres[(tileInfo[tile *3] - 3) << 1] << 8) - 896);
					final int dy = wy + ((circleCentres[((tileInfo[tile *3] - 3) << 1) + 1] << 8) - 896);
					// 802816 is 896 squared, the circle's radius in tile units.
					if ((dx * dx) + (dy * dy) > 802816) side = 2;
				}
				tileClasses[wheel] = tileInfo[(tile *3) + side];
			} else tileClasses[wheel] = tileInfo[(tile *3) + 1];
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
		
		int acceleration = 0;
		int steering = 0;
		boolean skidMark = false;
		
		final int backupX = carX;
		final int backupY = carY;
		final int backupCosA = cosA;
		final int backupSinA = sinA;
		
		final boolean brake = midlet.keyStates[keyMap[2]]
			|| midlet.keyStates[keyMap[3]]
			|| ((speed > 256) && (midlet.keyStates[keyMap[8]] || midlet.keyStates[keyMap[9]]));
		final boolean accelerate;
		if ((midlet.progressFlags & 4) != 0) {
			accelerate = !brake;
		} else {
			accelerate = (midlet.keyStates[keyMap[0]] || midlet.keyStates[keyMap[1]]) && !brake;
		}
		final boolean moveLeft = midlet.keyStates[keyMap[4]]
			|| midlet.keyStates[keyMap[5]]
			|| ((speed > 256) && midlet.keyStates[keyMap[8]]);
		final boolean moveRight = midlet.keyStates[keyMap[6]]
			|| midlet.keyStates[keyMap[7]]
			|| ((speed > 256) && midlet.keyStates[keyMap[9]]);
		
		if (!airborne) {
			// rear wheels' grip
			int rearGrip = (accelerate ? 6 : 9) * (colorTable[tileClasses[2] + 9] + colorTable[tileClasses[3] + 9] + 384) >> 10;
			// Above 128 damage the acceleration sometimes fails, more often as damage rises.
			if ((damage > 128) && (damage > random(256))) {
				rearGrip -= random(rearGrip + 1);
			}
			if (accelerate) {
				// Acceleration fades toward a top speed of 12288.
				acceleration = (12288 - speed) * rearGrip >> 8;
				if (speed < 3072) skidMark = true;
			} else if (brake) {
				acceleration = -((speed + 3840) * rearGrip >> (speed > 0 ? 7 : 8));
			}
			// stabilise low speeds to 0
			if ((acceleration == 0) && (speed < 128) && (speed > -128)) {
				acceleration = -speed;
			}
		}
		
		// front wheels' grip limits the turn rate
		final int frontGrip = 6 * (colorTable[tileClasses[0] + 9] + colorTable[tileClasses[1] + 9] + 384) >> 10;
		// Turn rate grows with speed, but only half as fast when reversing.
		final int turnRate = speed > 0 ? speed >> 7 : -speed >> 8;
		final int turn = turnRate < frontGrip ? turnRate : frontGrip;
		if (!airborne) {
			if (moveLeft) steering -= turn * (speed > 0 ? 1 : -1);
			if (moveRight) steering += turn * (speed > 0 ? 1 : -1);
			// damaged car steers randomly
			if ((damage > 64) && (damage > random(256))) {
				steering += random(turn | 1) - (turn >> 1);
			}
			// Braking against the direction of travel doubles steering and leaves tyre marks.
			if (acceleration * speed < 0) {
				steering <<= 1;
				skidMark = true;
			} else if ((acceleration <= 128) && (steering != 0) && (random(3) == 2)) {
				skidMark = true;
			}
		}
		
		// Keeps heading in -180..180 for the gate direction tests below.
		if (heading > 180) heading -= 360;
		else if (heading < -180) heading += 360;
		
		speed += acceleration;
		
		if (steering != 0) {
			heading += steering;
			sinA = sinDeg(heading);
			cosA = cosDeg(heading);
			final int drag = steering >> 2;
			if (speed > drag) speed -= drag;
			else if (speed < -drag) speed += drag;
		}

		if (!airborne) {
			// friction of the four tiles
			speed = speed * (1024 - (24 * (colorTable[tileClasses[0] + 9]
							+ colorTable[tileClasses[1] + 9]
							+ colorTable[tileClasses[2] + 9]
							+ colorTable[tileClasses[3] + 9] + 768) >> 11)) >> 10;
		}
		// Speed times the 1024 trig scale shifted by 16 gives map units: speed 64 moves 1 unit per
		// frame straight on.
		carX += sinA * speed >> 16;
		carY -= cosA * speed >> 16;
		updateWheelTiles();
		
		// tyre tracks, drawn into the tile buffer
		if (skidMark && (random(3) != 2)) {
			final Graphics tracks = backBuffer.getGraphics();
			// The tile buffer starts at the view's whole-tile corner, so positions are taken
			// relative to that corner.
			final int oldPx = (backupX - (viewOffX & 0xffffff00)) * 16 >> 8;
			final int oldPy = (backupY - (viewOffY & 0xffffff00)) * 16 >> 8;
			final int px = (carX - (viewOffX & 0xffffff00)) * 16 >> 8;
			final int py = (carY - (viewOffY & 0xffffff00)) * 16 >> 8;
			final int back = (carDims[1] * 3) >> 2;
			// 0xff00ff in the color table means no tracks on that surface.
			if (colorTable[tileClasses[3] + 0] != 0xff00ff) {
				tracks.setColor(colorTable[tileClasses[3] + 0]);
				tracks.drawLine(oldPx + ((-backupSinA * back + backupCosA * carDims[0]) >> 15),
					oldPy + ((backupCosA * back + backupSinA * carDims[0]) >> 15),
					px + ((-sinA * back + cosA * carDims[0]) >> 15),
					py + ((cosA * back + sinA * carDims[0]) >> 15));
			}
			if (colorTable[tileClasses[2] + 0] != 0xff00ff) {
				tracks.setColor(colorTable[tileClasses[2] + 0]);
				tracks.drawLine(oldPx + ((-backupSinA * back - backupCosA * carDims[0]) >> 15),
					oldPy + ((backupCosA * back - backupSinA * carDims[0]) >> 15),
					px + ((-sinA * back - cosA * carDims[0]) >> 15),
					py + ((cosA * back - sinA * carDims[0]) >> 15));
			}
		}
		
		//
		// collisions: wheels hitting higher ground, then cars and pedestrians
		//
		
		boolean collision = false;
		// A wheel meeting ground more than 128 higher counts as a wall hit.
		for (int i = 0; i < 4; ++i) wallHits[i] = (wheelTarget[i] > (wheelSmoothed[i] + 0x80)) ? 0x80 : 0;
		
		// While spinning, obstacles are checked only when the car is low enough to touch them.
		if (!airborne
			|| (wheelSmoothed[0] + wheelSmoothed[1] + wheelSmoothed[2] + wheelSmoothed[3] < wheelTarget[0] + wheelTarget[1] + wheelTarget[2] + wheelTarget[3] + 1024)) {

			for (int n = 0, p = 0; n < obstacleCount; ++n, p += 6) {
				final int dims = obstacles[p + 0] * 7;
				checkHit(obstacles[p + 1], obstacles[p + 2], obstacles[p + 3],
						carDims[dims +0], carDims[dims +1], carDims[dims +2], obstacles[p + 4]);
			}
		
			for (int n = 0, p = 0; n < hazardCount; ++n, p += 6) {
				if (hazards[p + 0] != -1) {
					final int dims = hazards[p +0] * 6;
					
					if (hazards[p +3] != 0) {
						// a hit pedestrian flies away until its animation ends
						hazards[p +1] += hazards[p +4];
						hazards[p +2] += hazards[p +5];
						// A hit pedestrian disappears after twice its frame count.
						if (++hazards[p +3] >= (pedDims[dims +3] * pedDims[dims +4]) << 1) {
							hazards[p +0] = -1;
						}
					} else if (checkHit(hazards[p +1], hazards[p +2], 0,
							pedDims[dims +0], pedDims[dims +1], pedDims[dims +2], 0)) {
						hazards[p +3] = 1;
						damage += 1;
						if (midlet.vibrateTicks < 1) midlet.vibrateTicks = 1;
						final int absSpeed = (speed > 0 ? speed : -speed);
						hazards[p +4] = (((hazards[p +1] - carX) * absSpeed >> 6) + (sinA * speed >> 8)) >> 9;
						hazards[p +5] = (((hazards[p +2] - carY) * absSpeed >> 6) - (cosA * speed >> 8)) >> 9;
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
			for (int wheel = 0; wheel < 4; ++wheel) {
				if (wallHits[wheel] != 0) {
					speed = (speed * 250) >> 8;
					// Side hits turn the car away from the side that hit; wheels 1 and 2 turn it
					// the other way.
					heading += (1 + turn) * ((wheel != 1) && (wheel != 2) ? 1 : -1);
					sinA = sinDeg(heading);
					cosA = cosDeg(heading);
					carX = (carX + backupX) >> 1;
					carY = (carY + backupY) >> 1;
					damage += ((speed > 0 ? speed : -speed) * wallHits[wheel]) >> 18;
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
		
		if (!airborne) {
			int fallingWheels = 0;
			for (int i = 0; i < 4; ++i) {
				// Small height steps are taken at once; a larger drop marks the wheel as falling.
				if ((wheelTarget[i] < wheelSmoothed[i] + 128) && (wheelTarget[i] > wheelSmoothed[i] - 128)) {
					wheelSmoothed[i] = wheelTarget[i];
				} else if (wheelSmoothed[i] > wheelTarget[i]) {
					fallingWheels |= (1 << i);
				}
			}
			// If both wheels of either axle fall, the car leaves the ground and starts spinning.
			if (((fallingWheels & 3) != 3) && ((fallingWheels & 12) != 12)) {
				final int average = wheelSmoothed[0] + wheelSmoothed[1] + wheelSmoothed[2] + wheelSmoothed[3] >> 2;
				for (int i = 0; i < 4; ++i) {
					if ((wheelSmoothed[i] > wheelTarget[i]) && (wheelSmoothed[i] > average)) wheelSmoothed[i] -= 64;
					else if ((wheelSmoothed[i] < wheelTarget[i]) && (wheelSmoothed[i] < average)) wheelSmoothed[i] += 64;
				}
			} else {
				airborne = true;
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
			int groundedWheels = 0;
			for (int i = 0; i < 4; ++i) {
				if (wheelSmoothed[i] < wheelTarget[i]) {
					++groundedWheels;
					if (wheelSmoothed[i] > wheelTarget[i] - 128) wheelSmoothed[i] = wheelTarget[i];
				}
			}
			
			// Falling far below ground, into a hole, destroys the car.
			if ((wheelSmoothed[0] + wheelSmoothed[1] + wheelSmoothed[2] + wheelSmoothed[3]) < 1024) {
				damage += 256;
				if (midlet.vibrateTicks < 15) midlet.vibrateTicks = 15;
			} else if (groundedWheels > 2) {
				// landed
				if (spinVel < 0) damage += spinVel * spinVel * 6 >> 8;
				airborne = false;
				spinVel = 0;
				if (midlet.vibrateTicks < 8) midlet.vibrateTicks = 8;
			} else spinVel -= 2;
		}
		
		//
		// track objects
		//
		
		for (int index = 0, pos = 0; index < objectCount; ++index, pos += 11) {
			if ((objects[pos +0] >= 0) && (objects[pos +0] <= frameTick)) {
				final int type = objects[pos +2] >> 8;
				// an object activated this frame closes the still open gates
				if (((type == 5) || (type == 3))
						&& (objects[pos +0] == frameTick)
						&& (objects[pos +5] != 0)) {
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
				switch (type) {
					case 3: {
						// gate; result 2 is passed correctly, 0 wrongly, 1 half
						int result = -1;
						switch (objects[pos +4]) {
							case 9: {
								// pedestrian group: passed when one of them is hit
								boolean hit = false;
								for (int h = objects[pos +6]; h <= objects[pos +7]; ++h) {
									hit |= hazards[h*6 +3] == 1;
								}
								if (hit) result = 2;
								break;
							}
							case 11: {
								// keep close to a moving car
								boolean away = false;
								final int ob = objects[pos +6];
								final int dx = carX - obstacles[ob*6 +1] >> 4;
								final int dy = carY - obstacles[ob*6 +2] >> 4;
								if (dx * dx + dy * dy >= 20736) {
									objects[pos +7] = 0;
									away = true;
								} else {
									--objects[pos +7];
								}
								// The car must stay near the moving car for the whole count;
								// leaving ends the gate as failed.
								if (objects[pos +7] <= 0) result = away ? 0 : 2;
								break;
							}
							default: {
								final int x0 = objects[pos +6];
								final int y0 = objects[pos +7];
								final int x1 = objects[pos +8];
								final int y1 = objects[pos +9];
								final boolean wasInside = backupX >= x0 && backupX <= x1 && backupY >= y0 && backupY <= y1;
								final boolean inside = carX >= x0 && carX <= x1 && carY >= y0 && carY <= y1;
								switch (objects[pos +4]) {
									case 0:
										if (wasInside && !inside) result = (speed < 0) ? 2 : 0;
										break;
									case 1:
										if (wasInside && !inside) result = heading < 135 && heading > -135 ? 0 : 2;
										break;
									case 2:
										if (wasInside && !inside) result = heading >= -135 && heading <= -45 ? 2 : 0;
										break;
									case 3:
										if (wasInside && !inside) result = heading >= -45 && heading <= 45 ? 2 : 0;
										break;
									case 4:
										if (wasInside && !inside) result = heading >= 45 && heading <= 135 ? 2 : 0;
										break;
									case 5:
										// stop inside the zone
										if (inside && (speed < 256) && (speed > -256)) {
											result = 2;
											break;
										}
										if (wasInside && !inside) result = 0;
										break;
									case 6:
										// cross the zone without taking damage
										if (!wasInside && inside) {
											objects[pos +10] = damage;
											break;
										}
										if (wasInside && !inside) result = (damage != objects[pos +10]) ? 1 : 2;
										break;
									case 7:
										// timed zone, explodes when the time runs out
										if (--objects[pos +10] <= 0) {
											if (objects[pos +5] == 0) {
												objects[pos +5] = -1;
												completeObject(index);
											} else if (inside) {
												result = 2;
												// Explosion radius is a third of the box's diagonal.
												final int radius2 = ((y1 - y0) * (y1 - y0) + (x1 - x0) * (x1 - x0)) / 9;
												final int dx = carX - (x1 + x0 >> 1);
												final int dy = carY - (y1 + y0 >> 1);
												final int dist2 = dx * dx + dy * dy;
												if (dist2 < radius2) {
													damage += ((radius2 - dist2) << 7) / radius2;
													spinVel += (radius2 - dist2) * 48 / radius2;
													airborne = true;
												}
											} else {
												result = 0;
											}
											if (midlet.vibrateTicks < 15) midlet.vibrateTicks = 15;
										}
										break;
									case 8:
										// leave the zone heading the given direction
										if (wasInside && !inside) {
											result = cosDeg(objects[pos +10]) * cosA + sinDeg(objects[pos +10]) * sinA >= 0 ? 2 : 0;
										}
										break;
									default:
										break;
								}
								break;
							}
						}
						if (result != -1) {
							completeObject(index);
							// Points are split by result: 2 scores all, 1 half, 0 none.
							progressGood += objects[pos +5] * result >> 1;
							progressBad += objects[pos +5] - (objects[pos +5] * result >> 1);
							objects[pos +5] = result;
						}
						break;
					}
					case 4:
					case 6: {
						// line crossing
						if ((carX == backupX) && (carY == backupY)) break;
						final int dx = (carX - objects[pos +4]) >> 4;
						final int dy = (carY - objects[pos +5]) >> 4;
						final int oldDx = (backupX - objects[pos +4]) >> 4;
						final int oldDy = (backupY - objects[pos +5]) >> 4;
						final int lx = (objects[pos +6] - objects[pos +4]) >> 4;
						final int ly = (objects[pos +7] - objects[pos +5]) >> 4;
						// Sign change of the cross product means the car crossed the line; the dot
						// test then checks it crossed between the ends.
						if (((dx * ly - dy * lx) >> 8) * ((oldDx * ly - oldDy * lx) >> 8) <= 0) {
							final int along = dx * lx + dy * ly;
							final int oldAlong = oldDx * lx + oldDy * ly;
							final int len2 = lx * lx + ly * ly;
							if ((along < 0 && oldAlong < 0) || (along > len2 && oldAlong > len2)) break;
							completeObject(index);
							if (type == 6) {
								// Checkpoint lines reset the remaining time.
								countdown = objects[pos +8];
							}
						}
						break;
					}
					case 5: {
						// radius
						final int dx = carX - objects[pos +4];
						final int dy = carY - objects[pos +5];
						final int radius = objects[pos +6];
						if (dx * dx + dy * dy <= radius * radius) {
							completeObject(index);
						}
						break;
					}
					case 7: {
						// moving car scripted turn
						final int car = objects[pos +4] * 6;
						final int duration = objects[pos +7];
						final int elapsed = frameTick - objects[pos +0];
						if (elapsed >= duration) {
							obstacles[car +5] += objects[pos +6];
							obstacles[car +3] = obstacles[car +5];
							obstacles[car +4] = objects[pos +8];
							completeObject(index);
							break;
						}
						// Speed eases from the current value to the target over the turn.
						final int carSpeed = obstacles[car +4] + (objects[pos +8] - obstacles[car +4]) * elapsed / duration;
						if (elapsed < (duration >> 1)) {
							// Heading turns by field 5 in the first half, then on to field 6 in
							// the second.
							obstacles[car +3] = obstacles[car +5] + objects[pos +5] * elapsed * 2 / duration;
						} else {
							obstacles[car +3] = obstacles[car +5] + objects[pos +5]
									+ (objects[pos +6] - objects[pos +5]) * (elapsed * 2 - duration) / duration;
						}
						obstacles[car +1] += sinDeg(obstacles[car +3]) * carSpeed >> 16;
						obstacles[car +2] -= cosDeg(obstacles[car +3]) * carSpeed >> 16;
						break;
					}
					default:
						break;
				}
			} else if ((objects[pos +0] == -2) && ((objects[pos +2] >> 8) == 3) && (objects[pos +4] == 7) && (objects[pos +10] < 20)) {
				// explosion animation
				++objects[pos +10];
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
				final int type = objects[x +2] >> 8;
				if ((type == 5) || (type == 6) || (type == 4) || ((type == 3) && (objects[x +5] != 0))) {
					// close the still open gates
					for (int y = 0, i = 0; y < objectCount; ++y, i += 11) {
						final int otherType = objects[i +2] >> 8;
						if ((((otherType == 5) && (type == 5))
								|| ((otherType == 3) && (objects[i +4] != 11) && (objects[i +5] != 0)))
								&& (objects[i +0] >= 0) && (objects[i +0] < frameTick)) {
							completeObject(y);
							if (otherType == 3) {
								progressBad += objects[i +5];
								objects[i +5] = 0;
							}
						}
					}
					// A pedestrian gate whose targets are all already hit cannot be passed and
					// counts as missed.
					if ((type == 3) && (objects[x +4] == 9)) {
						boolean allHit = true;
						for (int i = objects[x +6]; i <= objects[x +7]; ++i) {
							allHit &= (hazards[(i*6) +3] != 0);
						}
						if (allHit) {
							completeObject(k);
							progressBad += objects[x +5];
							objects[x +5] = 0;
						}
					}
				} else if (type == 8) {
					finished = true;
				} else if (type == 11) {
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
			int part = n / 6000;
			timeChars[timeCharCount++] = (char) ('0' + part / 10);
			timeChars[timeCharCount++] = (char) ('0' + part % 10);
			++timeCharCount; // separator
		}
		int part = (n / 100) % 60;
		timeChars[timeCharCount++] = (char) ('0' + part / 10);
		timeChars[timeCharCount++] = (char) ('0' + part % 10);
		++timeCharCount; // separator
		part = n % 100;
		timeChars[timeCharCount++] = (char) ('0' + part / 10);
		timeChars[timeCharCount++] = (char) ('0' + part % 10);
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
		
		for (int index = 0; index < timeCharCount; ++index) {
			if (timeChars[index] == ':') {
				g.setClip(x, y, 6, 7);
				g.drawImage(fontImage, x - 11, y, Graphics.TOP | Graphics.LEFT);
				x += 6;
			} else {
				g.setClip(x, y, 5, 7);
				g.drawImage(fontImage, x - 11 - 6 - (timeChars[index] - '0') * 5, y, Graphics.TOP | Graphics.LEFT);
				// Digits after a separator get one extra pixel of spacing.
				x += 5 + ((index % 3 == 0) ? 1 : 0);
			}
		}
		g.setClip(0, 0, 176, 183);
	}
	

	/**
	 * sine of an angle in degrees, scaled by 1024; the x component of a heading
	 */
	public final int sinDeg(int an) {
		
		int term;
		int total;

		while (an > 180) an -= 360;
		while (an < -180) an += 360;
		
		// reduce to [-45..45]
		if (an > 135) return sinDeg(180 - an);
		else if (an > 45) return cosDeg(an - 90);
		else if (an < -135) return -sinDeg(an + 180);
		else if (an < -45) return -cosDeg(an + 90);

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
	public final int cosDeg(int an) {
		
		int term;
		int total;

		while (an > 180) an -= 360;
		while (an < -180) an += 360;
		
		// reduce to [-45..45]
		if (an > 135) return -cosDeg(180 - an);
		else if (an > 45) return sinDeg(90 - an);
		else if (an < -135) return -cosDeg(an + 180);
		else if (an < -45) return sinDeg(90 + an);

		// degrees to radians, scaled by 1024
		an = an * 143 >> 3;

		// Taylor series
		term = (an * an) >> 11;  total = 1024 - term;
		term = (((term * an) / 3) >> 10) * an >> 12;  total += term;

		return total - ((((term * an) / 5) >> 10) * an / 6 >> 10);
	}
	
	
	/** generate a 0-based pseudo random number below the parameter */
	public static int random(final int bound) { return (random.nextInt() & 0x00ffffff) % bound; }

	public final void paint(final Graphics g) { midlet.paint(g); }
	
	/**
	 * poll key states, and update values accordingly
	 */
	public final void pollKeys() {
		
		if ((midlet.screenState == 11) || (midlet.screenState == 10)) {
			// directions are read from the game key states while racing
			final int gameKeys = getKeyStates();
			// Game key bits set a press, clear ones a release, so held directions repeat every
			// poll.
			if ((gameKeys & UP_PRESSED) != 0) keyPressEvents[12] = true;
			else keyReleaseEvents[12] = true;
			if ((gameKeys & DOWN_PRESSED) != 0) keyPressEvents[13] = true;
			else keyReleaseEvents[13] = true;
			if ((gameKeys & LEFT_PRESSED) != 0) keyPressEvents[14] = true;
			else keyReleaseEvents[14] = true;
			if ((gameKeys & RIGHT_PRESSED) != 0) keyPressEvents[15] = true;
			else keyReleaseEvents[15] = true;
		}
		for (int n = 0; n < 19; ++n) {
			// A press seen this poll wins over a release, so a short tap is still seen once.
			if (keyPressEvents[n]) {
				keyPressEvents[n] = false;
				midlet.keyStates[n] = true;
			} else if (keyReleaseEvents[n]) {
				midlet.keyStates[n] = false;
			}
		}
		repaint();
	}
	
	/**
	 * record a key event
	 * @param keyCode key code
	 * @param pressed whether or not key is down
	 */
	public final void mapKey(final int keyCode, final boolean pressed) {
		int key = -1;
		if (keyCode == '0') key = 0;
		else if (keyCode == '1') key = 1;
		else if (keyCode == '2') key = 2;
		else if (keyCode == '3') key = 3;
		else if (keyCode == '4') key = 4;
		else if (keyCode == '5') key = 5;
		else if (keyCode == '6') key = 6;
		else if (keyCode == '7') key = 7;
		else if (keyCode == '8') key = 8;
		else if (keyCode == '9') key = 9;
		else if (keyCode == '*') key = 11;
		else if (keyCode == '#') key = 10;
		else if (keyCode == 22) key = 18;
		else if (keyCode == 21) key = 17;
		else {
			switch (getGameAction(keyCode)) {
				case UP: key = 12; break;
				case LEFT: key = 14; break;
				case RIGHT: key = 15; break;
				case DOWN: key = 13; break;
				case FIRE: key = 16; break;
			}
		}
		if (key != -1) {
			// while racing, directions come from pollKeys
			if (((midlet.screenState == 11) || (midlet.screenState == 10))
				&& ((key == 12) || (key == 13) || (key == 14) || (key == 15)
					|| (key == 2) || (key == 4) || (key == 6) || (key == 8))) return;
			keyReleaseEvents[key] = !pressed;
			if (pressed) keyPressEvents[key] = true;
		}
	}
	
	public final void keyPressed(final int k) { mapKey(k, true); }
	
	public final void keyReleased(final int k) { mapKey(k, false); }

}
