/*
 * Emulates a cassette tape player and recorder for the emulated machine, and can also route the
 * same port to a serial mouse. loadTape converts a file by its extension into a CmtWriter block
 * sequence; readByte then hands out bytes from the current block, advanceTime raises listener flag
 * 0 once per bit period, and pollOutput reports outputFlags at a set interval. A recording path is
 * stored by setRecordFile and bytes are appended by writeRecordByte. Bit 0x20 written through
 * setRecording switches to bypass mode, where readByte, pollOutput and advanceTime serve queued
 * serial-mouse bytes instead of the tape. The counters sampleCount, counter, pulseCount and
 * timeAccum are shared across these calls.
 */
package hal8999.j80.audio;

import emu.j80.Config;
import hal8999.cmt.Cas2CmtConverter;
import hal8999.cmt.CmtConverter;
import hal8999.cmt.CmtHeader;
import hal8999.cmt.CmtWriter;
import hal8999.cmt.DatToCmt;
import hal8999.cmt.N80Writer;
import hal8999.cmt.T88Writer;
import hal8999.util.AssemblerException;
import hal8999.util.ChoiceModel;
import hal8999.util.Log;

import java.io.RandomAccessFile;

/** カセットテープを制御するクラス。 */
public final class CassetteTapeController {

    /** フレームの配列。 */
    private final static String[] playFrames = { "[*___*] ", "[* __*] ",
            "[*_ _*] ", "[*__ *] " };
    /** フレームの配列。 */
    private final static String[] recFrames = { "[*___*] *REC",
            "[* __*] *REC", "[*_ _*] *REC", "[*__ *] *REC" };

    /** フラグリスナー。 */
    private ScanMask listener;

    /** 通常モードで読み込みが有効でTRUE。 */
    private boolean readEnabled;
    /** 時間経過カウンタ。 */
    private long timeAccum;
    /** パルス残り時間。 */
    private long pulseCount;
    /** ピッチポーリング間隔。 */
    private int clockDivisor;
    /** 1ビットの転送時間。 */
    private int bitTime;
    /** ブロックの転送時間。*/
    private int totalTime;

    /**
     * Source of serial-mouse bytes through readSerialMouse; setSerialEnabled registers this
     * controller with it via accept(this) or removes it with accept(null).
     */
    private Controller serialPort;
    private boolean serialEnabled;
    /**
     * Set from bit 0x20 of the value given to setRecording; while true, readByte, pollOutput and
     * advanceTime serve serial data instead of the tape.
     */
    private boolean bypassMode;
    /**
     * Returned by pollOutput in bypass mode: 0xc7 while the serial mouse is enabled, 0 otherwise.
     */
    private int serialIdleValue;
    /**
     * Countdown in the same units as advanceTime's argument; when it drops to zero or below, the
     * next pending serial byte is signalled.
     */
    private int serialTimeout;
    /**
     * Queued serial bytes; -1 means empty. readByte takes the low 8 bits and then shifts right
     * arithmetically, so the value only returns to -1 when the upper bits are ones.
     */
    private int serialPending;

    /** サンプリングクロック。 */
    private int sampleCount;
    /** 最初のコントロールビット書き込みを無視するための状態。 */
    private int startState;
    /** 極性。 */
    private int polarity;
    /** 現在のコントロールビット。 */
    private int controlBits;
    /** 出力ポール間隔。 */
    private int pollInterval;
    /** 定期的に出力するデータ。 */
    private int outputFlags;

    /** プレイ中のテープ名。 */
    private String tapeName;
    /** プレイ中のテープ。 */
    private CmtWriter tape;
    /** ブロックの進行状況フラグを調べるための補助マスク。 */
    private int markMask = 0xbc;
    /** 次のブロックで停止するときにTRUE。 */
    private boolean autoStop;
    /** プレイが停止している時にTRUE。 */
    private boolean paused;
    /** 録音中にTRUE。 */
    private boolean recording;

    /** レコード中のファイル名。 */
    private String recordPath;
    /** ファイルアクセスオブジェクト。 */
    private java.io.RandomAccessFile recordFile;

    /**
     * Configuration name, passed to Cas2CmtConverter when a .cas or .job file is loaded.
     */
    private String keyName;

    /**
     * カセットテープの設定項目を作成する。
     *
     * @param id
     *            ID番号。
     * @return 設定項目。
     */
    public static final ChoiceModel createFormat(int id) {
        // Id 0 builds a choice over the values 0 to 4, and id 1 builds one over 0x01 to 0x08 with
        // the "x" label; any other id returns null.
        ChoiceModel o = null;
        switch (id) {
        case 0:
            o = new ChoiceModel(new int[] { 0, 1, 2, 3, 4 }, "", "",
                    2);
            break;
        case 1:
            o = new ChoiceModel(new int[] { 0x01, 0x02, 0x04, 0x06, 0x08 },
                    "x", "", 1);
            break;
        default:
            break;
        }
        return o;
    }

    /** 表示中のブロックの見出しと詳細。 */
    private String blockLabel, blockDetail;
    /** フレームを調整するカウンタ。 */
    private int counter;
    /** フレームの番号。 */
    private int frameIndex;

    /**
     * コンストラクタ。
     *
     * @param config
     *            設定項目オブジェクト。
     * @param irq
     *            フラグリスナーオブジェクト。
     */
    public CassetteTapeController(Config config, ScanMask irq) {
        // The poll interval and clock divisor come from the delay and speed choices.
        // setSerialEnabled runs before any port exists, so here it only logs and stores the flag;
        // registration happens later in setSerialPort.
        this.keyName = config.configName;
        this.autoStop = false;
        this.setPollInterval(config.delayChoice.selectedValue);
        this.recording = false;
        this.listener = irq;
        this.setClockDivisor(config.speedChoice.selectedValue);
        this.setSerialEnabled(config.mouse2);
    }

    /**
     * Does nothing unless the serial mouse is enabled; otherwise it disables the mouse, which
     * unregisters it from the port, and logs a warning.
     */
    public final void warnSerialMouseUnsupported() {
        if (!serialEnabled)
            return;

        setSerialEnabled(false);

      Log.warn("SIO", "現在、80系ではシリアルマウスを利用できません");
    }

    /** リセットする。 */
    public final void reset() {
        // Refreshes the tape display before closing so an interrupted recording leaves its last
        // position visible. close() also zeroes sampleCount.
        if (recording && tape != null)
            updateDisplay();
        close();
        this.sampleCount = 0;
        this.startState = 0;
        this.polarity = 0;
        // Re-applying the current divisor recomputes bitTime from totalTime, if a block time is
        // already known.
        setClockDivisor(this.clockDivisor);
        this.recording = false;
        bypassMode = false;
        // The idle value follows the stored serial flag, so a reset keeps the mouse setting but
        // clears any queued bytes and the running timeout.
        serialIdleValue = serialEnabled ? 0xc7 : 0;
        serialTimeout = 0;
        serialPending = -1;
    }

    /**
     * 終了する。
     */
    public final void exit() {
        close();
        serialPort = null;
    }

    /**
     * Re-applying the current flag makes the new port accept this controller, or null if the mouse
     * is disabled.
     */
    public final void setSerialPort(Controller port) {
        serialPort = port;
        setSerialEnabled(serialEnabled);
    }

    public final void writeRecordByte(int data) {
        // Bytes are dropped until pollOutput has counted at least one sample since the last reset,
        // close or 0x40 control write, and until a record path is set.
        if (sampleCount == 0 || recordPath == null)
            return;
        try {
            if (recordFile == null) {
                // The file is opened lazily on the first byte and positioned at its end, so
                // recording appends to any existing content.
                recordFile = new RandomAccessFile(recordPath, "rw");
                recordFile.seek(recordFile.length());
            }
            recordFile.write(data);

            // counter wraps at 256, so the REC frame advances once every 256 bytes while
            // frameIndex cycles from 0 to 3.
            if (counter == 0) {
                Log.status(0, recFrames[frameIndex], false);
                frameIndex = (frameIndex + 1) & 0x03;
            }
            counter = (counter + 1) & 0xff;
        } catch (java.io.IOException e) {
            Log.ioError("CMT[RECORDER]", e);
        }
    }

    /**
     * コントロールビットを設定する。
     *
     * @param data
     *            コントロールビット。
     */
    public final void setControlBits(int data) {
        // The first write after construction, reset or a 0x40 write is swallowed. Data with bit
        // 0x40 zeroes the sample counter and re-arms this skip, yet is still stored. readByte
        // needs bit 0x04 of the stored value.
        if (startState == 0) {
            startState++;
            return;
        }
        if ((data & 0x40) == 0x40) {
            this.sampleCount = 0;
            this.startState = 0;
        }
        this.controlBits = data;
    }

    /** 録音モードにする。 */
    public final void setRecording(int data) {
        // Bit 0x08 selects recording, 0x10 the polarity and 0x20 bypass mode.
        boolean wasRecording = recording;
        this.recording = (data & 0x08) == 0x08;
        if (recording) {
            // 録音モードになったら
            if (!wasRecording)
                Log.status(0, "[*___*]     ", false);

            // Resetting counter makes writeRecordByte draw its first REC frame on the next byte.
            counter = 0;
            frameIndex = 0;
        } else {
            // 録音モードでなくなったら
            if (wasRecording)
                Log.status(0, "            ", false);
            sampleCount = 0;
            // When recording ends with a tape loaded, the tape jumps to the next non-data
            // operation if at most 16 bytes of data lie before it. Otherwise it stays put and
            // shows its progress.
            if (wasRecording && tape != null) {
                // 残りが少なければ次のブロックの先頭まで進める
                CmtWriter seq = this.tape;
                int fwd = 0;
                boolean beyond = false;
                int i;
                // At a block start, the code looks back past type-6 operations; if the previous
                // one is not a type-7 data operation, beyond is set and no skip is tried.
                if (seq.pos == 0) {
                    for (i = seq.opi - 1; i >= 0; i--)
                        if (seq.ops[i][0] != 6) {
                            beyond = seq.ops[i][0] != 7;
                            break;
                        }
                }
                if (!beyond) {
                    int start = seq.opi;
                    // Starts from the bytes left in the current block. For example, pos 10 of a
                    // 20-byte block gives 10; a following 4-byte type-7 block makes 14, and the
                    // next other operation is then played, showing "<skip:14byte>".
                    fwd = seq.blockData[seq.ridx].length - seq.pos;
                    i = start;
                    while (true) {
                        // The limit is checked before each step, so once more than 16 bytes are
                        // counted the tape does not move and fwd carries the negated progress
                        // percentage instead.
                        if (fwd > 16) {
                            fwd = -seq.getProgress();
                            break;
                        }
                        // Past the last operation i wraps to 0; the else-if chain is then skipped
                        // and play restarts from operation 0.
                        if (++i == seq.opCount) {
                            i = 0;
                        } else if (seq.ops[i][0] == 6) {
                            continue;
                        } else if (seq.ops[i][0] == 7) {
                            fwd += seq.blockData[seq.ops[i][1]].length;
                            continue;
                        }
                        seq.playFrom(i);
                        break;
                    }
                }
                // A positive value means bytes were skipped and a negative one means progress is
                // shown. Zero comes from the back-scan case or from 0 % progress, and only applies
                // the tape status.
                if (fwd > 0) {
                    showBlock(blockLabel
                            , "<skip:" + fwd + "byte>");
                    processStatus();
                } else if (fwd == 0) {
                    processStatus();
                } else if (fwd < 0) {
                    showProgress(-fwd);
                }
            }
            close();
        }
        bypassMode = (data & 0x20) == 0x20;
        // Polarity 0 or 1 later selects getBlobSize(8) or getBlobSize(4) in advanceTime.
        polarity = (data & 0x10) >>> 4;
        setClockDivisor(this.clockDivisor);
    }

    public final void setReadEnabled(int data) {
        readEnabled = (data & 0x04) == 0x04;
        // In bypass mode, enabling reads while a serial byte is queued raises flag 0 at once, so
        // that byte is signalled without waiting for a timeout.
        if (readEnabled && bypassMode && serialPending != -1) {
            listener.setFlag(0);
        }
    }

    /** バイトを読み込む。 */
    public final int readByte() {
        // Bypass reads return 0 when the mouse is enabled and nothing is queued. With the mouse
        // disabled, an empty queue of -1 yields 0xff.
        if (bypassMode) {
            if (serialEnabled) {
                if (serialPending == -1)
                    return 0;
            }
            int in = serialPending & 0xff;
            // If bytes remain after the shift, the timeout is re-armed so advanceTime signals the
            // next one later.
            if ((serialPending >>= 8) != -1)
                serialTimeout = 1916928;
            return in;
        }
        // Tape reads return 0xff with no tape, and 0 while control bit 0x04 is clear or while
        // reads are disabled and no poll has been counted.
        if (tape == null)
            return 0xff;
        if ((controlBits & 0x4) == 0)
            return 0;

        if (!readEnabled && sampleCount == 0)
            return 0;

        // テープから読み込んだデータ
        int in = tape.blockData[tape.ridx][tape.pos];
        tape.pos++;
        // ブロックの終端に到達したら
        if (tape.pos == tape.blockData[tape.ridx].length) {
            tape.playFrom(tape.opi + 1);
        }
        // 経過を表示する
        if (counter == 0) {
            Log.status(0, playFrames[frameIndex]
                    + Log.rightAlign(tape.getProgress(), 0x03) + "%", false);
            frameIndex = (frameIndex + 1) & 0x03;
        }
        counter = (counter + 1) & 0xff;
        processStatus();
        return in;
    }

    /**
     * ポーリングする。
     *
     * @return フラグ。
     */
    public final int pollOutput() {
        // A zero outputFlags means no tape is playing and no record file is set, so there is
        // nothing to report.
        if (bypassMode)
            return serialIdleValue;
        if (outputFlags == 0)
            return 0;
        if (readEnabled) {
            // リード中は毎回カウントする
            sampleCount++;
            // 出力する
            return outputFlags;
        }
        // 指定区間でカウントする
        if ((sampleCount++ % pollInterval) == 0)
            return outputFlags;
        return 0;
    }

    /**
     * 経過時間を通知する。
     *
     * @param n
     *            経過時間。
     */
    public final void advanceTime(int n) {
        // The serial countdown runs only while armed. On expiry, a byte is fetched only if the
        // queue is empty, and flag 0 is raised only when reads are enabled.
        if (bypassMode) {
            if (serialTimeout <= 0)
                return;
            serialTimeout -= n;
            if (serialTimeout > 0)
                return;
            if (serialEnabled && serialPending == -1)
                serialPending = serialPort.readSerialMouse();
            if (readEnabled)
                listener.setFlag(0);
            return;
        }
        // Tape timing needs reads enabled, the recording bit set and playback bit 0x02 set.
        if (!readEnabled || !recording || (outputFlags & 0x02) == 0)
            return;
        // pulseCount, set by processStatus, is a leading delay. Once it goes negative it stays so,
        // and later calls go straight to the bit timer.
        if (pulseCount >= 0) {
            // クロックのパルス幅がまだ残っていれば省略
            pulseCount -= n;
            if (pulseCount >= 0)
                return;
            // ブロックの転送時間が未計算なら計算する
            if (totalTime == 0) {
                // totalTime is filled in here only if processStatus left it at 0. For example, a
                // blob size of 2 gives 106496, and a divisor of 4 then gives a bitTime of 26624.
                totalTime = tape.getBlobSize(8 - (polarity << 2)) * 53248;
                bitTime = totalTime / clockDivisor;
            }
            // The overshoot past the delay carries into the bit timer; adding n cancels the
            // subtraction just below. For example, pulseCount 100 and n 150 leave timeAccum at
            // bitTime - 50.
            timeAccum = pulseCount + bitTime + n;
        }
        if (timeAccum > 0) {
            // 1bit転送までの時間が過ぎていなければ終了
            timeAccum -= n;
        } else {
            // 1bit転送
            listener.setFlag(0);
            timeAccum += bitTime;
        }
    }

    /**
     * テープのファイルを指定する。
     *
     * @param f
     *            テープのファイル。
     * @param type
     *            使用しない。
     * @return 受け入れたファイル。
     */
    public final java.io.File loadTape(java.io.File f, int type) {
        // Any current tape is dropped first: the record file is closed and the play bit 0x02 is
        // cleared. A null file only logs an eject, and only if a tape was mounted.
        boolean ejected = this.tapeName != null;
        close();
        this.tape = null;
        this.tapeName = null;
        this.outputFlags &= 0xfd;
        if (f == null) {
            if (ejected)
            Log.mount("CMT[PLAYER]", null);
            return null;
        }
      f = Log.resolveLoadFile("CMT[PLAYER]", f);
        // A directory is returned as is, without loading, so the caller can keep browsing.
        if (f.isDirectory())
            return f;
        try {
            CmtWriter seq = null;
          String fn = f.getPath().toLowerCase();
          // .cas and .job files go through Cas2CmtConverter into a CmtWriter(0) with no header.
          // All other files get a source line and a header, and any unknown extension is treated
          // as raw data by DatToCmt.
          if (fn.endsWith(".cas") || fn.endsWith(".job")) {
                seq = new CmtWriter(0);
                Cas2CmtConverter.convertFile(seq, f, keyName);
            } else {
                seq = new CmtWriter(188);
                if (fn.endsWith(".cmt")) {
                    CmtHeader.addSource(seq, CmtConverter.getVersion(), f);
                    CmtConverter.convert(seq, f, -1, -1);
                } else if (fn.endsWith(".t88")) {
                    CmtHeader.addSource(seq, T88Writer.getVersion(), f);
                    T88Writer.writeT88(seq, f, -1, -1);
                } else if (fn.endsWith(".bas")) {
                    CmtHeader.addSource(seq, "Bas2Cmt : Version 6.0.0", f);
                    Config.convertBasToCmt(seq, f, -1, "j80", -1, true);
                } else if (fn.endsWith(".bin")) {
                    CmtHeader.addSource(seq, "Bin2Cmt : Version 6.0.0", f);
                    PrinterPort.convertBinFile(seq, f, -1, -1, -1, null);
                } else if (fn.endsWith(".n80")) {
                    CmtHeader.addSource(seq, N80Writer.getVersion(), f);
                    N80Writer.writeN80(seq, f);
                } else {
                    CmtHeader.addSource(seq, DatToCmt.getVersion(), f);
                    DatToCmt.convert(seq, f, -1, -1);
                }
                // ヘッダの挿入する。
                CmtHeader.insertHeader(seq);
            }
            if (seq.blockCount == 0)
                throw new AssemblerException("CassetteTape", "No Data");
            // A true result from seek(1) is treated as a failure, meaning no title or data
            // is found.
            if (seq.seek(1)) {
                // The title number is passed as extra detail in the exception's message.
                String iso = "" + "Title No.1";
                throw new AssemblerException("CassetteTape"
                        , "Titlt/Data Not Found", iso);
            }
            this.tape = seq;
        } catch (AssemblerException e) {
            // On any conversion error no tape stays mounted, tapeName remains null and the file is
            // handed back through Log.rejectFile.
            this.tape = null;
            Log.error("CMT[PLAYER]", e);
          return Log.rejectFile(f);
        }

        this.tapeName = f.getName();
        Log.mount("CMT[PLAYER]", tapeName);

        // With auto-stop on, a newly loaded tape starts paused.
        setPaused(autoStop || paused);
        // テープの情報を表示する
        CmtWriter seq = this.tape;
        // The converted tape's description is printed before its first block status is shown.
        String s = seq.explod(seq.bytes);
        Log.print(s);
        processStatus();
        return f;
    }

    public final void seekBlock(int n) {
        if (tape == null) {
            return;
        }

        // Negative n goes to the start of the current title, or to the previous title when already
        // at the first position of its first block, wrapping from title 0 to the last. The title
        // is found as the first type-1 operation naming it.
        if (n < 0) {
            // 前のタイトルへ戻る
            CmtWriter seq = this.tape;
            int bs = seq.sidx;
            // タイトルの先頭なら一つ前のタイトルを選ぶ
            int toBlockNumber = seq.sidx;
            if (seq.hitRindex == 1 && seq.pos == 0) {
                toBlockNumber = seq.sidx - 1;
                if (toBlockNumber < 0) {
                    toBlockNumber = seq.sectionCount - 1;
                }
            }
            // タイトルの操作を探す
            int opIndex = seq.opCount;
            for (int i = 0; i < seq.opCount; i++) {
                if (seq.ops[i][0] == 1 &&
                        seq.ops[i][1] == toBlockNumber) {
                    opIndex = i;
                    break;
                }
            }
            seq.sidx = toBlockNumber;
            seq.hitRindex = 0;
            seq.playFrom(opIndex);
            // 同じタイトルに留まった場合の状態を設定する
            if (seq.sidx == bs) {
                // Sets bit 0x10 and flips 0x20; for example, status 0x20 becomes 0x10, so staying
                // on the same title does not reprint its header.
                seq.status = (seq.status | 0x10) ^ 0x20;
              }
        } else if (n == 0) {
            CmtWriter seq = this.tape;
            int mask = markMask;
            int bs = seq.sidx;
            do {
                // Operations are played until one sets any markMask bit (0x80, 0x20, 0x10, 0x08 or
                // 0x04).
                seq.playFrom(seq.opi + 1);
            } while ((seq.status & mask) <= 0);
            // 同じタイトルに留まった場合の状態を設定する
            if (seq.sidx == bs) {
                // Sets 0x10 and clears 0x20; for example, status 0x24 becomes 0x14 when the title
                // is unchanged.
                seq.status = (seq.status | 0x20 | 0x10) ^ 0x20;
        }
        } else {
            // n番ブロックの先頭に飛ぶ
            tape.seek(n);
        }
        // Re-applies the current pause state to the play bit before the new block's status is
        // handled.
        setPaused(paused);
        processStatus();
    }

    /** プレイ中ならストップ、ストップ中ならプレイする。 */
    public final void togglePause() {
        // テープがなければ無視する
        if (tape == null) {
            return;
        }
        setPaused(!paused);
        updateDisplay();
    }

    /**
     * ストップ/リスタートする。
     *
     * @param isPaused
     *            ストップ状態にするときはTRUE。
     */
    private void setPaused(boolean isPaused) {
        // Bit 0x02 of outputFlags is the play bit; pollOutput, advanceTime and showBlock all read
        // it.
        this.paused = isPaused;
        if (isPaused)
            outputFlags &= 0xfd;
        else
            outputFlags |= 0x02;
    }

    /** テープの状態をプロセスに反映する。 */
    private void processStatus() {
        CmtWriter seq = this.tape;
        // The status is read and cleared, so each change is handled only once. The tape must be
        // non-null, and every caller checks this first.
        int status = seq.status;
        seq.status = 0;
        if (status == 0)
            return;
        // Bit 0x20 marks a new title: its 1-based number, name, key map, panel and description are
        // printed, and the tape pauses if auto-stop is on.
        if ((status & 0x20) > 0) {
            setPaused(autoStop || paused);
            Log.println("------------------------------------------------");
            showBlock("#" + Log.rightAlign(tape.sidx + 1, 0x03)
                    , tape.getSectionName());
            // キーマップ名
            String s = tape.getSectionSub();
            if (s != null)
                Log.item("\t*KEY", s);
            // パネル名
            s = tape.getSectionNote();
            if (s != null)
                Log.item("\t*PNL", s);
            seq = this.tape;
            s = seq.getSectionItem(seq.sidx, 1);
            if (s != null)
                Log.println(Log.indent(s,"\t"));
        }
        if ((status & markMask) > 0) {
            setPaused(autoStop || paused);
        }

        // The leading delay and bit time are recomputed for the new block, and counter is reset so
        // the next read redraws the progress frame at once.
        pulseCount = this.tape.time * 53248L / clockDivisor;
        totalTime = this.tape.getBlobSize(0) * 53248;
        bitTime = totalTime / clockDivisor;
        showBlock(Log.zeroPad(this.tape.hitRindex, 0x04), this.tape.getBlockName());
        this.counter = 0;
    }

    /**
     * ブロックを表示する。
     *
     * @param title
     *            ブロック第1タイトル。
     * @param title2
     *            ブロック第2タイトル。
     */
    private void showBlock(String title, String title2) {
        // The label and detail are kept so updateDisplay can redraw them when progress is 0.
        blockLabel = title;
        blockDetail = title2;
        if ((outputFlags & 0x02) == 0x02) {
            Log.item("PLAY[> " + title, title2);
        } else {
            Log.item("PLAY[] " + title, title2);
        }
    }

    /** カウンタを表示する。 */
    private void updateDisplay() {
        int cnt;
        // The display shows the percentage when progress is above 0 and the last block label
        // otherwise. The tape must be loaded.
        if ((cnt = tape.getProgress()) > 0)
            showProgress(cnt);
        else
            showBlock(blockLabel, blockDetail);
    }

    /**
     * カウンタを表示する。
     *
     * @param progress
     *            進捗率(%)。
     */
    private void showProgress(int progress) {
        showBlock(Log.rightAlign(progress, 0x03) + "%", tape.getBlockName());
    }

    /**
     * タイトル名を列挙する。
     *
     * @return タイトル番号順のタイトル名。
     */
    public final String[] getBlockNames() {
        // Each name is the first entry of its section row, in section order. The result is null
        // when no tape is loaded.
        if (tape == null)
            return null;
        CmtWriter seq = this.tape;
        String[] series = new String[seq.sectionCount];
        for (int i = 0; i < seq.sectionCount; i++)
            series[i] = seq.sections[i][0];
        return series;
    }

    /**
     * 録音ファイルを指定する。
     *
     * @param f
     *            録音先ファイル。
     * @return 受け入れたファイル。
     */
    public final java.io.File setRecordFile(java.io.File f) {
        boolean ejected = this.recordPath != null;
        close();
        this.recordPath = null;
        // Mask 0xfa clears the recorder bits 0x01 and 0x04 but keeps the play bit. The file itself
        // is opened later, by writeRecordByte.
        this.outputFlags &= 0xfa;
        if (f == null) {
            if (ejected)
            Log.mount("CMT[RECORDER]", null);
            return null;
        }
      f = Log.resolveSaveFile("CMT[RECORDER]", f);
        if (f.isDirectory()) {
            return f;
        }
        this.recordPath = f.getPath();
        Log.mount("CMT[RECORDER]", this.recordPath);
        // Sets both recorder bits, so pollOutput starts reporting even with no tape playing.
        outputFlags |= 0x05;
        notifyRecordChanged();
        return f;
    }

    /** 録音状態をコンソールに反映する。 */
    private void notifyRecordChanged() {
        Log.item("*REC[> ****", recordPath);
    }

    /** 録音ファイルを閉じる。 */
    private void close() {
        // The sample counter is zeroed even when no file is open. If closing fails, recordFile
        // stays set.
        this.sampleCount = 0;
        if (recordFile == null)
            return;
        try {
            recordFile.close();
            recordFile = null;
            notifyRecordChanged();
        } catch (java.io.IOException e) {
            Log.ioError("CMT[RECORDER]", e);
        }
        return;
    }

    /**
     * ファイル名を取得する。
     *
     * @param isRecorder
     *            レコーダの場合はTRUE。
     * @return ファイル名。
     */
    public final String getFileName(boolean isRecorder) {
        // Both branches return only the last path element of the stored name.
        if (isRecorder) {
            if (recordPath == null)
                return null;
            java.io.File f = new java.io.File(recordPath);
            return f.getName();
        }
        if (tape == null)
            return null;
        java.io.File f = new java.io.File(tapeName);
        return f.getName();
    }

    /**
     * ステータスを取得する。
     *
     * @param isRecorder
     *            レコーダの場合はTRUE。
     * @return ステータス。
     */
    public final String getStatusText(boolean isRecorder) {
        if (isRecorder) {
            if (recordPath == null)
                return null;
            java.io.File f = new java.io.File(recordPath);
            return f.getName();
        }
        if (tape == null)
            return null;
        // Builds text such as "No.001-03 : 45% : name" from the 1-based title number, the block
        // index padded to two digits and the progress right-aligned in three places, followed by
        // "<Keymap:Panel>", "<Keymap>" or "<Panel>" after a tab when present.
        String text = "";
        String keymap;
        String panel;
        String title = null, titleSub = "";
        keymap = tape.getSectionSub();
        panel = tape.getSectionNote();
        // ブロックのタイトルを編集する。
        if (keymap != null) {
            title = "<Keymap";
            text = panel != null ? title + ":Panel" : title;
            title = ">";
            titleSub = text + title;
        } else if (panel != null) {
            text = "<Panel";
            title = ">";
            titleSub += text + title;
        }
        title = Log.zeroPad(tape.sidx + 1, 3);
        // 再生時間を編集する
        text = "No." + title + "-" + Log.zeroPad(tape.hitRindex, 0x02) + " : "
                + Log.rightAlign(tape.getProgress(), 0x03) + "%";
        if (!titleSub.equals("")) {
            titleSub = "\t" + titleSub;
        }
        // タイトルを編集する。
        return text + " : " + tape.getSectionName() + titleSub;
    }

    /**
     * キーマップを取得する。
     *
     * @return キーマップ。
     */
    public final String getKeymapName() {
        if (tape == null)
            return null;
        return tape.getSectionSub();
    }

    /**
     * パネル名を取得する。
     *
     * @return パネル名。
     */
    public final String getPanelName() {
        if (tape == null)
            return null;
        return tape.getSectionNote();
    }

    /**
     * 次のブロックで停止するか切り替える。
     *
     * @return 有効にした場合はTRUE。
     */
    public final boolean toggleAutoStop() {
        // counter is reset so the next status frame is drawn immediately.
        autoStop = !autoStop;
        counter = 0;
        return autoStop;
    }

    /**
     * ポールレートを設定する。
     *
     * @param n
     *            ポールレート。
     * @return ポールレート。
     */
    public final int setPollInterval(int n) {
        // The value is stored plus one, so a setting of 0 reports on every poll and the modulo in
        // pollOutput never divides by zero. The return value is the input as given.
        this.pollInterval = n + 1;
        return n;
    }

    /**
     * クロックレートを設定する。
     *
     * @param n
     *            ポール間隔。
     * @return ポール間隔。
     */
    public final int setClockDivisor(int n) {
        clockDivisor = n;
        // bitTime is only recomputed once a block time is known; n must then be nonzero, or the
        // integer division throws.
        if (totalTime > 0)
            bitTime = totalTime / clockDivisor;
        return n;
    }

    /**
     * シリアルマウスの有効/無効を切り替える。
     *
     * @return 設定値。
     */
    public final boolean toggleSerial() {
        return setSerialEnabled(!serialEnabled);
    }

    private boolean setSerialEnabled(boolean enable) {
        // Logs a mount or unmount only on a change. Without a port, only the flag is stored.
        if (enable) {
            if (!serialEnabled)
                Log.mount("SIO", "Serial Mouse");
        } else {
            if (serialEnabled)
                Log.mount("SIO", null);
        }
        serialEnabled = enable;
        if (serialPort == null) {
            return enable;
        }
        if (enable) {
            serialIdleValue = 0xc7;
            serialPort.accept(this);
        } else {
            // Disabling removes the registration and clears the idle value, the timeout and the
            // queue.
            serialPort.accept((CassetteTapeController) null);
            serialIdleValue = 0;
            serialTimeout = 0;
            serialPending = -1;
        }
        return enable;
    }

    public final void resetSerialTimeout() {
        // Arms the timeout only when it is not already running, so repeated calls do not push back
        // a pending signal.
        if (serialTimeout > 0)
            return;
        serialTimeout = 1916928;
    }

}
