/*
 * Runs a phone game's MIDlet: it holds the shared game state, loads packed resources and saved
 * progress, builds each menu or race screen and paints it. The constructor allocates buffers and
 * starts a Timer that fires the GameTimer task every 83 ms. setScreen(1) must run before any menu
 * screen, because it loads the two resource blobs, the tables, the border images, the saved record
 * and the full string table that later screens read. Each later setScreen call clears the widgets,
 * reads a layout table of three-short entries, and hands it to layoutMenu to build widgets and a
 * scroll bar. paint then draws according to screenState, and saveProgress writes the whole
 * progress record back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most fields are public, so other classes of the game read and write this state directly.
 */
public class StuntmanMIDlet extends MIDlet {
	public RaceCanvas gameCanvas;
	public GameTimer gameLoop;
	public Timer timer;
	public Display display;
	public boolean paused;
	/**
	 * One flag per key, 19 in all. consumeKeys clears them together.
	 */
	public boolean[] keyStates;
	/**
	 * Holds -1 while setScreen builds a screen, so paint's switch matches no case until the build
	 * ends.
	 */
	public byte screenState;
	public Font[] fonts;
	/**
	 * In menus, slot 0 is the scroll track and slot 1 the scroll thumb, and layout entry k uses
	 * slot k + 2. Race and result screens use slot 0 for the scrolling message and slot 1 for the
	 * corner text.
	 */
	public Widget[] uiItems;
	public Image leftBorderImage;
	public Image leftShadowImage;
	public Image topBorderImage;
	public Image bottomBorderImage;
	public Image scrollTrackImage;
	public Image scrollThumbImage;
	public Sprite[] panels;
	public Image tileImage;
	/**
	 * Index 2 holds /r0 and index 0 holds /r1. loadImage and readBytes turn one flat resource
	 * offset into an index and a position in one of these arrays.
	 */
	public byte[][] rawData;
	/**
	 * Eight ints per track, read at trackIndex * 8 + 6 and + 7. Index 72 is the count of extra
	 * strings that follow the first 115 in the text resource.
	 */
	public int[] trackTable;
	public char[] textChars;
	/**
	 * String i occupies textChars from textOffsets[i] up to textOffsets[i + 1], exclusive.
	 */
	public short[] textOffsets;
	public int[] slotValues;
	/**
	 * This array and the three int arrays after it are indexed by trackIndex - 1, so track 0 has
	 * no entry. A nonzero bestAttempts value marks a completed track.
	 */
	public byte[] percents;
	public int[] bestTimes;
	public int[] bestAttempts;
	public int[] attempts;
	/**
	 * Bit 1 turns the music off. Bit 2 is set when track 0 is passed. Bits 8 and 16 pick option
	 * labels, and bits 4 and 8 are also checked in screen 7.
	 */
	public byte progressFlags;
	/**
	 * Bit n is set once track n has been entered.
	 */
	public byte unlockedMask;
	public byte[] counters;
	/**
	 * When it is 1, the next menu paint redraws the whole screen instead of just the highlight.
	 */
	public int redrawFlag;
	public int contentHeight;
	public int keypadEntry;
	/**
	 * scrollStart and scrollEnd are in eighths of the screen height, since paint multiplies them
	 * by 183 and shifts right by 3. The highlight is drawn only when both are 0.
	 */
	public int scrollEnd;
	public int scrollStart;
	public int highlightMode;
	public int scrollPos;
	public int selectedIndex;
	public int scrollTarget;
	public int selectedY;
	public short[] layoutData;
	/**
	 * busy and painting keep state updates and paint from overlapping. paint waits while either
	 * one is set.
	 */
	public boolean busy;
	public boolean painting;
	public Player music;
	public int vibrateTicks;
	public boolean vibrating;
	/**
	 * 32 slots of 32 bytes each, laid out as described at screen 29.
	 */
	public byte[] saveData;
	/**
	 * The first 8 bytes hold time characters and a zero-ended number follows from byte 8. It is
	 * built in screen 30 and read in screens 31 and 32.
	 */
	public byte[] opponent;
	public boolean bonusUnlocked;
	/**
	 * Index into saveData slots. Screen 29 treats -1 and 32 as no slot.
	 */
	public int selectedSlot;
	public Image titleImage;
	public Image footerImage;
	public StuntmanMIDlet() {
		paused = true;
		screenState = -1;
		uiItems = new Widget[32];
		panels = new Sprite[2];
		vibrateTicks = 0;
		saveData = new byte[1024];
		opponent = new byte[32];
		// Runs collection before the large buffer allocations so they get as much heap as
		// possible.
		System.gc();
		rawData = new byte[3][];
		// The buffer sizes must equal the resource sizes, because loadResources fills them with
		// readFully.
		rawData[2] = new byte[6392];
		rawData[0] = new byte[26938];
		percents = new byte[8];
		bestTimes = new int[8];
		bestAttempts = new int[8];
		attempts = new int[8];
		counters = new byte[3];
		slotValues = new int[5];
		keyStates = new boolean[19];
		fonts = new Font[3];
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		gameCanvas = new RaceCanvas(this);
		display = Display.getDisplay(this);
		for (int index = 0; index < 32; index++) {
			uiItems[index] = new Widget(this, 0, 0);
		}
		gameLoop = new GameTimer(this);
		// The first screen is built before the timer starts, so the first tick already finds a
		// screen.
		setScreen(0);
		timer = new Timer();
		// An 83 ms period gives about 12 ticks per second. The same task instance runs on every
		// tick.
		timer.schedule(gameLoop, 0L, 83L);
	}
	/**
	 * Synchronized, so the write goes through the object's monitor.
	 */
	public synchronized void setBusy(boolean value) {
		busy = value;
	}
	/**
	 * Any failure is swallowed. A missing resource leaves trackTable null, and later calls that
	 * read it would then fail.
	 */
	public void loadResources() {
		try {
			System.gc();
			InputStream inputStream = this.getClass().getResourceAsStream("/r0");
			new DataInputStream(inputStream).readFully(rawData[2]);
			inputStream.close();
			inputStream = this.getClass().getResourceAsStream("/r1");
			new DataInputStream(inputStream).readFully(rawData[0]);
			inputStream.close();
			System.gc();
			// 292 bytes give 73 big-endian ints, indices 0 to 72, so trackTable[72] is the last
			// entry.
			trackTable = this.readIntArray(17326, 292);
		} catch (Exception exception) {
		}
		System.gc();
	}
	public void initGraphics() {
		Graphics graphicsContext;
		// 11 bytes of default key settings. A saved record read below overwrites them.
		gameCanvas.keyMap = readBytes(17618, 11);
		tileImage = loadImage(5263, 1129);
		topBorderImage = createFilledImage(176, 7, 0);
		graphicsContext = topBorderImage.getGraphics();
		// Each 8-pixel column is clipped and shows tile x 6 to 13, because the tile is drawn 6 px
		// left of the column. For example, at columnIndex 16 the tile is drawn at x 10 and the
		// clip 16 to 24 exposes tile columns 6 to 13.
		for (int columnIndex = 0; columnIndex < 176; columnIndex += 8) {
			graphicsContext.setClip(columnIndex, 0, 8, 7);
			graphicsContext.drawImage(tileImage, columnIndex - 6, 0, Graphics.TOP | Graphics.LEFT);
		}
		bottomBorderImage = createFilledImage(176, 5, 0);
		graphicsContext = bottomBorderImage.getGraphics();
		for (int columnIndex = 0; columnIndex < 176; columnIndex += 8) {
			graphicsContext.setClip(columnIndex, 0, 8, 5);
			// Drawn at y -15, so the 5-pixel strip shows tile rows 15 to 19.
			graphicsContext.drawImage(tileImage, columnIndex - 6, -15, Graphics.TOP | Graphics.LEFT);
		}
		leftBorderImage = createFilledImage(6, 183, 0);
		graphicsContext = leftBorderImage.getGraphics();
		for (int rowIndex = 0; rowIndex < 183; rowIndex += 8) {
			graphicsContext.setClip(0, rowIndex, 6, 8);
			// Each 8-row band shows tile rows 7 to 14 from tile x 0 to 5.
			graphicsContext.drawImage(tileImage, 0, rowIndex - 7, Graphics.TOP | Graphics.LEFT);
		}
		leftShadowImage = createFilledImage(3, 183, 0);
		graphicsContext = leftShadowImage.getGraphics();
		for (int rowIndex = 0; rowIndex < 183; rowIndex += 8) {
			graphicsContext.setClip(0, rowIndex, 3, 8);
			graphicsContext.drawImage(tileImage, -14, rowIndex - 7, Graphics.TOP | Graphics.LEFT);
		}
		scrollTrackImage = createFilledImage(10, 183, 0);
		graphicsContext = scrollTrackImage.getGraphics();
		// Repeats a 13-pixel block from tile x 17 to 26 down the full height.
		for (int rowIndex = 0; rowIndex < 183; rowIndex += 13) {
			graphicsContext.setClip(0, rowIndex, 10, 13);
			graphicsContext.drawImage(tileImage, -17, rowIndex, Graphics.TOP | Graphics.LEFT);
		}
		scrollThumbImage = createFilledImage(12, 183, 0);
		graphicsContext = scrollThumbImage.getGraphics();
		// Every 1-pixel row copies tile row 3 from tile x 27 to 38, which gives a uniform vertical
		// strip.
		for (int rowIndex = 0; rowIndex < 183; ++rowIndex) {
			graphicsContext.setClip(0, rowIndex, 12, 1);
			graphicsContext.drawImage(tileImage, -27, rowIndex - 3, Graphics.TOP | Graphics.LEFT);
		}
		try {
			// With false, opening fails when no record store exists yet. The exception is
			// swallowed and the defaults stay.
			RecordStore recordStore = RecordStore.openRecordStore("Stuntman0", false);
			ByteArrayInputStream savedData = new ByteArrayInputStream(recordStore.getRecord(1));
			recordStore.closeRecordStore();
			// The two header bytes must be 1 and 120, as written by saveProgress. Otherwise the
			// record is ignored. The reads below must follow the write order exactly.
			if (savedData.read() == 1 && (savedData.read() & 255) == 120) {
				progressFlags = (byte) savedData.read();
				unlockedMask = (byte) savedData.read();
				savedData.read(counters);
				savedData.read(gameCanvas.keyMap);
				savedData.read(percents);
				for (int slotIndex = 0; slotIndex < 8; ++slotIndex) {
					// Rebuilds each big-endian int from four bytes. Each byte is masked with 255
					// so that sign extension of high bytes does not leak into the upper bits.
					bestTimes[slotIndex] = (savedData.read() & 255) << 24 | (savedData.read() & 255) << 16
							| (savedData.read() & 255) << 8 | (savedData.read() & 255);
					bestAttempts[slotIndex] = (savedData.read() & 255) << 24 | (savedData.read() & 255) << 16
							| (savedData.read() & 255) << 8 | (savedData.read() & 255);
					attempts[slotIndex] = (savedData.read() & 255) << 24 | (savedData.read() & 255) << 16
							| (savedData.read() & 255) << 8 | (savedData.read() & 255);
				}
				savedData.read(saveData);
				bonusUnlocked = savedData.read() == 1;
			}
			savedData.close();
		} catch (Exception exception) {
		}
	}
	/**
	 * With titleOnly true it reads only the first string. Otherwise it reads 115 + trackTable[72]
	 * strings, so loadResources must have run first.
	 */
	public void loadText(boolean titleOnly) {
		System.gc();
		try {
			if (textChars == null) {
				// Allocated once and reused. All strings together must fit in 11776 chars, or the
				// copy throws and the remaining strings are not loaded.
				textChars = new char[11776];
			}
			if (titleOnly)
				textOffsets = new short[2];
			else
				textOffsets = new short[115 + trackTable[72] + 1];
			InputStream stream = null;
			// Default text resource filename for language detection fallback
			String textFile = "/englishtext";
			String locale = System.getProperty("microedition.locale");
			if (locale != null && locale.length() >= 2) {
				String language = locale.substring(0, 2);
				if (language.equals("fr")) {
					// French
					textFile = "/frenchtext";
				} else if (language.equals("it")) {
					// Italian
					textFile = "/italiantext";
				} else if (language.equals("de")) {
					// German
					textFile = "/germantext";
				} else if (language.equals("es")) {
					// Spanish
					textFile = "/spanishtext";
					// Only Spanish probes its resource here. If the file exists, the opened stream
					// is kept and is not reopened below.
					stream = this.getClass().getResourceAsStream(textFile);
					if (stream == null) {
						// Columbian Spanish
						textFile = "/columbian-spanishtext";
					}
				} else if (language.equals("pt")) {
					// Brazilian Portuguese
					textFile = "/brazilian-portuguesetext";
				}
			}
			// Opens the chosen language file, or the Colombian variant when the Spanish probe
			// failed. English is the fallback when that resource is absent.
			if (stream == null)
				stream = this.getClass().getResourceAsStream(textFile);
			if (stream == null)
				stream = this.getClass().getResourceAsStream("/englishtext");
			DataInputStream textStream = new DataInputStream(stream);
			int count = titleOnly ? 1 : 115 + trackTable[72];
			for (int index = 0; index < count; ++index) {
				// Each string is a length-prefixed modified-UTF-8 entry, appended directly after
				// the previous one.
				char[] chars = textStream.readUTF().toCharArray();
				System.arraycopy(chars, 0, textChars, textOffsets[index], chars.length);
				textOffsets[index + 1] = (short) (textOffsets[index] + chars.length);
			}
			stream.close();
		} catch (Exception exception) {
		}
		System.gc();
	}
	/**
	 * Deletes the store before writing, so the store again holds only the single new record.
	 * initGraphics reads that record as number 1.
	 */
	public void saveProgress() {
		try {
			RecordStore.deleteRecordStore("Stuntman0");
		} catch (Exception exception) {
		}
		System.gc();
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The record has 1147 bytes: 2 header bytes, 1 flag byte, 1 mask byte, 3 counters, 11
			// keyMap bytes, 8 percents, 96 bytes of slot ints, 1024 bytes of saveData and 1 bonus
			// byte.
			outputStream.write(1);
			outputStream.write(120);
			outputStream.write(progressFlags);
			outputStream.write(unlockedMask);
			outputStream.write(counters);
			outputStream.write(gameCanvas.keyMap);
			outputStream.write(percents);
			for (int slotIndex = 0; slotIndex < 8; ++slotIndex) {
				// write(int) keeps only the low 8 bits, so the shifts emit big-endian bytes. For
				// example, 0x00012345 becomes 00 01 23 45.
				outputStream.write(bestTimes[slotIndex] >> 24);
				outputStream.write(bestTimes[slotIndex] >> 16);
				outputStream.write(bestTimes[slotIndex] >> 8);
				outputStream.write(bestTimes[slotIndex]);
				outputStream.write(bestAttempts[slotIndex] >> 24);
				outputStream.write(bestAttempts[slotIndex] >> 16);
				outputStream.write(bestAttempts[slotIndex] >> 8);
				outputStream.write(bestAttempts[slotIndex]);
				outputStream.write(attempts[slotIndex] >> 24);
				outputStream.write(attempts[slotIndex] >> 16);
				outputStream.write(attempts[slotIndex] >> 8);
				outputStream.write(attempts[slotIndex]);
			}
			outputStream.write(saveData);
			outputStream.write(bonusUnlocked ? 1 : 0);
			outputStream.close();
			byte[] savedData = outputStream.toByteArray();
			RecordStore recordStore = RecordStore.openRecordStore("Stuntman0", true);
			recordStore.addRecord(savedData, 0, savedData.length);
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}
	/**
	 * Reports whether any key flag was set and clears every flag in the same pass.
	 */
	public boolean consumeKeys() {
		boolean keysPressed = false;
		for (int keyIndex = 0; keyIndex < 19; ++keyIndex) {
			keysPressed |= keyStates[keyIndex];
			keyStates[keyIndex] = false;
		}
		return keysPressed;
	}
	public void startApp() {
		display.setCurrent(gameCanvas);
		display.flashBacklight(40000000);
		paused = false;
		// Forces a full menu repaint after resuming.
		redrawFlag = 1;
	}
	public void pauseApp() {
		paused = true;
		redrawFlag = 1;
		// Screen 11 also pauses the race canvas.
		if (screenState == 11)
			gameCanvas.paused = true;
	}
	public void destroyApp(boolean unconditional) {
		pauseApp();
		timer.cancel();
		this.notifyDestroyed();
	}
	/**
	 * Builds a screen in three steps: reset the shared widgets, build the screen-specific content,
	 * then set screenState, save if leaving screen 11, and start or stop the music. Some cases
	 * redirect by calling setScreen recursively and returning at once.
	 */
	public void setScreen(int newScreen) {
		byte oldScreen = screenState;
		// kind 0 marks a widget as unused, and paint reads uiItems[0].kind to tell whether a
		// scroll bar exists.
		for (int widgetIndex = 0; widgetIndex < 32; ++widgetIndex) {
			uiItems[widgetIndex].kind = 0;
			uiItems[widgetIndex].image = null;
			uiItems[widgetIndex].text = null;
			uiItems[widgetIndex].lineWidths = null;
			uiItems[widgetIndex].fontIndices = null;
		}
		for (int panelIndex = 0; panelIndex < 2; ++panelIndex)
			panels[panelIndex] = null;
		System.gc();
		// Pending key presses are dropped, except when leaving screen 10, where they are kept for
		// the next screen.
		if (screenState != 10)
			consumeKeys();
		if (screenState == 9)
			gameCanvas.runGc();
		gameLoop.frameCount = 0;
		gameLoop.lastTickTime = 0;
		screenState = -1;
		switch (newScreen) {
		// Falls through on purpose: after loading everything, screen 1 shows its image like
		// screens 0 to 3.
		case 1:
			loadResources();
			gameCanvas.loadTables();
			initGraphics();
			loadText(false);
		case 0:
		case 2:
		case 3:
		case 4:
			// Screen 4 draws nothing itself and goes straight to screen 5.
			if (newScreen == 4) {
				setScreen(newScreen + 1);
				return;
			}
			if (newScreen == 0) {
				// The title-only text holds only the first string, which is enough for the title
				// shown before the full text is loaded.
				loadText(true);
				createTextSpriteById(0, 2, 176, 0xFFFFFF, 0, 1);
				uiItems[0].setImage(createTextSpriteById(0, 2, 176, 0xFFFFFF, 0, 1));
				gameLoop.frameCount = 36;
			} else if (newScreen == 1) {
				uiItems[0].setImage(loadImage(3580, 775));
			} else if (newScreen == 2) {
				uiItems[0].setImage(loadImage(2716, 864));
			} else if (newScreen == 3) {
				uiItems[0].setImage(loadImage(0, 2716));
			}
			break;
		case 5:
			// Drops the buffer filled from /r0. The images in that offset range are loaded by
			// screens 1 to 3 before this point.
			rawData[2] = null;
			// 48 bytes give 24 shorts, which are 8 entries of (text id, middle value, type). Type
			// sits in the low 4 bits of the third short and alignment flags in the high 4.
			layoutData = readShortArray(17629, 48);
			if ((progressFlags & 2) == 0) {
				// Without bit 2, entries 2 and 3 become type 2, drawn in the dim colour. paint
				// never selects type 2 entries.
				layoutData[8] = 2;
				layoutData[11] = 2;
			}
			layoutData[0] = 20;
			layoutMenu();
			if ((progressFlags & 2) != 0)
				scrollTarget = scrollPos = uiItems[4].getContentHeight() + 8;
			break;
		case 6:
			gameCanvas.unloadTrack();
			layoutData = readShortArray(17707, 42);
			for (int slotIndex = 0; slotIndex < 5; ++slotIndex) {
				int levelUnlocked;
				// A slot is open if it is the first one or the previous track has been completed.
				if (slotIndex == 0 || bestAttempts[slotIndex - 1] != 0)
					levelUnlocked = 1;
				else
					levelUnlocked = 0;
				// Text 6 with its %N replaced by the slot number, for example slot 0 shows 1.
				char[] levelText = substituteNumber(textChars, textOffsets[6], textOffsets[7], slotIndex + 1);
				uiItems[slotIndex + 1 + 2].setImage(createLabel(levelText, 0, levelText.length, 158, levelUnlocked != 0 ? 0xEDCD9E
						: 0xB08C61, 0x744D25, 0));
				// The type of entry slot + 1, whose widget is uiItems[slot + 3]. These prebuilt
				// labels survive layoutMenu only where the table holds -1 as the text id.
				layoutData[3 * (slotIndex + 1) + 2] = (short) (levelUnlocked != 0 ? 1 : 2);
			}
			layoutMenu();
			break;
		case 7:
			// An early track that has never been entered skips this menu and starts the race.
			if (gameCanvas.trackIndex <= 5
					&& (unlockedMask & 1 << gameCanvas.trackIndex) == 0) {
				setScreen(9);
				return;
			}
			layoutData = readShortArray(17677, 30);
			if (gameCanvas.trackIndex > 5) {
				// The middle values written here (17 or 5) equal screen numbers. This class does
				// not read them itself.
				layoutData[13] = 17;
				if (trackTable[gameCanvas.trackIndex * 8 + 6] != 0)
					layoutData[5] = 2;
			}
			if (gameCanvas.trackIndex == 0) {
				layoutData[13] = 5;
				layoutData[11] = 2;
			}
			layoutMenu();
			// When neither bit 4 nor bit 8 is set, entry 2's middle value becomes 27. This is done
			// after layoutMenu, which does not read middle values.
			if ((progressFlags & 12) == 0)
				layoutData[7] = 27;
			// && binds tighter than ||. The jump applies when the track has been entered before,
			// or when a later track has been attempted.
			if ((unlockedMask & 1 << gameCanvas.trackIndex) != 0
					|| gameCanvas.trackIndex > 5
					&& attempts[gameCanvas.trackIndex - 1] != 0)
				scrollTarget = scrollPos = uiItems[3].getContentHeight() + 8;
			break;
		case 8:
			char[] attemptsText = String
					.valueOf(attempts[gameCanvas.trackIndex - 1])
					.toCharArray();
			uiItems[4].setImage(createTextSprite(attemptsText, 0, attemptsText.length, 0, 154, 0xA48E5F,
					0xFFFFFF, 1));
			// Time, percent and best attempts exist only after a completion. Otherwise one blank
			// widget stands in for all three values.
			if (bestAttempts[gameCanvas.trackIndex - 1] != 0) {
				gameCanvas.formatTime(bestTimes[gameCanvas.trackIndex - 1], true);
				uiItems[6].setImage(createTextSprite(gameCanvas.timeChars, 0, gameCanvas.timeCharCount,
						0, 154, 0xA48E5F, 0xFFFFFF, 1));
				char[] percentText = new StringBuffer().append(
						String.valueOf(percents[gameCanvas.trackIndex - 1])).append("%")
						.toString().toCharArray();
				uiItems[8].setImage(createTextSprite(percentText, 0, percentText.length, 0, 154,
						0xA48E5F, 0xFFFFFF, 1));
				char[] bestAttemptsText = String.valueOf(
						bestAttempts[gameCanvas.trackIndex - 1]).toCharArray();
				uiItems[10].setImage(createTextSprite(bestAttemptsText, 0, bestAttemptsText.length,
						0, 154, 0xA48E5F, 0xFFFFFF, 1));
			} else {
				char[] blankText = new char[1];
				blankText[0] = ' ';
				uiItems[6].setImage(createTextSprite(blankText, 0, 1, 0, 154, 0xA48E5F, 0xFFFFFF, 1));
				uiItems[8].setImage(uiItems[6]);
				uiItems[10].setImage(uiItems[6]);
			}
			layoutData = readShortArray(17779, 60);
			layoutMenu();
			break;
		case 9:
			if ((unlockedMask & 1 << gameCanvas.trackIndex) == 0) {
				// Marks the track as entered and saves straight away, so screen 7 goes to its menu
				// next time.
				unlockedMask |= 1 << gameCanvas.trackIndex;
				saveProgress();
			}
			panels[0] = new Sprite(this, 8431, 416);
			panels[1] = new Sprite(this, 8847, 128);
			slotValues[0] = -1;
			slotValues[1] = -1;
			// Picks this track's string in the part of the text table after the first 115 fixed
			// strings.
			slotValues[4] = 115 + trackTable[gameCanvas.trackIndex * 8 + 7];
			gameCanvas.runGc();
			gameCanvas.loadTrack(false);
			// Set before the tick, so the tick runs with the race screen already active.
			screenState = (byte) newScreen;
			gameLoop.tick();
			char[] cornerText;
			// Values below 10 are shown as a number in text 94. Otherwise text 30 + (value - 10)
			// is inserted, for example 12 selects text 32.
			if (gameCanvas.keyMap[10] < 10) {
				cornerText = substituteNumber(textChars, textOffsets[94], textOffsets[95],
						gameCanvas.keyMap[10]);
			} else {
				int textId = 30 + gameCanvas.keyMap[10] - 10;
				char[] rankText = new char[textOffsets[textId + 1] - textOffsets[textId]];
				System.arraycopy(textChars, textOffsets[textId], rankText, 0, rankText.length);
				cornerText = substituteString(textChars, textOffsets[94], textOffsets[95], rankText);
			}
			uiItems[1].setImage(createTextSprite(cornerText, 0, cornerText.length, 0, 176, 0,
					0xFFC000, 1));
			break;
		case 10:
			// Track 0 has no statistics slot, so only other tracks count an attempt.
			if (gameCanvas.trackIndex != 0)
				++attempts[gameCanvas.trackIndex - 1];
			gameCanvas.loadTrack(true);
			panels[0] = new Sprite(this, 8975, 298);
			panels[1] = new Sprite(this, 9273, 387);
			break;
		case 12:
		case 13:
			if (newScreen == 12) {
				// A track with no checkpoints counts as 100%. The result passes only if it reaches
				// the target in gameCanvas.targetPercent.
				byte progressPercent = gameCanvas.totalCheckpoints == 0 ? 100
						: (byte) (gameCanvas.progressGood * 100 / gameCanvas.totalCheckpoints);
				if (progressPercent >= gameCanvas.targetPercent) {
					if (gameCanvas.trackIndex == 0)
						progressFlags |= 2;
					else if (bestAttempts[gameCanvas.trackIndex - 1] == 0) {
						bestAttempts[gameCanvas.trackIndex - 1] = attempts[gameCanvas.trackIndex - 1];
						percents[gameCanvas.trackIndex - 1] = progressPercent;
						bestTimes[gameCanvas.trackIndex - 1] = gameCanvas.frameTick;
					} else {
						if (progressPercent > percents[gameCanvas.trackIndex - 1])
							percents[gameCanvas.trackIndex - 1] = progressPercent;
						if (gameCanvas.frameTick < bestTimes[gameCanvas.trackIndex - 1])
							bestTimes[gameCanvas.trackIndex - 1] = gameCanvas.frameTick;
					}
				}
			}
			int messageId = 46;
			if (newScreen == 13) {
				// Result 13 shows text 10 when damage exceeds 256 and text 11 otherwise.
				if (gameCanvas.damage > 256)
					messageId = 10;
				else
					messageId = 11;
			}
			panels[0] = new Sprite(this, 8431, 416);
			panels[1] = new Sprite(this, 8847, 128);
			// The message is wrapped to the width left between the two panel sprites.
			uiItems[0].setImage(createTextSpriteById(messageId, 2, 172 - panels[0].width
					- panels[1].width, 0xFFFFFF, 0, 1));
			// Starts the message scroll that paint advances. paint sets it to -1 when the message
			// is done.
			slotValues[3] = 0;
			break;
		case 14:
			layoutData = readShortArray(17749, 30);
			// Each of bits 1, 16 and 8 selects text 85 when set and 84 when clear. That word then
			// replaces %N in texts 83, 111 and 90.
			int stateIndex = (progressFlags & 1) != 0 ? 85 : 84;
			char[] soundText = new char[textOffsets[stateIndex + 1] - textOffsets[stateIndex]];
			System.arraycopy(textChars, textOffsets[stateIndex], soundText, 0, soundText.length);
			soundText = substituteString(textChars, textOffsets[83], textOffsets[84], soundText);
			uiItems[4].setImage(createLabel(soundText, 0, soundText.length, 158, 0xEDCD9E, 0x744D25, 0));
			stateIndex = (progressFlags & 16) != 0 ? 85 : 84;
			char[] vibrateText = new char[textOffsets[stateIndex + 1] - textOffsets[stateIndex]];
			System.arraycopy(textChars, textOffsets[stateIndex], vibrateText, 0, vibrateText.length);
			vibrateText = substituteString(textChars, textOffsets[111], textOffsets[112], vibrateText);
			uiItems[5].setImage(createLabel(vibrateText, 0, vibrateText.length, 158, 0xEDCD9E, 0x744D25, 0));
			stateIndex = (progressFlags & 8) != 0 ? 85 : 84;
			char[] controlsText = new char[textOffsets[stateIndex + 1] - textOffsets[stateIndex]];
			System.arraycopy(textChars, textOffsets[stateIndex], controlsText, 0, controlsText.length);
			controlsText = substituteString(textChars, textOffsets[90], textOffsets[91], controlsText);
			uiItems[3].setImage(createLabel(controlsText, 0, controlsText.length, 158, 0xEDCD9E, 0x744D25, 0));
			layoutMenu();
			break;
		case 17:
			gameCanvas.unloadTrack();
			layoutData = readShortArray(18019, 30);
			// Entries 1 to 3 are type 1 when tracks 1, 3 and 5 are completed (array indices 0, 2
			// and 4), and type 6 otherwise.
			for (int starIndex = 0; starIndex < 3; ++starIndex)
				layoutData[3 * (starIndex + 1) + 2] = (short) ((bestAttempts[starIndex << 1] != 0
						? 1
						: 6));
			layoutMenu();
			break;
		case 18:
			// For example, trackIndex 7 gives bossLevel 3, which checks bestAttempts[2].
			int bossLevel = 2 * (gameCanvas.trackIndex - 5 - 1) + 1;
			// Three entries when that level is not yet completed (header, info line, button), and
			// two otherwise.
			layoutData = new short[bestAttempts[bossLevel - 1] == 0 ? 9 : 6];
			layoutData[0] = 20;
			layoutData[2] = 0;
			int itemCount = 1;
			if (bestAttempts[bossLevel - 1] == 0) {
				char[] labelText = substituteNumber(textChars, textOffsets[37], textOffsets[38], bossLevel);
				uiItems[itemCount + 2].setImage(createTextSprite(labelText, 0, labelText.length, 0, 154,
						0xA48E5F, 0xFFFFFF, 1));
				layoutData[itemCount * 3] = -1;
				layoutData[itemCount * 3 + 2] = 5;
				++itemCount;
			}
			layoutData[itemCount * 3] = 5;
			layoutData[itemCount * 3 + 1] = 17;
			layoutData[itemCount * 3 + 2] = 1;
			layoutMenu();
			break;
		case 20:
			int checkpointCount = 0;
			int checkpointSlot = 0;
			int objectIndex = 0;
			// Counts the objects that get a result row. This test must match the second loop's
			// tests so the rows fit in layoutData. Objects are 11 ints each.
			while (checkpointSlot < gameCanvas.objectCount) {
				if (((gameCanvas.objects[objectIndex + 0] >= 0 && gameCanvas.objects[objectIndex
						+ 0] <= gameCanvas.frameTick) || gameCanvas.objects[objectIndex + 0] == -2)
						&& gameCanvas.objects[objectIndex + 2] >> 8 == 3
						&& gameCanvas.objects[objectIndex + 5] != -1)
					++checkpointCount;
				++checkpointSlot;
				objectIndex += 11;
			}
			// 12 shorts hold four entries: header, time label, time value and final button. The
			// optional percent rows add four more entries, and each counted object adds one.
			layoutData = new short[12 + (oldScreen == 12
					&& gameCanvas.totalCheckpoints != 0 ? 12 : 0) + checkpointCount * 3];
			layoutData[0] = 45;
			layoutData[2] = 0;
			layoutData[3] = 12;
			layoutData[5] = 3;
			layoutData[6] = -1;
			layoutData[8] = 5;
			gameCanvas.formatTime(gameCanvas.frameTick, true);
			uiItems[4].setImage(createTextSprite(gameCanvas.timeChars, 0, gameCanvas.timeCharCount,
					0, 154, 0xA48E5F, 0xFFFFFF, 1));
			int row = 3;
			Sprite resultSprite = new Sprite(this, 9660, 199);
			checkpointSlot = 0;
			objectIndex = 0;
			while (checkpointSlot < gameCanvas.objectCount) {
				if (!((gameCanvas.objects[objectIndex + 0] >= 0 && gameCanvas.objects[objectIndex
						+ 0] <= gameCanvas.frameTick) || gameCanvas.objects[objectIndex + 0] == -2)) {
					++checkpointSlot;
					objectIndex += 11;
					continue;
				}
				if (gameCanvas.objects[objectIndex + 2] >> 8 == 3
						&& gameCanvas.objects[objectIndex + 5] != -1) {
					layoutData[row * 3] = -1;
					layoutData[row * 3 + 2] = 3;
					uiItems[row + 2].setImage(createFilledImage(48, 16, 0xA48E5F));
					Graphics markerGraphics = uiItems[row + 2].getGraphics();
					int markerType = gameCanvas.objects[objectIndex + 4];
					// Type 8 is replaced by 16 plus field 10 divided by 90, for example 180 gives
					// 18.
					if (markerType == 8)
						markerType = 16 + gameCanvas.objects[objectIndex + 10] / 90;
					int killed = gameCanvas.objects[objectIndex + 5];
					if (gameCanvas.objects[objectIndex + 0] != -2)
						killed = 0;
					markerGraphics.setClip(0, 0, 16, 16);
					// The icon is taken from sprite column (type & 3) and row (type >> 2), each
					// cell 16 px. For example, type 6 uses cell x 32, y 16.
					gameCanvas.markerSprite.draw(markerGraphics, -((markerType & 3) << 4), -((markerType
							>> 2) << 4));
					markerGraphics.setClip(32, 0, 16, 16);
					// The clip is 32 to 48, so killed 0 shows sprite x 0 to 16 and killed 1 shows
					// x 16 to 32. killed is forced to 0 unless field 0 is -2.
					resultSprite.draw(markerGraphics, 32 - (killed << 4), 0);
					++row;
				}
				++checkpointSlot;
				objectIndex += 11;
			}
			if (oldScreen == 12 && gameCanvas.totalCheckpoints != 0) {
				// "%N%" with a number gives text like 75%.
				char[] placementsFormat = {'%', 'N', '%'};
				layoutData[row * 3] = 19;
				layoutData[row * 3 + 2] = 3;
				++row;
				layoutData[row * 3] = -1;
				layoutData[row * 3 + 2] = 5;
				char[] progressText = substituteNumber(placementsFormat, 0, placementsFormat.length,
						gameCanvas.targetPercent);
				uiItems[row + 2].setImage(createTextSpriteDefault(progressText, 0, 154, 0xA48E5F,
						0xFFFFFF, 1));
				++row;
				layoutData[row * 3] = 13;
				layoutData[row * 3 + 2] = 3;
				++row;
				layoutData[row * 3] = -1;
				layoutData[row * 3 + 2] = 5;
				progressText = substituteNumber(placementsFormat, 0, placementsFormat.length,
						gameCanvas.progressGood * 100 / gameCanvas.totalCheckpoints);
				uiItems[row + 2].setImage(createTextSpriteDefault(progressText, 0, 154, 0xA48E5F,
						0xFFFFFF, 1));
				++row;
			}
			layoutData[row * 3] = 43;
			layoutData[row * 3 + 2] = 1;
			// The final button's middle value depends on how the run ended and on the track. It is
			// 29 after passing track 6, 7 after a failed run, and 28 when tracks 1, 3 or 5 were
			// passed for the first time on this attempt.
			if (gameCanvas.trackIndex == 6 && oldScreen == 12) {
				selectedSlot = 0;
				layoutData[row * 3 + 1] = 29;
			} else if (oldScreen == 13)
				layoutData[row * 3 + 1] = 7;
			else if ((gameCanvas.trackIndex == 1 || gameCanvas.trackIndex == 3
					|| gameCanvas.trackIndex == 5)
					&& bestAttempts[gameCanvas.trackIndex - 1] == attempts[gameCanvas.trackIndex - 1])
				layoutData[row * 3 + 1] = 28;
			else
				layoutData[row * 3 + 1] = gameCanvas.trackIndex == 0 ? (short) 5
						: gameCanvas.trackIndex > 5 ? (short) 17 : (short) 6;
			layoutMenu();
			break;
		case 21:
			layoutData = readShortArray(18049, 42);
			layoutMenu();
			break;
		case 22:
			layoutData = readShortArray(18091, 30);
			layoutMenu();
			break;
		case 23:
			layoutData = readShortArray(18121, 72);
			Sprite markerSprite = new Sprite(this, 7150, 808);
			uiItems[6].setImage(createFilledImage(158, 16, 0xA48E5F));
			Graphics g = uiItems[6].getGraphics();
			g.translate(41, 0);
			for (int iterationIndex = 0; iterationIndex < 4; ++iterationIndex) {
				g.setClip(iterationIndex * 20, 0, 16, 16);
				// Draws four sprite cells from sprite row 48, spaced 20 px apart.
				markerSprite.draw(g, iterationIndex << 2, -48);
			}
			uiItems[8].setImage(createFilledImage(158, 36, 0xA48E5F));
			g = uiItems[8].getGraphics();
			g.translate(41, 0);
			byte[] markerIds = {0, 1, 5, 6, 7, 16, 9, 11};
			for (int iterationIndex = 0; iterationIndex < 8; ++iterationIndex) {
				// Lays out eight icons in two rows of four, 20 px apart, using the cell numbers in
				// markerIds.
				g.setClip((iterationIndex & 3) * 20, (iterationIndex >> 2) * 20, 16, 16);
				markerSprite.draw(g, (iterationIndex & 3) * 20 - ((markerIds[iterationIndex] & 3) << 4),
						(iterationIndex >> 2) * 20 - ((markerIds[iterationIndex] >> 2) << 4));
			}
			Sprite resultIcons = new Sprite(this, 9660, 199);
			uiItems[10].setImage(createFilledImage(158, 16, 0xA48E5F));
			g = uiItems[10].getGraphics();
			g.translate(51, 0);
			for (int iterationIndex = 0; iterationIndex < 3; ++iterationIndex) {
				g.setClip(40 - iterationIndex * 20, 0, 16, 16);
				// Shows three 16-px cells right to left. At i 0 the clip 40 to 56 shows sprite x 0
				// to 16, at i 1 the clip 20 to 36 shows x 16 to 32, and at i 2 the clip 0 to 16
				// shows x 32 to 48.
				resultIcons.draw(g, 40 - iterationIndex * 36, 0);
			}
			layoutMenu();
			break;
		case 24:
			layoutData = readShortArray(18193, 84);
			layoutMenu();
			break;
		case 25:
			layoutData = readShortArray(18277, 24);
			layoutMenu();
			break;
		case 27:
			layoutData = readShortArray(18301, 24);
			layoutMenu();
			if ((progressFlags & 8) != 0)
				scrollTarget = scrollPos = uiItems[3].getContentHeight()
						+ uiItems[4].getContentHeight() + 8;
			break;
		case 28:
			layoutData = readShortArray(18325, 18);
			layoutData[7] = gameCanvas.trackIndex == 0 ? (short) 5
					: gameCanvas.trackIndex > 5 ? (short) 17 : (short) 6;
			layoutMenu();
			break;
		case 29:
			// Each save slot is 32 bytes: 8 time characters, then a zero-ended phone number from byte 8.
			// Time digits sit at bytes 0,1,3,4,6,7, and bytes 2 and 5 are skipped as separators.
			if (selectedSlot != -1 && selectedSlot != 32
					&& saveData[selectedSlot * 32] != 0) {
				// Both values weight the same six characters in the same way, so comparing them
				// compares the times digit by digit.
				int savedTime = saveData[selectedSlot * 32 + 0] * 100000
						+ saveData[selectedSlot * 32 + 1] * 10000
						+ saveData[selectedSlot * 32 + 3] * 1000
						+ saveData[selectedSlot * 32 + 4] * 100
						+ saveData[selectedSlot * 32 + 6] * 10
						+ saveData[selectedSlot * 32 + 7];
				int currentTime = gameCanvas.timeChars[0] * 100000
						+ gameCanvas.timeChars[1] * 10000
						+ gameCanvas.timeChars[3] * 1000
						+ gameCanvas.timeChars[4] * 100
						+ gameCanvas.timeChars[6] * 10
						+ gameCanvas.timeChars[7];
				// A current time that is larger than the saved one leads to 34, and any other
				// leads to 33.
				setScreen(currentTime > savedTime ? 34 : 33);
				return;
			}
			layoutData = readShortArray(18415, 24);
			char[] timeText = substituteString(textChars, textOffsets[97], textOffsets[98], gameCanvas.timeChars);
			uiItems[3].setImage(createTextSpriteDefault(timeText, 0, 158, 0xA48E5F, 0x3F250C, 1));
			layoutMenu();
			break;
		case 30:
			layoutData = readShortArray(18439, 30);
			for (int index = 0; index < 32; ++index)
				opponent[index] = 0;
			for (int index = 0; index < 8; ++index)
				opponent[index] = (byte) gameCanvas.timeChars[index];
			uiItems[4].setImage(createLabel(" ".toCharArray(), 0, 1, 158, 0xEDCD9E, 0x744D25, 0));
			layoutMenu();
			break;
		case 31:
			layoutData = readShortArray(18469, 18);
			int numberLength = 0;
			// The number length is counted up to the first zero byte from offset 8.
			for (int index = 0; opponent[index + 8] != 0; ++index)
				++numberLength;
			String address = new StringBuffer().append(
					new String(opponent, 8, numberLength)).append(":60702").toString();
			char[] challengeTime = new char[8];
			for (int index = 0; index < 8; ++index)
				challengeTime[index] = (char) opponent[index];
			char[] challengeMessage = substituteString(textChars, textOffsets[103], textOffsets[104], challengeTime);
			boolean sent = gameLoop.sendTextMessage(address, new String(challengeMessage));
			// The message sent result picks text 102 or 101 for entry 1.
			layoutData[3] = sent ? (short) 102 : (short) 101;
			layoutMenu();
			break;
		case 32:
			layoutData = readShortArray(18487, 24);
			// "%N2" is replaced before "%N", because substituteString would otherwise match the
			// "%N" inside "%N2" and leave the 2 behind.
			char[] loadPrompt = substituteName(textChars, textOffsets[104], textOffsets[105],
					new String(opponent, 0, 8).toCharArray());
			int loadNumberLength = 0;
			for (int index = 0; opponent[index + 8] != 0; ++index)
				++loadNumberLength;
			loadPrompt = substituteString(loadPrompt, 0, loadPrompt.length,
					new String(opponent, 8, loadNumberLength).toCharArray());
			uiItems[3].setImage(createTextSpriteDefault(loadPrompt, 0, 158, 0xA48E5F,
					0x3F250C, 1));
			layoutMenu();
			break;
		case 33:
			layoutData = readShortArray(18511, 18);
			char[] sendPrompt = substituteName(textChars, textOffsets[107], textOffsets[108],
					new String(saveData, selectedSlot * 32, 8).toCharArray());
			int sendNumberLength = 0;
			for (int index = 0; saveData[selectedSlot * 32 + index + 8] != 0; ++index)
				++sendNumberLength;
			sendPrompt = substituteString(sendPrompt, 0, sendPrompt.length,
					new String(saveData, selectedSlot * 32 + 8, sendNumberLength).toCharArray());
			uiItems[3].setImage(createTextSpriteDefault(sendPrompt, 0, 158, 0xA48E5F, 0x3F250C, 1));
			char[] sendTime = new char[8];
			for (int index = 0; index < 8; ++index)
				sendTime[index] = (char) saveData[selectedSlot * 32 + index];
			char[] challengeText = substituteString(textChars, textOffsets[106], textOffsets[107],
					sendTime);
			gameLoop.sendTextMessage(new String(saveData, selectedSlot * 32 + 8, sendNumberLength),
					new String(challengeText));
			// Removes the slot by moving later slots down one place and zeroing the last 32 bytes,
			// the last of the 32 slots in saveData's 1024 bytes.
			for (int saveIndex = selectedSlot * 32; saveIndex < saveData.length - 32; ++saveIndex)
				saveData[saveIndex] = saveData[saveIndex + 32];
			for (int saveIndex = 0; saveIndex < 32; ++saveIndex)
				saveData[992 + saveIndex] = 0;
			saveProgress();
			layoutMenu();
			break;
		case 34:
			layoutData = readShortArray(18529, 24);
			char[] awardPrompt = substituteName(textChars, textOffsets[108], textOffsets[109],
					new String(saveData, selectedSlot * 32, 8).toCharArray());
			int awardNumberLength = 0;
			for (int index = 0; saveData[selectedSlot * 32 + index + 8] != 0; ++index)
				++awardNumberLength;
			awardPrompt = substituteString(awardPrompt, 0, awardPrompt.length,
					new String(saveData, selectedSlot * 32 + 8, awardNumberLength).toCharArray());
			uiItems[3].setImage(createTextSpriteDefault(awardPrompt, 0, 158, 0xA48E5F, 0x3F250C, 1));
			layoutMenu();
			// Advances to the next slot, so the next visit to screen 29 checks that one.
			++selectedSlot;
			break;
		case 35: // Release the game buffers before loading the title images
			// Set before the title images load. paint uses it to pick which half of the footer
			// image to show.
			highlightMode = 1;
			gameCanvas.backBuffer = null;
			gameCanvas.frontBuffer = null;
			System.gc();
			titleImage = loadImage(12744, 4010);
			footerImage = loadImage(16754, 540);
		default:
			break;
		}
		screenState = (byte) newScreen;
		if (oldScreen == 11)
			saveProgress();
		// Music plays only on menu screens from 5 upward, not on race, result or title screens,
		// and only when bit 1 is clear. On every other screen the player is stopped and freed.
		if (newScreen >= 5 && newScreen != 9 && newScreen != 10 && newScreen != 11 && newScreen != 12 && newScreen != 35
				&& newScreen != 13 && newScreen != 20
				&& (progressFlags & 1) == 0) {
			try {
				if (music == null) {
					// Created once and reused. Stopping it deallocates resources, but the player
					// object is kept.
					music = Manager.createPlayer(this.getClass().getResourceAsStream("IntroTheme1.mid"),
							"audio/midi");
					music.realize();
					music.prefetch();
				}
				// Start is not called again on music that is already playing.
				if (music != null && music.getState() != Player.STARTED) {
					// A loop count of -1 repeats the music without end.
					music.setLoopCount(-1);
					music.start();
				}
			} catch (Exception exception) {
			}
		} else if (music != null) {
			try {
				music.stop();
				music.deallocate();
			} catch (Exception exception) {
			}
		}
	}
	/**
	 * Turns layoutData into widgets and measures the content. Entry k uses uiItems[k + 2], and a
	 * -1 text id keeps a widget that setScreen built beforehand. When the content is taller than
	 * the space left below the headers, it also builds the scroll track and thumb in slots 0 and
	 * 1.
	 */
	public void layoutMenu() {
		int availableHeight = 183;
		int widgetIndex = 0;
		for (int layoutIndex = 0; layoutIndex < layoutData.length; layoutIndex += 3) {
			switch (layoutData[layoutIndex + 2] & 15) {
			case 0:
				if (layoutData[layoutIndex] != -1) {
					uiItems[widgetIndex + 2].setImage(createLabelById(layoutData[layoutIndex], 176, 0xDA9A3C,
							0x744D25, 2));
				}
				// Only type 0 headers reduce the space, by their height plus 2.
				availableHeight -= uiItems[widgetIndex + 2].getContentHeight() + 2;
				break;
			case 1:
				if (layoutData[layoutIndex] != -1) {
					// Entries with any alignment bits get a 72-px label, half width, and others
					// get the full 158 px.
					int labelWidth = (layoutData[layoutIndex + 2] & 240) == 0 ? 158 : 72;
					uiItems[widgetIndex + 2].setImage(createLabelById(layoutData[layoutIndex], labelWidth,
							0xEDCD9E, 0x744D25, 0));
				}
				break;
			case 2:
				if (layoutData[layoutIndex] != -1) {
					uiItems[widgetIndex + 2].setImage(createLabelById(layoutData[layoutIndex], 158, 0xB08C61,
							0x744D25, 0));
				}
				break;
			case 3:
				if (layoutData[layoutIndex] != -1) {
					byte alignment = (layoutData[layoutIndex + 2] & 15) == 3 ? (byte) 1 : (byte) 4;
					uiItems[widgetIndex + 2].setImage(createTextSpriteById(layoutData[layoutIndex], 0, 158,
							0xA48E5F, 0x3F250C, alignment));
				}
				break;
			case 4:
			default:
				break;
			case 5:
				if (layoutData[layoutIndex] != -1) {
					uiItems[widgetIndex + 2].setImage(createTextSpriteById(layoutData[layoutIndex], 0, 154,
							0xA48E5F, 0xFFFFFF, 1));
				}
				// kind 4 marks a value line. Its text was either just built or prepared by
				// setScreen.
				uiItems[widgetIndex + 2].kind = 4;
				break;
			case 6:
				if (layoutData[layoutIndex] != -1) {
					uiItems[widgetIndex + 2].setImage(createLabelById(layoutData[layoutIndex], 158, 0xCEAC7E,
							0x744D25, 0));
				}
				break;
			}
			++widgetIndex;
		}
		// Alignment 16 entries sit beside the previous entry and add no height. For example, two
		// items 20 px high give 6 + 24 + 24 = 54.
		contentHeight = 6;
		widgetIndex = 0;
		for (int layoutIndex = 0; layoutIndex < layoutData.length; layoutIndex += 3) {
			if ((layoutData[layoutIndex + 2] & 15) != 0
					&& (layoutData[layoutIndex + 2] & 240) != 16)
				contentHeight += uiItems[widgetIndex + 2].getContentHeight() + 4;
			++widgetIndex;
		}
		if (contentHeight > availableHeight) {
			uiItems[0].setImage(createFilledImage(10, availableHeight, 0));
			Graphics g = uiItems[0].getGraphics();
			g.setClip(0, 0, 10, 7);
			g.drawImage(tileImage, -27, -8, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, availableHeight - 7, 10, 7);
			// The bottom cap uses the 7 rows just above the end of a 13-row track block. The loop
			// fills between the caps and shortens the last clip to fit.
			g.drawImage(tileImage, -17, availableHeight - 7 - 13, Graphics.TOP | Graphics.LEFT);
			for (int rowIndex = 7; rowIndex < availableHeight - 7; rowIndex += 13) {
				g.setClip(0, rowIndex, 10, rowIndex + 13 > availableHeight - 7 ? availableHeight - 7 - rowIndex
						: 13);
				g.drawImage(tileImage, -17, rowIndex, Graphics.TOP | Graphics.LEFT);
			}
			// The thumb is three quarters of the track scaled by visible over total height. For
			// example, 160 available and 320 content give (146 * 160 / 320) * 3 >> 2 = 54.
			int thumbHeight = (availableHeight - 7 - 7) * availableHeight / contentHeight * 3 >> 2;
			uiItems[1].setImage(createFilledImage(12, thumbHeight, 0));
			g = uiItems[1].getGraphics();
			g.setClip(0, 0, 12, 3);
			g.drawImage(tileImage, -27, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, thumbHeight - 4, 12, 4);
			g.drawImage(tileImage, -27, thumbHeight - 4 - 4, Graphics.TOP | Graphics.LEFT);
			for (int rowIndex = 3; rowIndex < thumbHeight - 4; ++rowIndex) {
				g.setClip(0, rowIndex, 12, rowIndex + 1 > thumbHeight - 4 ? thumbHeight - 4 - rowIndex
						: 1);
				g.drawImage(tileImage, -27, rowIndex - 3, Graphics.TOP | Graphics.LEFT);
			}
		}
		redrawFlag = 1;
		scrollPos = 0;
		scrollTarget = 0;
		selectedIndex = -1;
		highlightMode = 0;
		keypadEntry = 0;
		// With scrollEnd 16, paint offsets items by 16 * 183 >> 3 = 366 px, so they start off
		// screen.
		scrollEnd = 16;
		scrollStart = 0;
	}
	/**
	 * Narrows the text by 9 px for the label frame. fontIndex chooses font 2 when nonzero and font
	 * 0 otherwise, and is also kept in padding.
	 */
	public Widget createLabel(char[] labelText, int startIdx, int endIdx, int maxWidth, int textColor,
			int borderColor, int fontIndex) {
		Widget label = createTextSprite(labelText, startIdx, endIdx, fontIndex != 0 ? 2 : 0,
				maxWidth - 6 - 3, borderColor, textColor, 1);
		label.kind = 3;
		label.padding = fontIndex;
		return label;
	}
	public Widget createLabelById(int textId, int maxWidth, int textColor, int borderColor, int fontIndex) {
		return createLabel(textChars, textOffsets[textId], textOffsets[textId + 1], maxWidth, textColor,
				borderColor, fontIndex);
	}
	/**
	 * Draws only; the one state it changes is the message-scroll end flag in slotValues[3]. The
	 * menu branch repaints everything only when redrawFlag is 1 and otherwise draws just the
	 * pulsing highlight. The message overlay at the end runs for any screen that set
	 * messageScroll.
	 */
	public void paint(Graphics g) {
		int messageScroll = -1;
		if (paused)
			return;
		// Wait until no state update or other paint is in progress
		while (busy || painting) ;
		painting = true;
		g.setClip(0, 0, 176, 183);
		switch (screenState) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			if (screenState != 3 && screenState != 4)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0);
			g.fillRect(0, 0, 176, 183);
			uiItems[0].paint(g, 176 - uiItems[0].getContentWidth() >> 1, 183 - uiItems[0].getContentHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 14:
		case 17:
		case 18:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
			// Keeps scrollPos within 0 to contentHeight - 1.
			if (scrollPos < 0)
				scrollPos = 0;
			else if (scrollPos >= contentHeight)
				scrollPos = contentHeight - 1;
			int headerHeight = 0;
			int menuHeight = 183;
			int menuX = 6;
			if ((layoutData[2] & 15) == 0)
				headerHeight = uiItems[2].getContentHeight() + 2;
			int visibleHeight = menuHeight - headerHeight;
			if (uiItems[0].kind != 0)
				menuX = 0;
			int contentTop = headerHeight + 5;
			if (contentHeight > visibleHeight) {
				int maxScroll = contentHeight - visibleHeight;
				// Scales scrollPos so that reaching the top of the last entry scrolls fully. For
				// example, content 300, visible 183 and a last item 20 high give maxScroll 117 and
				// range 269, so scrollPos 100 scrolls by 43.
				int scrollRange = contentHeight - uiItems[layoutData.length / 3 + 1].getContentHeight()
						- 8 - 3;
				int scrollOffset = scrollPos * maxScroll / scrollRange;
				if (scrollOffset > maxScroll)
					scrollOffset = maxScroll;
				contentTop -= scrollOffset;
			}
			if (redrawFlag == 1) {
				g.setColor(0xA48E5F);
				g.fillRect(0, 0, 176, 183);
				if ((layoutData[2] & 15) == 0)
					uiItems[2].paint(g, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, headerHeight, 176, visibleHeight);
				selectedIndex = -1;
				int widgetIndex = 0;
				int currentY = 0;
				for (int layoutIndex = 0; layoutIndex < layoutData.length; layoutIndex += 3) {
					int itemType = layoutData[layoutIndex + 2] & 15;
					if (itemType != 0) {
						// Items below a screen line set by scrollStart or scrollEnd are pushed
						// sideways by the distance past it, which slides them in or out.
						int topOffset = scrollStart * 183 >> 3;
						if (topOffset + currentY + contentTop <= 183)
							topOffset = 0;
						else
							topOffset = topOffset + currentY + contentTop - 183;
						int bottomOffset = scrollEnd * 183 >> 3;
						if (bottomOffset + currentY + contentTop <= 183)
							bottomOffset = 0;
						else
							bottomOffset = 183 - currentY - contentTop - (scrollEnd
									* 183 >> 3);
						int animOffset = topOffset + bottomOffset;
						// Alignment 32 places the item in the right half, alignment 16 indents it
						// by 4, and any other item is centred in 158 px. For example, width 100
						// adds 29.
						if ((layoutData[layoutIndex + 2] & 240) == 32)
							animOffset += 82;
						else if ((layoutData[layoutIndex + 2] & 240) == 16)
							animOffset += 4;
						else if (uiItems[widgetIndex + 2].getContentWidth() != 158)
							animOffset += 158 - uiItems[widgetIndex + 2].getContentWidth() >> 1;
						uiItems[widgetIndex + 2].paint(g, 3 + menuX + animOffset, currentY
								+ contentTop, Graphics.TOP | Graphics.LEFT);
						// Picks the last selectable item whose top is at or above scrollPos, or
						// the first one when none is chosen yet. Only types 1 and 6 qualify.
						if ((scrollPos >= currentY || selectedIndex == -1) && (itemType == 1
								|| itemType == 6)) {
							int alignment = layoutData[layoutIndex + 2] & 240;
							// In mode 0, items with alignment 16 are skipped. In mode 1, items
							// with alignment 32 are skipped. In any other mode nothing is chosen.
							if (highlightMode != 1 || alignment == 32) {
								if (highlightMode == 0 && alignment != 16) {
									selectedIndex = widgetIndex;
									selectedY = currentY;
								}
							} else {
								selectedIndex = widgetIndex;
								selectedY = currentY;
							}
						}
						if ((layoutData[layoutIndex + 2] & 240) != 16)
							currentY += uiItems[widgetIndex + 2].getContentHeight() + 4;
					}
					++widgetIndex;
				}
				if (uiItems[0].kind != 0) {
					uiItems[0].paint(g, 165, headerHeight, Graphics.TOP | Graphics.LEFT);
					int thumbAvailable = visibleHeight - 7 - 7 - uiItems[1].getContentHeight();
					int scrollRange = contentHeight - uiItems[layoutData.length / 3 + 1].getContentHeight()
							- 8 - 3;
					// Places the thumb in proportion to scrollPos, capped at the bottom of the
					// track.
					int thumbOffset = scrollPos * thumbAvailable / scrollRange;
					if (thumbOffset > thumbAvailable)
						thumbOffset = thumbAvailable;
					uiItems[1].paint(g, 164, headerHeight + 7 + thumbOffset, Graphics.TOP | Graphics.LEFT);
				}
				redrawFlag = 0;
			}
			if (selectedIndex != -1 && scrollEnd == 0 && scrollStart == 0) {
				int widgetIndex = 0;
				int layoutIndex = 0;
				int currentY = 0;
				// Recomputes the selected item's y with the same height rules as the first pass.
				for (; widgetIndex < selectedIndex; ++widgetIndex) {
					if ((layoutData[layoutIndex + 2] & 15) != 0
							&& (layoutData[layoutIndex + 2] & 240) != 16)
						currentY += uiItems[widgetIndex + 2].getContentHeight() + 4;
					layoutIndex += 3;
				}
				// Counts 0 up to 7 and back down over 16 frames. For example, frameCount 10 gives
				// 5. Values 0 to 7 give colours from 0xD1CDB9 to 0xF4FEFF, so no channel carries
				// into the next.
				int fadeValue = gameLoop.frameCount & 15;
				if (fadeValue > 7)
					fadeValue = 15 - fadeValue;
				int alignment = layoutData[layoutIndex + 2] & 240;
				if (alignment == 32)
					menuX += 82;
				else if (alignment == 16)
					menuX += 4;
				// Raises each RGB channel together from the background colour, by (fadeValue + 9)
				// times 0x05070A.
				g.setColor(0xA48E5F + 0x05070A * (fadeValue + 9));
				g.setClip(0, headerHeight, 176, visibleHeight);
				g.drawRect(menuX + 1, currentY - 2 + contentTop, uiItems[widgetIndex
						+ 2].getContentWidth() + 3, uiItems[widgetIndex + 2].getContentHeight() + 3);
				g.drawRect(menuX + 2, currentY - 1 + contentTop, uiItems[widgetIndex
						+ 2].getContentWidth() + 1, uiItems[widgetIndex + 2].getContentHeight() + 1);
			}
			break;
		case 9:
			gameCanvas.renderScene(g, true);
			if (slotValues[0] != -10) {
				gameCanvas.drawMarker(g, slotValues[0], (gameCanvas.camX * 16 >> 8) - 88, (gameCanvas.camY
						* 16 >> 8) - 91);
				// Message scroll on the race screen is measured as slotValues[2] minus
				// slotValues[3].
				messageScroll = slotValues[2] - slotValues[3];
			}
			// The corner text blinks, shown for 8 ticks and hidden for the next 8.
			if (slotValues[0] == -10 || (gameCanvas.frameTick & 15) >= 8)
				break;
			uiItems[1].paint(g, 0, 17 - uiItems[1].getContentHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			break;
		case 10:
			g.setFont(fonts[0]);
			gameCanvas.renderScene(g, false);
			int panelX = 176 - panels[0].width >> 1;
			int panelY = 183 - panels[0].height >> 1;
			panels[0].draw(g, panelX, panelY);
			g.setFont(fonts[0]);
			g.setColor(0xFFFFFF);
			// Track 0 has no attempt counter, so it shows dashes.
			g.drawString(gameCanvas.trackIndex == 0 ? "---" : String.valueOf(
					attempts[gameCanvas.trackIndex - 1]), panelX + 40, panelY + 16, Graphics.TOP | Graphics.LEFT);
			int animFrame = panels[1].height / 3;
			g.setClip(panelX, panelY - animFrame, panels[1].width, animFrame);
			// Steps through three frames from frameCount 20 on, two frames each. For example, 24
			// gives step 2, which is also the cap.
			int animStep = gameLoop.frameCount + 4 - 24 >> 1;
			if (animStep < 0)
				animStep = 0;
			else if (animStep > 2)
				animStep = 2;
			panels[1].draw(g, panelX, panelY - (animStep + 1) * animFrame);
			break;
		case 11:
			g.setFont(fonts[0]);
			gameCanvas.renderScene(g, false);
			break;
		case 12:
		case 13:
			gameCanvas.renderScene(g, true);
			messageScroll = slotValues[3];
			break;
		case 35:// Title Screen
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 176, 183);
			g.drawImage(titleImage, 22, 5, Graphics.TOP | Graphics.LEFT);
			g.setClip(highlightMode == 1 ? 88 : 0, 0, 88, 183);
			g.drawImage(footerImage, 22, 139, Graphics.TOP | Graphics.LEFT);
			break;
		case 15:
		case 16:
		case 19:
		}
		if (messageScroll >= 0) {
			// Panel height grows with the scroll count, for example 2112 gives 8 + 1400 = 1408.
			int panelHeight = 8 + (messageScroll
					* 1400 / 2112);
			int leftHeight = panels[0].height;
			int leftWidth = panels[0].width;
			int rightOffset = panels[1].width;
			int slideOffset = 0;
			// During the first 8 steps the panel slides up from 40 px below, and once the text has
			// scrolled out it slides back down.
			if (messageScroll < 8)
				slideOffset = 40 * (8 - messageScroll) >> 3;
			else if (panelHeight > uiItems[0].getContentHeight() + 40 - 16)
				slideOffset = 40 * (panelHeight - uiItems[0].getContentHeight() - 40
						+ 16) >> 3;
			g.translate(0, slideOffset);
			panels[0].draw(g, 0, 183 - leftHeight);
			panels[1].draw(g, 176 - panels[1].width, 183 - leftHeight);
			g.setColor(0);
			g.drawLine(leftWidth, 142, 176 - rightOffset, 142);
			g.setColor(0xFFFFFF);
			g.fillRect(leftWidth, 143, 176 - leftWidth - rightOffset, 40);
			g.setClip(leftWidth + 1, 144, 176 - leftWidth - rightOffset - 2, 38);
			uiItems[0].paint(g, leftWidth + 2, 183 - panelHeight, Graphics.TOP | Graphics.LEFT);
			// The message ends when the text has passed the window, or when key 5 or key 16 is
			// held after step 10.
			if (panelHeight > uiItems[0].getContentHeight() + 40 - 8
					|| (keyStates[5] || keyStates[16])
					&& messageScroll > 10)
				slotValues[3] = -1;
			g.translate(0, -slideOffset);
		}
		painting = false;

	}
	/**
	 * Offsets below 6392 read the /r0 array, those below 33330 (6392 + 26938) read the /r1 array,
	 * and higher ones read rawData[1]. For example, 12744 reads /r1 from position 6352.
	 */
	public Image loadImage(int resourceOffset, int dataSize) {
		byte[] source;
		int sourceOffset;
		if (resourceOffset < 6392) {
			source = rawData[2];
			sourceOffset = resourceOffset;
		} else if (resourceOffset < 33330) {
			source = rawData[0];
			sourceOffset = resourceOffset - 6392;
		} else {
			source = rawData[1];
			sourceOffset = resourceOffset - 33330;
		}
		byte[] raw = new byte[dataSize];
		System.arraycopy(source, sourceOffset, raw, 0, dataSize);
		return Image.createImage(raw, 0, dataSize);
	}
	public byte[] readBytes(int resourceOffset, int length) {
		byte[] result = new byte[length];
		if (resourceOffset < 6392) {
			System.arraycopy(rawData[2], resourceOffset, result, 0, length);
		} else if (resourceOffset < 33330) {
			System.arraycopy(rawData[0], resourceOffset - 6392, result, 0, length);
		} else {
			System.arraycopy(rawData[1], resourceOffset - 33330, result, 0, length);
		}
		return result;
	}
	/**
	 * length counts bytes and must be even. Each pair is a big-endian short.
	 */
	public short[] readShortArray(int resourceOffset, int length) {
		byte[] bytes = readBytes(resourceOffset, length);
		short[] shortData = new short[length >> 1];
		for (int byteIndex = 0; byteIndex < length; byteIndex += 2) {
			shortData[byteIndex >> 1] = (short) (((bytes[byteIndex] & 255) << 8)
					+ (bytes[byteIndex + 1] & 255));
		}
		return shortData;
	}
	/**
	 * length counts bytes and must be a multiple of 4. Each group is one big-endian int.
	 */
	public int[] readIntArray(int resourceOffset, int length) {
		byte[] bytes = readBytes(resourceOffset, length);
		int[] intData = new int[length >> 2];
		for (int byteIndex = 0; byteIndex < length; byteIndex += 4)
			intData[byteIndex >> 2] = (bytes[byteIndex] & 255) << 24
					| (bytes[byteIndex + 1] & 255) << 16
					| (bytes[byteIndex + 2] & 255) << 8
					| (bytes[byteIndex + 3] & 255);
		return intData;
	}
	public Widget createTextSprite(char[] source, int start, int end, int fontIndex, int maxWidth, int borderColor, int textColor, int alignment) {
		Font font = fonts[fontIndex];
		int charCount = end - start;
		int totalWidth = 0;
		for (int charIndex = 0; charIndex < charCount; charIndex++)
			totalWidth += font.charWidth(source[start + charIndex]);
		// Text wider than maxWidth is wrapped at spaces. Shorter text becomes one line with
		// lineStarts of -1 and charCount.
		if (totalWidth > maxWidth) {
			int lineIndex = -1;
			int spaceWidth = font.charWidth(' ');
			// Sized with room to spare over the expected line count. lineStarts[k + 1] ends line
			// k, as an index into the copied text.
			int[] lineStarts = new int[3 * totalWidth / maxWidth + 3];
			int[] lineWidths = new int[lineStarts.length - 1];
			lineStarts[0] = -1;
			int currentWidth = 0;
			for (int charIndex = 0; charIndex < charCount; charIndex++) {
				if (source[start + charIndex] != ' ')
					currentWidth += font.charWidth(source[start + charIndex]);
				if (charIndex == charCount - 1 || source[start + charIndex] == ' ') {
					if (lineIndex != -1
							&& lineWidths[lineIndex] + currentWidth + spaceWidth <= maxWidth)
						lineWidths[lineIndex] += spaceWidth;
					else
						lineIndex++;
					lineWidths[lineIndex] += currentWidth;
					lineStarts[lineIndex + 1] = charIndex == charCount - 1 ? charIndex + 1 : charIndex;
					currentWidth = 0;
				}
			}
			byte[] fontIndices = new byte[lineIndex + 1];
			for (int styleIndex = 0; styleIndex <= lineIndex; styleIndex++)
				fontIndices[styleIndex] = (byte) fontIndex;
			Widget widget = new Widget(this, 0, 0);
			widget.textWidth = maxWidth;
			widget.text = new char[charCount];
			System.arraycopy(source, start, widget.text, 0, charCount);
			widget.lineStarts = lineStarts;
			widget.lineWidths = lineWidths;
			widget.fontIndices = fontIndices;
			widget.kind = 1;
			widget.textColor = textColor;
			widget.alignment = alignment;
			return widget;
		}
		int[] lineStarts = { -1, charCount };
		byte[] fontIndices = { (byte) fontIndex };
		int[] lineWidths = { totalWidth };
		Widget widget = new Widget(this, 0, 0);
		widget.textWidth = maxWidth;
		widget.text = new char[charCount];
		System.arraycopy(source, start, widget.text, 0, charCount);
		widget.lineStarts = lineStarts;
		widget.lineWidths = lineWidths;
		widget.fontIndices = fontIndices;
		widget.kind = 1;
		widget.textColor = textColor;
		widget.alignment = alignment;
		return widget;
	}
	public Widget createTextSpriteDefault(char[] source, int fontIndex, int maxWidth, int borderColor, int textColor, int alignment) {
		return createTextSprite(source, 0, source.length, fontIndex, maxWidth, borderColor, textColor, alignment);
	}
	public Widget createTextSpriteById(int textId, int fontIndex, int maxWidth, int borderColor, int textColor, int alignment) {
		return createTextSprite(textChars, textOffsets[textId], textOffsets[textId + 1], fontIndex, maxWidth, borderColor, textColor,
				alignment);
	}
	/**
	 * Image.createImage(width, height) gives a mutable image, so callers can draw on it
	 * afterwards.
	 */
	public Image createFilledImage(int width, int height, int color) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		System.gc();
		return image;
	}
	public char[] substituteName(char[] template, int start, int end, char[] text) {
		int length = end - start;
		// Room for the template less the three-char "%N2" marker plus the text; this assumes
		// exactly one marker.
		char[] result = new char[length - 3 + text.length];
		int out = 0;
		for (int i = 0; i < length; i++) {
			if (i < length - 2 && template[start + i] == '%'
					&& template[start + i + 1] == 'N'
					&& template[start + i + 2] == '2') {
				System.arraycopy(text, 0, result, out, text.length);
				out += text.length;
				i += 2;
			} else
				result[out++] = template[start + i];
		}
		return result;
	}
	public char[] substituteString(char[] template, int start, int end, char[] text) {
		int length = end - start;
		// Each "%N" is replaced by text. The size allows for one marker. For example, "%N%" with
		// "75" gives 3 chars: 75%.
		char[] result = new char[length - 2 + text.length];
		int out = 0;
		for (int i = 0; i < length; i++) {
			if (i != length - 1 && template[start + i] == '%'
					&& template[start + i + 1] == 'N') {
				System.arraycopy(text, 0, result, out, text.length);
				out += text.length;
				i++;
			} else
				result[out++] = template[start + i];
		}
		return result;
	}
	public char[] substituteNumber(char[] template, int start, int end, int number) {
		// Uses the decimal form of number, with a leading minus for negative values.
		return substituteString(template, start, end, String.valueOf(number).toCharArray());
	}
}
