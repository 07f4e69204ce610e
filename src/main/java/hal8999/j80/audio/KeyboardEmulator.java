/*
 * Emulates a keyboard matrix of 12 or 15 active-low rows, fed by host key presses, touch panel
 * hits and typed or loaded text. Host key codes go through keymapCodes to packed codes. A packed
 * code either clears bits in keyMatrix directly or starts a timed scan sequence for a special key;
 * in alternate mode handleSequence may instead combine keys into words queued on keyBuffer.
 * getKeyRow answers row reads from the live matrix while keyBuffer is empty, and otherwise from
 * the queued word being played. tick must run regularly, since it advances queued playback, the
 * auto-repeat toggle and the special key sequences.
 */
package hal8999.j80.audio;

import hal8999.util.ChoiceModel;
import hal8999.util.HitIndex;
import hal8999.util.Log;
import emu.j80.Config;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class KeyboardEmulator implements Controller {

	private static final String TAG = "Keyboard";
	private static final String UTIL_TAG = TAG + "[Util]";

	/**
	 * Domain 1 gives three shots/sec choices and domain 0 seven cpm choices from 250 to 3000; any
	 * other domain returns null.
	 */
	public static final ChoiceModel speedOptionFor(int domain) {
		ChoiceModel model = null;
		switch (domain) {
			case 1:
				model = new ChoiceModel(new int[]{5, 10, 20}, "", " shots/sec", -10);
				break;
			case 0:
				model = new ChoiceModel(new int[]{250, 300, 375, 500, 750, 1500, 3000}, "", " cpm", 500);
				break;
		}
		return model;
	}

	/**
	 * Indexed by the upper 16 bits of a key code, 0 to 31. An entry with any bit in 0xf000 makes
	 * handleSequence push bits 4..11 as one byte at once. Otherwise bits 4..11 pick a matrixLookup
	 * row and the low nibble a column.
	 */
	private final static int keyCodeRemap[] =
			{
					64272, 15, 31, 47, 64323, 63, 79, 86,
					64289, 111, 127, 143, 159, 175, 64340, 191,
					207, 223, 232, 255, 64306, 271, 279, 303,
					309, 335, 64031, 64047, 64063, 64079, 64095, 64271,
			};

	// key combinations for sequence mode, 9 entries per first key
	private final static int matrixLookup[] =
			{
					-16720182, -16720181, -16720180, -16720179, -16720178, 33611467, -1, -1, -1,
					-16777034, -16777028, -16777032, -16777026, -16777030, 33554625, 50331841, -1, -1,
					-16720192, -16720191, -16720190, -16720189, -16720188, 33611457, 33611459, 57028, -1,
					-16734260, -16734004, -16777012, -16733492, -16733236, 33554636, -1, -1, -1,
					-16720202, -16720201, -16720200, -16720199, -16720198, 33611447, -1, -1, -1,
					-16777014, -16777013, -16777012, -16777011, -16777010, 33554635, -1, -1, -1,
					-5448004, -16720196, -5382468, -5579076, -5316932, 33611452, -1, -1, -1,
					-16777034, -16777033, -16777032, -16777031, -16777030, 33554615, -1, -1, -1,
					-16777049, -16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1,
					-16777009, -16777008, -16777007, -16777006, -16777005, 33554640, -1, -1, -1,
					-16777019, -16777018, -16777017, -16777016, -16777015, 33554630, -1, -1, -1,
					-16719926, -16719925, -16719924, -16719923, -16719922, 33611723, -1, -1, -1,
					-16734280, -16734024, -16777032, -16733512, -16733256, 33554616, -1, 184, -1,
					-16777001, -16777000, -16776999, -16776998, -16776997, 33554648, -1, -1, -1,
					-16777029, -16777028, -16777027, -16777026, -16777025, 33554620, 50331836, -1, -1,
					-16777024, -16777023, -16777022, -16777021, -16777020, 33554625, 33554627, 196, 16777410,
					-5775693, -5710157, -16720205, -5579085, -5513549, 33611443, -1, -1, -1,
					-16776996, -16734029, -16777037, -16733517, -16777050, 16777395, -1, -1, -1,
					-16777049, -16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1,
					-16777004, -16777038, -16777003, -16733518, -16777002, -1, -1, -1, -1,
					-16720197, -16720196, -16720195, -16720194, -16720193, 33611452, -1, -1, -1,
			};

	/**
	 * Read only in sequence state 2, in groups of five chosen by the top byte of pendingBits; the
	 * chosen entry is ORed into pendingBits before its low three bytes are pushed.
	 */
	private final static int shiftMask[] =
			{
					10944512, 11010048, 11075584, 11141120, 11206656, 10944512, 11010048, 0, 11141120,
					11206656, 11272192, 11010048, 11337728, 11141120, 11403264, 11272192, 0, 11337728,
					11141120, 11403264, 11272192, 0, 11337728, 0, 11403264,
			};

	// low 16 bits: key code for a character, high 16 bits: alternative code
	private final static int charCodes[] =
			{
					0, 0, -2113633788, 0, 0, 0, 0, -2105507200, 0, -2096987390, 0, -2096609279,
					-2096101375, 25166208, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 134481924, 1208240132, 134350850,
					1208109058, 155191616, 1174554114, 1174685188, 1174947336, 1175471632, 1176520224, 1178617408, 1182811776,
					1191266049, 1191331586, 17057540, 17319688, 18876176, 92276096, 20971840, 121636672, 67073, 132610, 263684,
					525832, 1050128, 2098720, 4195904, 8390272, 16844545, 16910082, 117704452, 117966600, 1192249104,
					1166034304, 1193297696, 1195394880, 33620481, 1107444226, 1107575300, 1107837448, 1108361744, 1109410336,
					1111507520, 1115701888, 1124156161, 1124221698, 1124352772, 1124614920, 1125139216, 1126187808, 1128284992,
					1132479360, 1140933633, 1140999170, 1141130244, 1141392392, 1141916688, 1142965280, 1145062464, 1149256832,
					1157711105, 1157776642, 1157907716, 84411656, 84935952, 85984544, 88081728, 1199589248, 0, 33686018,
					33817092, 34079240, 34603536, 35652128, 37749312, 41943680, 50397953, 50463490, 50594564, 50856712,
					51381008, 52429600, 54526784, 58721152, 67175425, 67240962, 67372036, 67634184, 68158480, 69207072,
					71304256, 75498624, 83952897, 84018434, 84149508, 1158169864, 1158694160, 1159742752, 1161839105, 0,
					352589060, 352392449, 302518792, 339743808, 302256644, 322966336, 320869152, 386930448, 387979040,
					386406152, 302060033, 356521280, 360715648, 335614977, 319820560, 268701700, 287314208, 285282561,
					268963848, 268570626, 386144004, 285479172, 286265616, 390076224, 276828288, 285348098, 268505089,
					289411392, 335680514, 343938176, 302125570, 336073736, 0, 1730176800, 1695048968, 1696621856, 1729128208,
					1732273984, 1711367681, 1711826440, 1646289440, 1712350736, 1713399328, 1715496512, 1719690880, 1728145153,
					1728210690, 1694786820, 621815056, 638068232, 572531232, 638592528, 639641120, 641738304, 605037584,
					578822784, 587277057, 654583556, 570696196, 620832001, 571482640, 604251140, 604054529, 570958344,
					604120066, 570565122, 621028612, 612377728, 604513288, 606086176, 587342594, 637675010, 655370000,
					587735816, 574628416, 608183360, 637806084, 624960832, 629155200, 587473668, 591405888, 622863648,
					658515776, 589308704, 645932672, 654386945, 654452482, 595600256, 588260112, 656418592, 654845704,
					662710144, 637609473, 620897538, 570499585, 621290760, 285741320, 269488144, 270536736, 272633920,
					304091680, 335811588, 303043088, 306188864, 318903042, 327160704, 319034116, 319296264, 310383232,
					318837505, 336598032, 352457986, 337646624, 353375504, 371201568, 373298752, 377493120, 385947393,
					386012930, 369169921, 0, 0, 0, 0, 0, 0, 0, 0,
			};

	/**
	 * Indexed by ch & 7, so characters 123 to 126 land on entries 3 to 6.
	 */
	private final static String skipSymbols[] =
			{
					null, null, null, "{", "|", "}", "~", null,
			};

	// press and release steps per special key, each list ends with -1
	private final static int keyScanSequences[][] =
			{
					{2175, 1021, -1, 770, 2176, -1},
					{3326, 2239, 2557, 3073, 2306, 2112, -1},
					{3325, 2239, 2555, 3074, 2308, 2112, -1},
					{3323, 2239, 2551, 3076, 2312, 2112, -1},
					{3319, 2239, 2543, 3080, 2320, 2112, -1},
					{3311, 2239, 2527, 3088, 2336, 2112, -1},
					{3295, 2295, -1, 3104, 2056, -1},
					{3263, 2239, 2295, 3136, 2112, 2056, -1},
					{3199, 2295, -1, 3200, 2056, -1},
					{3582, 2495, -1, 3329, 2368, -1},
					{3581, 2495, -1, 3330, 2368, -1},
					{3838, 383, -1, 3585, 384, -1},
					{3837, 383, -1, 3586, 384, -1},
					{3835, 2239, -1, 3588, 2112, -1},
					{3831, 2239, -1, 3592, 2112, -1},
			};

	/**
	 * Host key code (0 to 1023) to packed code, -1 when unmapped. Upper 16 bits hold the sequence
	 * index (255 for none); lower 16 bits hold row << 8 | bit, or 0xff00 | special key index.
	 */
	private int keymapCodes[] = new int[1024];
	/**
	 * One byte per row, active-low: 0xff means no key in the row is down. Row 8 carries kana at
	 * 0x20 and row 10 caps at 0x80.
	 */
	private int keyMatrix[];
	/**
	 * ANDed into row 8 reads by getKeyRow; starts with bits 0x80, 0x40 and 0x10 set, and
	 * toggleShiftLock flips 0x40.
	 */
	private int scanFlags = 0xd0;
	/**
	 * Latched lock bits, 0x20 for row 8 and 0x80 for row 10; 0 means the lock is on, since a
	 * cleared bit reads as pressed.
	 */
	private int kanaBit = 0x20;
	private int capsBit = 0x80;
	/**
	 * 0x80 when cfg.ctrlLock is set, else 0, which makes toggleCapsLock do nothing.
	 */
	private int capsMask;
	/**
	 * Per special key; keymap lines naming a disabled special key are skipped.
	 */
	private boolean keyDisabled[];
	/**
	 * Per special key: 0 idle, 1 to 5 stepping through press entries, 6 held, 7 and up stepping
	 * through release entries, -1 disabled. The entry index is state >>> 1, so most entries are
	 * applied on two ticks in a row.
	 */
	private int keyState[];
	/**
	 * Special keys walked by tick: all 15, or only key 0 without the extra rows.
	 */
	private int keyCount;
	private boolean autoBlasterOn;
	/**
	 * Ticks between flips of the repeat key's bit, 300 / period.
	 */
	private int repeatPeriod;
	/**
	 * Counts down in tick; 0 means auto-repeat is idle.
	 */
	private int repeatCounter;
	/**
	 * The auto-repeat key; loadKeymap resets it to row 9, bit 64, and a keymap line starting with
	 * -1 overrides it.
	 */
	private int repeatRow;
	private int repeatBit;
	private boolean altMode;
	/**
	 * The matrixLookup entry chosen in sequence state 1: up to three byte codes in its low bytes,
	 * plus a shiftMask group in its top byte when a third key is needed.
	 */
	private int pendingBits;
	/**
	 * 0 waits for a first key, 1 for a second, 2 for a third; sequenceKey keeps the first key's
	 * index.
	 */
	private int sequenceState;
	private int sequenceKey;
	private Controller listener;
	private String keymapName;
	private HitIndex touchPanel;
	private ByteQueue keyBuffer = new ByteQueue();
	/**
	 * Row images of the queued word being played; tempValue is row 8 as shown in step 0.
	 */
	private int tempMatrix[];
	private int tempValue;
	/**
	 * Ticks each playback step lasts, set by setDelay.
	 */
	private int delayFrames;
	/**
	 * Ticks left in the current playback step; once it reaches 0, the next getKeyRow loads the
	 * next queued word.
	 */
	private int tempCounter;
	private int tempStep;
	private boolean showSkips;
	private boolean debug;

	public KeyboardEmulator(Config cfg, boolean tabAsCtrlI, boolean extraRows) {
		keyDisabled = new boolean[15];
		keyState = new int[15];
		showSkips = cfg.showSkips;
		capsMask = cfg.ctrlLock ? capsBit : 0;
		// When tabAsCtrlI is false, special key 0 is skipped by keymap loading; its state stays 0,
		// so a raw code can still press it.
		if (!tabAsCtrlI) {
			keyDisabled[0] = true;
		}
		if (extraRows) {
			keyMatrix = new int[15];
			tempMatrix = new int[15];
			keyCount = keyState.length;
		} else {
			keyMatrix = new int[12];
			tempMatrix = new int[12];
			// The sequences of special keys 1 to 14 reach rows 12 to 14, which do not exist here,
			// so they are disabled with state -1 and tick walks only key 0.
			for (int ii = 1; ii < keyState.length; ii++) {
				keyDisabled[ii] = true;
				keyState[ii] = -1;
			}
			keyCount = 1;
		}
		// The sign chooses whether auto-repeat starts on and the magnitude is the period; e.g. -10
		// sets a 30-tick period with auto-repeat left off. A value of 0 divides by zero.
		int re = cfg.kmapReadChoice.selectedValue;
		setRepeat(Math.abs(re), re > 0);
		setDelay(cfg.kmapScanChoice.selectedValue);
		// loadKeymap calls reset(true), which gives the matrix its released starting state.
		loadKeymap(0, cfg.keyFiles[0]);
		touchPanel = new HitIndex(640, 400);
	}

	public final void reset(boolean clearBuffer) {
		// An active playback timer forces the matrix clear, so a key halfway through playback does
		// not stay pressed.
		clearBuffer |= tempCounter > 0;
		sequenceState = 0;
		keyBuffer.clear();
		tempCounter = 0;
		tempStep = 0;
		if (clearBuffer) {
			// After releasing everything, kana and caps are restored from their latches, because
			// they are locks, not held keys.
			Arrays.fill(keyMatrix, 0xff);
			keyMatrix[8] = (keyMatrix[8] & ~0x20) | kanaBit;
			keyMatrix[10] = (keyMatrix[10] & ~0x80) | capsBit;
			// Special keys go back to idle, but disabled ones must keep -1.
			for (int ii = 0; ii < keyState.length; ii++) {
				if (keyState[ii] != -1) {
					keyState[ii] = 0;
				}
			}
			Log.info(TAG, "CLEAR");
		}
	}

	public final void exit() {
		listener = null;
	}

	@Override
	public final void attach(Controller c) {
		listener = c;
		// keymapName is set only when a touch panel map loads, so the listener gets this emulator
		// only while one is loaded.
		listener.attach(keymapName == null ? null : this);
	}

	public final int getKeyRow(final int row) {
		if (keyBuffer.isEmpty()) {
			// Any row sharing a pressed bit with the running value has its pressed bits merged in,
			// repeated until nothing changes. Example: rows 0 = 0xfe, 1 = 0xfc, 2 = 0xfb; reading
			// row 0 merges row 1 (shared bit 0) into 0xfc, and row 2 shares no pressed bit with
			// 0xfc, so it stays out.
			int mx = keyMatrix[row], so;
			do {
				so = mx;
				if ((mx | keyMatrix[0]) != 0xff) mx &= keyMatrix[0];
				if ((mx | keyMatrix[1]) != 0xff) mx &= keyMatrix[1];
				if ((mx | keyMatrix[2]) != 0xff) mx &= keyMatrix[2];
				if ((mx | keyMatrix[3]) != 0xff) mx &= keyMatrix[3];
				if ((mx | keyMatrix[4]) != 0xff) mx &= keyMatrix[4];
				if ((mx | keyMatrix[5]) != 0xff) mx &= keyMatrix[5];
				if ((mx | keyMatrix[6]) != 0xff) mx &= keyMatrix[6];
				if ((mx | keyMatrix[7]) != 0xff) mx &= keyMatrix[7];
				// Row 8's upper nibble and row 10's bits 0x80 and 0x20 cannot cause a link, so
				// held modifiers and locks do not join rows.
				if ((mx | keyMatrix[8] | 0xf0) != 0xff) mx &= keyMatrix[8];
				if ((mx | keyMatrix[9]) != 0xff) mx &= keyMatrix[9];
				if ((mx | keyMatrix[10] | 0xa0) != 0xff) mx &= keyMatrix[10];
				if ((mx | keyMatrix[11]) != 0xff) mx &= keyMatrix[11];
			} while (mx != so);
			if (row == 8) {
				// Row 8 ignores the linked result and reports its own bits, with bits 0x40 and
				// 0x80 taken from scanFlags, so toggleShiftLock can toggle bit 0x40 on every call.
				mx = (keyMatrix[8] & 0x2f) | (keyMatrix[8] & scanFlags);
			}
			return mx;
		}
		// queued input: step 0 shows only the modifier row, steps 1 and 2 the whole key
		// A new queued key is loaded only once its timer has run out. The high nibble of the word
		// turns into cleared modifier bits in row 8. For example, word 0x1204 gives row 8 = ~0x10
		// & 0xff = 0xef and clears bit 0x04 in row 2.
		if (tempCounter <= 0) {
			tempStep = 0;
			tempCounter = delayFrames;
			Arrays.fill(tempMatrix, 0xff);
			ByteQueue queue = keyBuffer;
			// A slot holding -1 is one that tick has already consumed.
			int word = queue.buffer[queue.readIndex] == -1
			           ? -1
			           : queue.buffer[queue.readIndex];
			tempMatrix[8] = tempValue = (~((word & 0xf000) >>> 8)) & 0xff;
			// The XOR works because tempMatrix was just filled with 0xff, so the set bits of the
			// low byte become pressed bits.
			tempMatrix[(word & 0xf00) >>> 8] ^= ((word & 0xff));
		}
		// Each step lasts delayFrames ticks. Step 3 shows every key released before the word is
		// dropped, so two equal words in a row read as two presses.
		switch (tempStep) {
			case 0:
				return row == 8
				       ? tempValue
				       : 0xff;
			case 1:
			case 2:
				return tempMatrix[row];
			default:
				return 0xff;
		}
	}

	public final void tick() {
		// Steps 0 to 2 reload the timer; when step 3 runs out, the current word is consumed and
		// the next getKeyRow loads another.
		if (tempCounter > 0 && --tempCounter <= 0) {
			if (tempStep == 3) {
				ByteQueue queue;
				if ((queue = keyBuffer).buffer[queue.readIndex] != -1) {
					// The read index wraps at 256.
					queue.buffer[queue.readIndex] = -1;
					queue.readIndex = 0xff & (queue.readIndex + 1);
					queue.fill();
				}
			} else {
				tempStep++;
				tempCounter += delayFrames;
			}
		}
		// While armed, the repeat key's bit flips each time the counter runs out, so it alternates
		// pressed and released every repeatPeriod ticks; period 5 gives 60 ticks per half.
		if (repeatCounter > 0 && --repeatCounter <= 0) {
			keyMatrix[repeatRow] ^= repeatBit;
			repeatCounter += repeatPeriod;
		}
		// Trace for special key 0: pressRaw applies entry 0 and sets state 1. State 1 applies
		// entry 0 again and moves to 2. State 2 applies entry 1, finds -1 at index 2 and holds at
		// 6. Release sets 7, which is index 3; states 7 and 8 apply entries 3 and 4, and -1 at
		// index 5 returns the key to 0. State 6 is skipped because 6 >>> 1 would read the first
		// release entry.
		for (int ii = 0; ii < keyCount; ii++) {
			int state;
			if ((state = keyState[ii]) > 0 && state != 6) {
				int pp = state >>> 1, scanValue = keyScanSequences[ii][pp];
				if (state < 6) {
					// Press entries hold a row above bit 8 and an AND mask in the low byte;
					// release entries hold the bits to OR back.
					keyMatrix[scanValue >>> 8] &= (scanValue & 0xff);
					keyState[ii] = keyScanSequences[ii][pp + 1] == -1
					               ? 6
					               : state + 1;
				} else {
					keyMatrix[scanValue >>> 8] |= (scanValue & 0xff);
					keyState[ii] = keyScanSequences[ii][pp + 1] == -1
					               ? 0
					               : state + 1;
				}
			}
		}
	}

	/**
	 * The low 16 bits below 0xff00 are row << 8 | bits to clear; 0xffff does nothing; 0xff00 to
	 * 0xfffe start the special key named by the low byte.
	 */
	private void pressRaw(final int cc) {
		final int cw;
		if ((cw = cc & 0xffff) < 0xff00) {
			final int row = cw >>> 8, bt = cw & 0xff;
			// Auto-repeat is armed only when the bits equal repeatBit exactly and the counter is
			// idle, so a second press while repeating does not restart the period.
			if (autoBlasterOn && repeatCounter <= 0) {
				if (row == repeatRow && bt == repeatBit) {
					repeatCounter = repeatPeriod;
				}
			}
			keyMatrix[row] &= ~bt;
		} else if (cw == 0xffff) {
			return;
		} else {
			int key = cw & 0xff;
			// A special key that is stepping, held or disabled ignores the press; otherwise its
			// first entry is applied now and tick carries on from state 1.
			if (keyState[key] != 0) {
				return;
			}
			keyState[key] = 1;
			int index = keyScanSequences[key][0];
			keyMatrix[index >>> 8] &= (index & 0xff);
		}
	}

	// combines keys pressed one after another, only while the upper bits of row 8 are released
	private void handleSequence(final int cc) {
		// A cleared bit anywhere in row 8's upper nibble cancels combining, and the key is pressed
		// directly.
		if ((keyMatrix[8] & 0xf0) != 0xf0) {
			pressRaw(cc);
			sequenceState = 0;
			return;
		}
		final int ss, cs;
		switch (sequenceState) {
			case 0:
				// An index above 31, including the 255 given by keymap lines without a valid
				// index, is pressed directly.
				if ((ss = (sequenceKey = cc >>> 16)) > 31) {
					pressRaw(cc);
				} else if (((cs = keyCodeRemap[ss]) & 0xf000) != 0) {
					pushKey(0xff & (cs >>> 4));
				} else {
					sequenceState = 1;
				}
				break;
			case 1:
				int row, bitm, ic;
				// The same key twice pushes 0xdd and ends combining for index 13; for any other
				// index it pushes 0xaf and keeps waiting for a second key.
				if ((ic = cc >>> 16) == sequenceKey) {
					if (ic == 13) {
						pushKey(0xdd);
						sequenceState = 0;
					} else {
						pushKey(0xaf);
					}
				} else if (ic > 31 || (bitm = keyCodeRemap[ic] & 0xf) > 8 || (pendingBits = matrixLookup[(row = 0xff & (keyCodeRemap[sequenceKey] >>> 4)) * 9 + bitm]) == -1) {
					pressRaw(cc);
					sequenceState = 0;
				} else if ((0xff000000 & pendingBits) == 0xff000000) {
					flushPending();
				} else {
					sequenceState = 2;
				}
				break;
			case 2:
				// The third key's low nibble must be 0 to 4 to pick an entry in the group.
				if ((ss = cc >>> 16) > 31 || (cs = keyCodeRemap[ss] & 0xf) > 4) {
					pressRaw(cc);
					sequenceState = 0;
				} else {
					// The top byte of pendingBits picks a group of 5 entries in shiftMask, and the
					// third key's low nibble, from 0 to 4, picks the entry. Top byte 2 with cs 3
					// reads shiftMask[13].
					pendingBits |= shiftMask[(pendingBits >>> 24) * 5 + cs];
					flushPending();
				}
				break;
		}
	}

	/**
	 * Sequence results are translated through charCodes like typed text and played from the queue,
	 * not pressed in keyMatrix; a warning is logged when offer returns true.
	 */
	private void pushKey(final int bb) {
		if (keyBuffer.offer(translateCode(bb, false))) {
			Log.warn(UTIL_TAG, "InternalBuffer FULL");
		}
	}

	/**
	 * Pushes the low three bytes from lowest to highest, skipping zero bytes; e.g. 0x00c1b2a3
	 * pushes 0xa3, 0xb2, 0xc1.
	 */
	private void flushPending() {
		for (int ii = 0, bc; ii < 3; ii++) {
			if ((bc = pendingBits & 0xff) != 0) {
				pushKey(bc);
			}
			pendingBits >>>= 8;
		}
		sequenceState = 0;
	}

	/**
	 * charCodes is indexed directly by character, so ch must be inside the table. alternative selects
	 * the alternative code in the high half instead of the low one.
	 */
	private int translateCode(final int ch, final boolean alternative) {
		final int word = charCodes[ch];
		// The zero word of an unmapped character is still returned and queued; character 0 maps to
		// 0 without a warning.
		if (ch != 0 && word == 0) {
			Log.warn(UTIL_TAG, new StringBuffer().append("SKIP  chr$(&h").append(Log.hex(ch, 1)).append(")    ").toString());
		} else if (showSkips && ch >= 123 && ch <= 126) {
			Log.warn(UTIL_TAG, new StringBuffer().append("SKIP? chr$(&h").append(Log.hex(ch, 1)).append(") - ").append(skipSymbols[ch & 7]).toString());
		}
		return alternative ? word >>> 16 : word & 0xffff;
	}

	/**
	 * reset(true) runs first in every case. The method returns null for null, the directory itself
	 * for a directory, Log.failedFile on an I/O error, and otherwise the file.
	 */
	public final File loadTextFile(File file) {
		reset(true);
		if (file == null) {
			return null;
		}
		if ((file = Log.resolve(TAG, file)).isDirectory()) {
			return file;
		}
		Log.loadingText(TAG, file);
		BufferedInputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(file));
			// One word per byte read, so a buffer sized by file.length() fits.
			int[] buff = new int[(int) file.length()];
			boolean found_CR = false;
			int bi = 0, ch;
			while ((ch = stream.read()) != -1) {
				// "\r\n" yields CR then 0, and a lone "\n" yields CR. Character 0 becomes word 0,
				// which presses nothing when played, so each line end adds one blank key time.
				if (ch == '\n') {
					ch = found_CR
					     ? 0
					     : '\r';
					found_CR = false;
				} else {
					found_CR = ch == '\r';
				}
				buff[bi++] = translateCode(ch, false);
			}
			keyBuffer.setSource(buff);
		} catch (IOException e) {
			Log.error(null, e);
			file = Log.failedFile(file);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ee) {
					Log.closeError(UTIL_TAG, ee);
				}
			}
		}
		return file;
	}

	public final void typeText(String text) {
		reset(true);
		if (text == null) {
			return;
		}
		final int len;
		int[] buff = new int[len = text.length()];
		boolean found_CR = false;
		for (int i = 0, ch; i < len; i++) {
			if ((ch = text.charAt(i)) > 255) {
				// Characters 0xff51 to 0xff9f add 0x40 to their low byte, giving 0x91 to 0xdf;
				// e.g. 0xff71 gives 0xb1.
				if (ch > 0xff50 && ch < 0xffa0) {
					ch = (ch & 0xff) + 0x40;
				} else if (ch == 8364) {
					ch = 128;
				} else if (ch == 8218) {
					ch = 130;
				} else if (ch == 402) {
					ch = 131;
				} else if (ch == 8222) {
					ch = 132;
				} else if (ch == 8230) {
					ch = 133;
				} else if (ch == 8224) {
					ch = 134;
				} else if (ch == 8225) {
					ch = 135;
				} else if (ch == 710) {
					ch = 136;
				} else if (ch == 8240) {
					ch = 137;
				} else if (ch == 352) {
					ch = 138;
				} else if (ch == 8249) {
					ch = 139;
				} else if (ch == 338) {
					ch = 140;
				} else if (ch == 381) {
					ch = 142;
				} else if (ch == 8216) {
					ch = 145;
				} else if (ch == 8217) {
					ch = 146;
				} else if (ch == 8220) {
					ch = 147;
				} else if (ch == 8221) {
					ch = 148;
				} else if (ch == 8226) {
					ch = 149;
				} else if (ch == 8211) {
					ch = 150;
				} else if (ch == 8212) {
					ch = 151;
				} else if (ch == 732) {
					ch = 152;
				} else if (ch == 8482) {
					ch = 153;
				} else if (ch == 353) {
					ch = 154;
				} else if (ch == 8250) {
					ch = 155;
				} else if (ch == 339) {
					ch = 156;
				} else if (ch == 382) {
					ch = 158;
				} else if (ch == 376) {
					ch = 159;
				} else {
					// Any other character keeps only its low byte, e.g. 0x3042 becomes 0x42.
					ch &= 0xff;
				}
			}
			if (ch == '\n') {
				ch = found_CR
				     ? 0
				     : '\r';
				found_CR = false;
			} else {
				found_CR = ch == '\r';
			}
			buff[i] = translateCode(ch, false);
		}
		keyBuffer.setSource(buff);
	}

	/**
	 * Turns a cpm setting into ticks per playback step: 500 gives 18, 3000 gives 3; 0 throws
	 * ArithmeticException.
	 */
	public final void setDelay(int delay) {
		delayFrames = 600 * 15 / delay;
	}

	public final boolean toggleAutoBlaster() {
		return setAutoBlaster(!autoBlasterOn);
	}

	private boolean setAutoBlaster(boolean flag) {
		Log.flag("AutoBlaster", flag);
		return (autoBlasterOn = flag);
	}

	/**
	 * Setting a period always turns auto-repeat on.
	 */
	public final boolean setRepeatPeriod(int period) {
		return setRepeat(period, true);
	}

	/**
	 * With flag false, the on/off state is left as it is and returned.
	 */
	private boolean setRepeat(int period, boolean flag) {
		repeatPeriod = 300 / period;
		return flag
		       ? setAutoBlaster(true)
		       : autoBlasterOn;
	}

	/**
	 * Type 0 loads the host key map; any other type loads the touch panel map.
	 */
	public final File loadKeymap(int type, File file) {
		reset(true);
		String mapName;
		if (type == 0) {
			mapName = "Keymap";
			// The repeat key defaults and all codes are reset first, so a new map replaces the old
			// one entirely.
			repeatRow = 9;
			repeatBit = 64;
			Arrays.fill(keymapCodes, -1);
		} else {
			mapName = "TouchPanel";
			touchPanel.clear();
			// A null touch panel file unloads the map and detaches the listener.
			if (file == null) {
				if (keymapName != null) {
					Log.unloaded(mapName, null);
					keymapName = null;
				}
				if (listener != null) {
					listener.attach(null);
				}
				return null;
			}
		}
		if ((file = Log.resolve(mapName, file)).isDirectory()) {
			return file;
		}
		Log.loadingMap(mapName, file);
		BufferedReader stream = null;
		try {
			String encode = Log.charsetOf(file);
			stream = new BufferedReader(new InputStreamReader(new FileInputStream(file), encode));
			String line;
			while ((line = stream.readLine()) != null) {
				StringTokenizer tokens;
				String token;
				// Fields are tab-separated. Blank lines and first tokens starting with "//" are
				// skipped, and "##" prints the second token.
				if (line.length() == 0 || !(tokens = new StringTokenizer(line, "\t")).hasMoreTokens() || (token = tokens.nextToken()).startsWith("//")) {
					continue;
				}
				if (token.startsWith("##")) {
					if (tokens.hasMoreTokens()) {
						Log.print(tokens.nextToken());
					}
					Log.print("\n");
					continue;
				}
				// Keymap lines give host code, row, bit number and sequence index; a first token
				// of -1 instead sets the repeat row and bit number, e.g. -1, 9, 6 gives row 9, bit
				// 64.
				if (type == 0) {
					int bt;
					if ((bt = Integer.parseInt(token)) == -1) {
						repeatRow = Integer.parseInt(tokens.nextToken());
						repeatBit = 1 << Integer.parseInt(tokens.nextToken());
						continue;
					}
					if (bt >= keymapCodes.length) {
						Log.info(mapName, new StringBuffer().append("unknown code = ").append(line).toString());
						continue;
					}
					int rowIndex = Integer.parseInt(tokens.nextToken());
					int bitMask = Integer.parseInt(tokens.nextToken());
					int shiftState = Integer.parseInt(tokens.nextToken());
					// Row -1 marks a special key, whose index is then given in the bit column.
					if (rowIndex < -1 || rowIndex >= keyMatrix.length) {
						continue;
					}
					// An out-of-range index becomes 255, which handleSequence presses directly.
					if (shiftState < 0 || shiftState >= keyCodeRemap.length) {
						shiftState = 255;
					}
					if ((rowIndex & 0xff) == 255) {
						if (bitMask >= 0 && bitMask <= 14 && !keyDisabled[bitMask]) {
							keymapCodes[bt] = (shiftState << 16) | (255 << 8) | bitMask;
						}
						continue;
					}
					if (bitMask >= 0 && bitMask <= 7) {
						keymapCodes[bt] = (shiftState << 16) | ((rowIndex & 0xff) << 8) | (0x1 << bitMask);
					}
				} else {
					// Touch panel lines give index, x, y, attribute, key spec and an optional
					// label.
					int index = Integer.parseInt(token);
					int px = Integer.parseInt(tokens.nextToken());
					int py = Integer.parseInt(tokens.nextToken());
					int attr = Integer.parseInt(tokens.nextToken());
					String name = tokens.nextToken();
					int si = 0, v;
					long data = 0;
					// up to four 16-bit key codes packed into one long
					for (int ii = 0; si < name.length(); si++) {
						// A plain character gives its normal code. \xHH gives the normal code of
						// hex character HH, \XHH its alternative code, and \p builds a word from
						// three hex digits; any other escaped character gives its alternative
						// code.
						if ((v = name.charAt(si)) == '\\') {
							switch (v = name.charAt(++si)) {
								case 'x':
									data |= (long) translateCode(Integer.parseInt(name.substring(si + 1, si + 3), 16), false) << ii;
									si += 2;
									break;
								case 'X':
									data |= (long) translateCode(Integer.parseInt(name.substring(si + 1, si + 3), 16), true) << ii;
									si += 2;
									break;
								case 'p':
									v = Integer.parseInt(name.substring(si + 1, si + 4), 16);
									// The first digit goes to bits 12..15 and the second to bits
									// 8..11, and the third picks a bit from its low 3 bits; \p1a3
									// gives 0x1a08.
									data |= (long) (((v & 0xf00) << 4) | ((v & 0xf0) << 4) | (1 << (v & 0x7))) << ii;
									si += 3;
									break;
								default:
									data |= (long) translateCode(v, true) << ii;
									break;
							}
						} else {
							data |= (long) translateCode(v, false) << ii;
						}
						// After four codes, the rest of the spec is ignored.
						if ((ii += 16) == 64) {
							break;
						}
					}
					// Without a sixth token, the spec itself is the label.
					if (tokens.hasMoreTokens()) {
						name = tokens.nextToken();
					}
					touchPanel.add(index, px, py, attr, data, name);
				}
			}
		} catch (IOException e) {
			// A malformed or short line ends reading; entries read before it stay in effect.
			Log.error(mapName, e);
		} catch (NoSuchElementException e) {
			Log.error(mapName, e);
		} catch (IndexOutOfBoundsException e) {
			Log.error(mapName, e);
		} catch (NumberFormatException e) {
			Log.error(mapName, e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ee) {
					Log.closeError(mapName, ee);
				}
			}
		}
		// The panel counts as loaded and the listener is re-attached even if reading stopped on an
		// error.
		if (type == 1) {
			keymapName = file.getName();
			if (listener != null) {
				listener.attach(this);
			}
		}
		return file;
	}

	public final String getKeymapName() {
		return keymapName;
	}

	@Override
	public final void touchAt(int px, int py) {
		// Touches are ignored while queued input is still playing.
		if (!keyBuffer.isEmpty()) {
			return;
		}
		int index;
		if ((index = touchPanel.find(px, py)) == -1) {
			return;
		}
		long data = touchPanel.keyCodesOf(index);
		// All four slots are queued, so unused slots go in as word 0 and press nothing.
		for (int ii = 0; ii < 4; ii++) {
			keyBuffer.offer((int) (data & 0xffff));
			data >>>= 16;
		}
	}

	@Override
	public final String describe(int px, int py) {
		if (debug) {
			Log.status(1, "TouchPanel", new StringBuffer().append("X=").append(px).append(" Y=").append(py).append("    ").toString(), false);
		}
		return touchPanel.nameAt(px, py);
	}

	@Override
	public final boolean pressHostKey(int code) {
		// Unmapped codes return false so the caller can handle them; the code must be below 1024.
		if (keymapCodes[code] == -1) {
			return false;
		} else if (altMode) {
			handleSequence(keymapCodes[code]);
		} else {
			pressRaw(keymapCodes[code]);
		}
		return true;
	}

	@Override
	public final boolean releaseHostKey(int code) {
		// Release never goes through sequence combining, even in alternate mode; setting bits that
		// were never cleared changes nothing.
		if (keymapCodes[code] == -1) {
			return false;
		}
		final int cw;
		if ((cw = keymapCodes[code] & 0xffff) < 0xff00) {
			final int row = cw >>> 8, bt = cw & 0xff;
			// Releasing the repeat key stops auto-repeat and leaves its bit released, whatever
			// phase the toggle was in.
			if (autoBlasterOn && row == repeatRow && bt == repeatBit) {
				repeatCounter = 0;
			}
			keyMatrix[row] |= bt;
		} else if (cw == 0xffff) {
			return true;
		} else {
			int key = cw & 0xff;
			if (keyState[key] == -1) {
				return true;
			}
			// From any state, release jumps to the release entries at index 3 (state 7) and
			// applies the first one now.
			keyState[key] = 7;
			int index = keyScanSequences[key][3];
			keyMatrix[index >>> 8] |= (index & 0xff);
		}
		return true;
	}

	@Override
	public final void pressRawKey(int code) {
		if (altMode) {
			handleSequence(code);
		} else {
			pressRaw(code);
		}
	}

	@Override
	public final void releaseRawKey(int code) {
		final int cw;
		if ((cw = code & 0xffff) < 0xff00) {
			final int row = cw >>> 8, bt = cw & 0xff;
			if (autoBlasterOn && row == repeatRow && bt == repeatBit) {
				repeatCounter = 0;
			}
			keyMatrix[row] |= bt;
		} else if (cw == 0xffff) {
			return;
		} else {
			int key = cw & 0xff;
			if (keyState[key] == -1) {
				return;
			}
			keyState[key] = 7;
			int index = keyScanSequences[key][3];
			keyMatrix[index >>> 8] |= (index & 0xff);
		}
	}

	@Override
	public final boolean toggleShiftLock() {
		// Returns true when bit 0x40 is cleared, which makes getKeyRow report that bit of row 8 as
		// pressed.
		scanFlags ^= 0x40;
		return (scanFlags & 0x40) == 0;
	}

	@Override
	public final boolean toggleKanaLock() {
		// Each call toggles kana. Row 8 is updated only outside alternate mode, where the bit is
		// forced released.
		kanaBit ^= 0x20;
		if (!altMode) {
			keyMatrix[8] = (keyMatrix[8] & ~0x20) | kanaBit;
		}
		// True means kana is locked on.
		return kanaBit == 0;
	}

	@Override
	public final boolean toggleCapsLock() {
		// With ctrlLock off, capsMask is 0, so the toggle has no effect.
		capsBit ^= capsMask;
		if (!altMode) {
			keyMatrix[10] = (keyMatrix[10] & ~(0x80)) | capsBit;
		}
		// True means caps is locked on.
		return capsBit == 0;
	}

	@Override
	public final boolean toggleAltMode() {
		// Alternate mode holds the kana and caps bits released. Leaving it restores their latched
		// states.
		altMode = !altMode;
		if (altMode) {
			keyMatrix[8] |= 0x20;
			keyMatrix[10] |= 0x80;
		} else {
			keyMatrix[8] = (keyMatrix[8] & ~0x20) | kanaBit;
			keyMatrix[10] = (keyMatrix[10] & ~(0x80)) | capsBit;
		}
		return altMode;
	}

	public final void setDebug(boolean debug) {
		this.debug = debug;
	}

}
