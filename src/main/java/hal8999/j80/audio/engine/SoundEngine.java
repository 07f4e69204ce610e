/*
 * Turns emulated bus time into audio samples and paces emulation against the wall clock. advance
 * adds bus units to a counter and, each time a period from periodTable is used up, has the primary
 * Beeper, the effect SoundDevice and the filter SoundChip each produce one sample. throttle turns
 * the accumulated units into sleeps and retunes their rate from measured timing every 30 calls.
 * attach must run before createEffect, which reads the stereo flag and output line, and all three
 * voices must exist before setAllEnabled or advance; restart(false) calibrates the sleep length
 * that throttle relies on. setParam, getLabel and the file methods route by group id 0, 1 or 2 to
 * those voices, and static helpers build level labels and fixed-point decay tables.
 */
package hal8999.j80.audio.engine;

import hal8999.util.ChoiceModel;
import hal8999.util.Log;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.effect.SnSoundUnit;
import hal8999.j80.audio.engine.effect.Gsx8801Board;
import hal8999.j80.audio.engine.effect.Hmb20Board;
import hal8999.j80.audio.engine.effect.Pc880110Board;
import hal8999.j80.audio.engine.effect.Pc880111Board;
import hal8999.j80.audio.engine.effect.Pc8801Ym2203Board;
import hal8999.j80.audio.engine.effect.Pcs8081Board;
import hal8999.j80.audio.engine.effect.PcmBoard;
import hal8999.j80.audio.engine.effect.PsgCard;
import hal8999.j80.audio.engine.effect.SoundDevice;
import hal8999.j80.audio.engine.effect.Synthesizer12ch;
import hal8999.j80.audio.engine.effect.Ym2608Board;
import hal8999.j80.audio.engine.filter.JastSound;
import hal8999.j80.audio.engine.filter.OneBitPcm;
import hal8999.j80.audio.engine.filter.Sn76489Adapter;
import hal8999.j80.audio.engine.filter.SoundChip;
import hal8999.j80.audio.engine.filter.VoiceBox;
import hal8999.j80.audio.engine.voice.Beeper;
import emu.j80.Config;

import java.io.File;

/**
 * サウンドインターフェース共通ルーチン
 */
public abstract class SoundEngine {
    /**
     * レベル名称
     */
    private static String[] levelNames = {
        "0 :", "1 : #", "2 : ##", "3 : ###", "4 : ####", "5 : #####"
    };

    /**
     * サンプリング周波数(Hz)
     */
    protected int sampleRate;
    /**
     * 現在の処理周期
     */
    protected int currentPeriod;
    /**
     * 処理周期テーブル
     *
     * 2.555904E08 / サンプリング周波数 を積算し、
     * 切り捨てによる端数を各要素に分配した値を保持する。
     */
    protected int[] periodTable = new int[10];
    /**
     * 周波数テーブル走査ポイント
     */
    protected int periodIndex = 1;
    /**
     * 周波数カウンタ
     */
    protected int state;
    /**
     * サウンドの有効・無効を示すフラグ
     */
    protected boolean enabled;
    /**
     * ステレオモードフラグ
     */
    private boolean stereoMode;
    /**
     * 出力先ライン
     */
    private ScanMask outputSink;
    /**
     * プライマリ音声インスタンス
     */
    protected Beeper primaryVoice;
    /**
     * セカンダリ音声インスタンス
     */
    protected SoundDevice effectVoice;
    /**
     * フィルタ音声インスタンス
     */
    protected SoundChip filterVoice;

    /**
     * スムース単位
     */
    protected int smoothMillis;
    /**
     * サイレント単位
     */
    private int silentMillis;
    /**
     * バスタイム累算値
     */
    private int pending;
    /**
     * 計測スリープ時間
     */
    private int measuredDelay;
    /**
     * スリープ比パラメータ
     */
    private int pacingNumerator;
    /**
     * スリープ比率
     */
    private int pacingThreshold;
    /**
     * 時刻履歴記録回数カウンタ
     */
    private int counter;
    /**
     * 時刻履歴記録用テーブル
     */
    private long[] timestampHistory = new long[5];
    /**
     * 時刻履歴補正値
     */
    private int[] adjustHistory = new int[5];
    /**
     * 時刻履歴記録ポインタ
     */
    private int index;
    /**
     * 現在時刻記録用
     */
    private long now;

    /**
     * 指定したパラメータに応じた
     * ラベルを取得する。
     *
     * @param type ラベルテーブル種別
     * @return ChoiceModel インスタンス
     * @see ChoiceModel
     */
    public static  final ChoiceModel createLabels(int type) {
        // Type 0 wraps the shared levelNames array and type 1 a fresh array of level labels; any
        // other type matches no case and the method returns null.
        ChoiceModel attrib = null;
        switch (type) {
        case 0:
            attrib = new ChoiceModel(levelNames, 3);
            break;
        case 1:
            String[] labels ={
            "none",
            "Level 1",
            "Level 2",
            "Level 3",
            "Level 4",
            "Level 5"
        };
            attrib = new ChoiceModel(labels, 0);
            break;
        }
        return attrib;
    }

    /**
     * compute sleep time.
     *
     * @param wait sleep time(unit msec)
     * @return sleep fraction
     */
    private static final int calibrateSleep(int wait) {
        // Returns the average real length, in whole milliseconds, of one Thread.sleep(wait), timed
        // over ten calls, or over fifty when the ten took under 100 ms so that short sleeps are
        // measured across a longer span.
        float wake = 0;

        try {

            long start = System.currentTimeMillis();
            Thread.sleep(wait);
            Thread.sleep(wait);
            Thread.sleep(wait);
            Thread.sleep(wait);
            Thread.sleep(wait);
            Thread.sleep(wait);
            Thread.sleep(wait);
            Thread.sleep(wait);
            Thread.sleep(wait);
            Thread.sleep(wait);
            long stop = System.currentTimeMillis();
            float unit = 10.0F;
            // Example: wait 5 with sleeps that really last 15 ms takes 150 ms for ten, so the
            // result is 15; if they last 5 ms the ten take 50 ms, fifty more are timed at about
            // 250 ms, and the result is 5.
            if (stop - start < 100) {
                start = System.currentTimeMillis();
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                Thread.sleep(wait);
                stop = System.currentTimeMillis();
                unit = 50.0F;

            }
            wake = (stop - start) / unit;
        } catch (InterruptedException e) {
            Log.error("SoundIF", e);
        }

        // An interruption leaves wake at 0, and this floor turns that, like any measured average
        // under 1 ms, into 1, so callers always get at least 1.
        if (wake < 1.0F) {
            wake = 1.0F;

        }
        return (int)wake;
    }

    /**
     * 変化度計算テーブルを算出する。
     *
     * 変化が 1 - exp( -1 / ( msec * buffers ) ) の比率で過渡変化する
     * ものとして、あらかじめテーブルを作成しておく。
     *
     * @param table   計算テーブル
     * @param base    基準点精度
     * @param buffers バッファ数
     * @param msec    状態変化msec数
     *
     */
    public static final void fillDecayTable(int[] table, int base, int buffers, double msec) {
        // Entry i is i times a fixed-point fraction in which 1 << base stands for 1.0; msec 0
        // gives exactly 1 << base, so with clampStep a single step covers the whole distance.
        // Example: base 8 and msec*buffers 1 give about 0.632*256 = 161.8, so table[1] = 161 and
        // table[4] = 647. With positive msec and buffers 0 the exponent is negative infinity, exp
        // yields 0, and the scale is again 1 << base.
        double scale = (msec == 0.0D)
                       ? (1 << base)
                       : (1.0D - Math.exp( -1.0D / (msec * buffers))) * (1 << base);
        for (int i = 0; i < table.length; i++) {
            table[i] = (int) (scale * i);
        }
    }

    /**
     * あらかじめ計算したテーブルの内容を参照し
     * ステータス値のステップを変更する。
     *
     * @param table 計算テーブル
     * @param base  精度指定
     * @param now   現在状態値
     * @param to    変化目標値
     * @return 変更後の状態値
     */
    public static final int clampStep(int[] table, final int base, int now, int to) {
        // Moves now toward to by table[steps], where steps is the distance divided by 1 << base
        // and rounded up, then clamps so the target is never overshot. The table needs more
        // entries than the largest steps that can occur, or the lookup throws; equal values give
        // steps 0 and, with a table from fillDecayTable, no change.
        int distance = to - now;
        if (distance < 0) {
            distance =  ( -distance);
            int steps = distance >>> base;
            // Any remainder below 1 << base counts as one more step, so small gaps still use a
            // nonzero table entry.
            if (steps << base != distance) {
                steps++;
            }
            now -= table[steps];
            if (now < to) {
                now = to;
            }
        } else {
            // Example with base 8 and the table above: now 0, to 1000 gives 1000 >>> 8 = 3 with a
            // remainder, so steps 4 and now becomes 647; the next call sees distance 353, steps 2,
            // and moves to 970.
            int steps = distance >>> base;
            if (steps << base != distance) {
                steps++;
            }
            now += table[steps];
            if (now > to) {
                now = to;
            }
        }
        return now;
    }

    /**
     * コンストラクタ
     *
     * @param enh エミュレータ実行環境をセットする。
     */
    public SoundEngine(Config enh) {
        // sampleRate is read from index 1 of soundSettings and feeds periodTable below and every
        // device built later by createEffect and createFilter.
        sampleRate = enh.soundSettings[1];
        smoothMillis = enh.smoothLevel;
        Log.info("SoundIF", new StringBuffer("SMOOTH = ").append(smoothMillis).
                           append("msec").toString());
        silentMillis = enh.silentLevel;
        Log.info("SoundIF", new StringBuffer("SILENT = ").append(silentMillis).
                           append("msec").toString());
        // Each entry is how far a running float sum of the per-sample ratio grows past its
        // previous truncated value, so entries are the truncated ratio or one more and fractions
        // are carried instead of lost. At 44100 Hz the ratio is about 5795.70, giving 5795 then
        // 5796, and the ten entries add up to about 57957.
        float sum = 0;
        int back = 0;
        float ratio = 2.555904E08F / sampleRate;
        for (int i = 0; i < periodTable.length; i++) {
            sum += ratio;
            periodTable[i] = (int) (sum - back);
            back = (int) sum;
        }
        // The first period is taken here, which is why periodIndex starts at 1 and advance
        // continues from the second entry.
        currentPeriod = periodTable[0];
    }

    /**
     * 演算器インスタンスをアタッチする。
     *
     * @param flag ステレオモードならtrue
     * @param a0   アタッチするプライマリ音声インスタンス
     * @param a1   アタッチする出力先ライン
     */
    public final void attach(boolean flag, Beeper a0, ScanMask a1) {
        // createEffect reads stereoMode and outputSink when it builds a device, so attach has to
        // run first; primaryVoice set here is used by setAllEnabled, advance and every group-0
        // routing method.
        stereoMode = flag;
        primaryVoice = a0;
        outputSink = a1;
    }

    /**
     * 各音声インスタンスに有効・無効を設定し、
     * 内部状態をリセットする。
     *
     * @param f 有効・無効を決定するフラグ
     */
    public final void setAllEnabled(boolean f) {
        // All three voices are dereferenced, so attach, createEffect and createFilter must have
        // run; the filter is reset without the flag, and the subclass reset runs last.
        primaryVoice.reset(f);
        effectVoice.reset(f);
        filterVoice.reset();
        reset();
    }

    /**
     * 内部状態をリセットする。
     */
    protected abstract void reset();

    /**
     * サウンド部のエミュレーションを終了する。
     */
    public abstract void exit();

    /**
     * サウンドのエミュレーションの準備を行なう。
     */
    public abstract void prepare();

    /**
     * 処理が終了しているならtrue
     *
     * @return 状態終了フラグ
     */
    public abstract boolean isFinished();

    /**
     * 指定したモードを設定する。
     *
     * @param mode モード
     */
    public abstract void seek(int mode);

    /**
     * サウンド処理を実行する。
     */
    public abstract void execute() throws InterruptedException;

    /**
     * サウンド部の演算部の状態を更新するとともに、
     * カウンタを再タイミングさせる。
     *
     * @param flush フラッシュが必要ならtrue
     */
    public final void restart(boolean flush) {
        // flush only resets subclass state and the sample counter; the other branch leaves those
        // alone and instead recalibrates sleeping and restarts the pacing history that throttle
        // uses.
        if (flush) {
            reset();
            state = 0;
        } else {
            // measuredDelay is the real length of one silentMillis sleep; the numerator is that
            // times 12779520, half of the 25559040 default threshold, which is one tenth of the
            // 2.555904E08 constant behind periodTable.
            measuredDelay = calibrateSleep(silentMillis);
            pacingNumerator = measuredDelay * 12779520;
            pacingThreshold = 25559040;
            now = System.currentTimeMillis();
            // The history is seeded as now, now-50, down to now-200, and index 0 points at the
            // oldest slot, so if the first 30-call window takes 50 ms the first measurement in
            // throttle gives diff 0.
            timestampHistory[4] = now;
            for (int j = 4; j > 0; j--) {
                timestampHistory[j - 1] = timestampHistory[j] - 50;
            }
            pending = 0;
            index = 0;
            counter = 0;
        }
    }

    /**
     * 指定したバス単位分だけ周波数カウンタを進める。
     *
     * @param period 処理周波数
     */
    public final void advance(int period) {

        // For each full currentPeriod crossed, all three voices produce one sample of that length
        // and the next periodTable entry becomes current, so one call can emit zero, one or
        // several samples; leftover units stay in state. Example with currentPeriod 5795: state
        // 5000 plus period 2000 reaches 7000, one sample is produced and 1205 remains.
        if ((state += period) >= currentPeriod ) {
            do {
                primaryVoice.nextSample(currentPeriod);
                effectVoice.readSample(currentPeriod);
                filterVoice.readSample(currentPeriod);
                state -= currentPeriod;
                currentPeriod = periodTable[periodIndex];
                // Wrapping cycles through the ten periods, so the carried fractions average out to
                // the ratio over every ten samples.
                periodIndex = (periodIndex + 1) % periodTable.length;
            } while (state >= currentPeriod);

        }
        // pending counts all bus units, whether or not a sample was produced, for throttle to
        // convert into sleeps.
        pending += period;
    }

    /**
     * スムース処理を行なう。
     *
     * @param f 同期化信号
     */
    public final void throttle(boolean f) throws InterruptedException {
        // A true sync signal skips both sleeping and measuring, so pending keeps growing until a
        // later call with false.
        if (f) {
            return;
        }
        int diff;

        // One silentMillis sleep is taken per pacingThreshold units accumulated; the remainder
        // carries over to the next call.
        while (pending >= pacingThreshold) {
            Thread.sleep(silentMillis);
            pending -= pacingThreshold;
        }

        // Every 30th call compares the current time with the oldest of five stored times, the one
        // index points at, less the slack already added to that slot since it was recorded.
        counter++;
        if (counter == 30) {

            now = System.currentTimeMillis();
            // diff is 50 minus the average window length in ms, in integer arithmetic: 240 ms over
            // five windows gives 50 - 48 = 2, and windows slower than 50 ms make diff negative.
            diff = 50 - (int) (now - timestampHistory[index] - adjustHistory[index]) /
                            5;
            timestampHistory[index] = now;
            adjustHistory[index] = 0;
            index = (index + 1) % 5;
            // When the slack reaches at least one measured sleep, the threshold becomes
            // pacingNumerator / diff, so more slack means a smaller threshold and more frequent
            // sleeps; measuredDelay 10 and diff 20 give 127795200 / 20 = 6389760. Otherwise the
            // default threshold is restored and no slack is recorded.
            if (diff >= measuredDelay) {
                pacingThreshold = pacingNumerator / diff;
                for (int i = 0; i < 5; i++) {
                    adjustHistory[i] += diff;
                }
            } else {
                pacingThreshold = 25559040;
            }
            counter = 0;
        }

    }

    /**
     * サウンドの有効を問い合わせる。
     *
     * @return サウンドが有効ならtrue
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * ボリュームを設定する。
     *
     * @param volume ボリューム値
     */
    public abstract void setVolume(int volume);

    /**
     * 指定したパラメータを設定する。
     *
     * @param id    グループ識別子
     * @param key   パラメータキー
     * @param param パラメータ値
     */
    public final void setParam(int id, int key, int param) {
        // Groups 0, 1 and 2 address the primary, effect and filter voices; any other id is
        // ignored.
        switch (id) {
        case 0:
            primaryVoice.setParam(key, param);
            break;
        case 1:
            effectVoice.writeReg(key, param);
            break;
        case 2:
            filterVoice.setParameter(key, param);
            break;
        }
    }

    /**
     * 指定したパラメータに応じた
     * ラベルを取得する。
     *
     * @param id    グループ識別子
     * @param key   パラメータキー
     * @return 文字列ラベル
     */
    public final String getLabel(int id, int key) {
        String v = null;

        // Ids other than 0, 1 and 2 leave v null, and null is returned.
        switch (id) {
        case 0:
            v = primaryVoice.getLabel(key);
            break;

        case 1:
            v = effectVoice.getName(key);
            break;

        case 2:
            v = filterVoice.getParameterName(key);
            break;
        }
        return v;
    }

    /**
     * プライマリ音声種別を設定する。
     *
     * @param type 音声種別
     */
    public final void setType(int type) {
        primaryVoice.setType(type);
    }

    /**
     * プライマリ音声のフラグを反転する。
     *
     * @return 反転後のフラグ
     */
    public final boolean toggleBypass() {
        // The field is flipped on the primary voice itself, and its new value is what the caller
        // gets back.
        primaryVoice.relayAllowed = ! (primaryVoice.relayAllowed);
        return primaryVoice.relayAllowed;

    }

    /**
     * Toggles the primary voice's SYS link and returns the new state.
     */
    public final boolean toggleSysLink() {
        return primaryVoice.toggleSysLink();
    }

    /**
     * セカンダリ音声種別を設定する。
     *
     * @param type   生成タイプ
     * @param attrib 属性値
     * @return 生成したセカンダリ音声インスタンス
     * @see SoundDevice
     */
    public final SoundDevice createEffect(int type, int[] attrib) {
        // effectVoice is cleared first, so if a board constructor throws, the engine is left with
        // null rather than the previous device.
        effectVoice = null;
        SoundDevice equipment=null;
        // Several types build the same board and differ only in the first argument to
        // SoundDevice.remap; type 8, types 17 to 20 and any other unlisted type get a plain
        // SoundDevice((byte) 0).
        switch (type) {
            case 1:
                equipment = new Pc880110Board(sampleRate, SoundDevice.remap(9,
                stereoMode) , outputSink, attrib);
        break;

        case 2:
            equipment = new Pc880110Board(sampleRate, SoundDevice.remap(8, stereoMode),
                                    outputSink, attrib);
            break;

        case 3:
            equipment = new Pc880111Board(sampleRate, SoundDevice.remap(9,
                stereoMode), outputSink, attrib);
            break;

        case 4:
            equipment = new Pc880111Board(sampleRate, SoundDevice.remap(8,
                stereoMode), outputSink, attrib);
            break;

        case 5:
            equipment = new Pc8801Ym2203Board(sampleRate, SoundDevice.remap(9,
                stereoMode), outputSink, attrib);
            break;

        case 6:
            equipment = new Pc8801Ym2203Board(sampleRate, SoundDevice.remap(8,
                stereoMode), outputSink, attrib);
            break;

        case 7:
            equipment = new Ym2608Board(sampleRate, SoundDevice.remap(9, stereoMode),
                                       outputSink, attrib);
            break;

        case 9:
            // This board, like the Pcs8081, SnSoundUnit, PcmBoard and Synthesizer12ch types, is
            // built without an output mode or output line.
            equipment = new Gsx8801Board(sampleRate, attrib);
            break;

        case 10:
            equipment = new Hmb20Board(sampleRate, SoundDevice.remap(10,
                stereoMode), outputSink, attrib);
            break;

        case 11:
            equipment = new Hmb20Board(sampleRate, SoundDevice.remap(9,
                stereoMode), outputSink, attrib);
            break;

        case 12:
            equipment = new Hmb20Board(sampleRate, SoundDevice.remap(8,
                stereoMode), outputSink, attrib);
            break;

        case 13:
            equipment = new Pcs8081Board(sampleRate, 0, attrib);
            break;

        case 14:
            equipment = new Pcs8081Board(sampleRate, 1, attrib);
            break;

        case 15:
            equipment = new SnSoundUnit(sampleRate, attrib);
            break;

        case 16:
            // PsgCard receives the output line but no remapped mode.
            equipment = new PsgCard(sampleRate, outputSink, attrib);
            break;

        case 22:
            equipment = new PcmBoard(sampleRate, attrib);
            break;
        case 21:
            equipment = new Synthesizer12ch(sampleRate, attrib);
            break;

        default:
            equipment = new SoundDevice((byte) 0);
            break;

        }
        effectVoice = equipment;
        return effectVoice;
    }

    /**
     * サウンドフィルタ種別を設定する。
     *
     * @param type   生成タイプ
     * @param attrib 属性値
     * @return 生成したサウンドフィルタ
     * @see SoundChip
     */
    public final SoundChip createFilter(int type, int[] attrib) {
        // As in createEffect, filterVoice stays null until construction succeeds; types 12 and 5
        // build the same chip with 7 or 0 as its second argument, and unlisted types get a plain
        // SoundChip((byte) 0).
        filterVoice = null;

        SoundChip chip=null;
        switch (type) {
            case 2:
            chip = new JastSound(sampleRate, attrib);
            break;
        case 4:

            chip = new VoiceBox(sampleRate, attrib);
            break;

        case 12:
            chip = new OneBitPcm(sampleRate, 7, attrib);
            break;

        case 5:
            chip = new OneBitPcm(sampleRate, 0, attrib);
            break;

        case 1:
            chip = new Sn76489Adapter(sampleRate, attrib);
            break;

        default:

            chip = new SoundChip((byte) 0);
            break;
        }

        filterVoice = chip;
        return filterVoice;
    }

    /**
     * 何も行なわない。
     */
    public final void touchPrimary(){
    }

    /**
     * 入力ファイル名を取得する。
     *
     * @param id 音声回路種別
     * @param f  基本ファイル名
     */
    public final File locateFile(int id, File f) {
        // Only groups 0 and 1 can replace the file; group 2 and unknown ids return f unchanged.
        switch (id) {

        case 0:
            f = primaryVoice.resolveInputFile(f);
            break;

        case 1:
            f = effectVoice.loadFile(f);
            break;

        case 2:
            break;
        }
        return f;
    }

    /**
     * 出力先ファイル名を取得する。
     *
     * @param id 音声回路種別
     * @param f  出力先ファイル名
     */
    public final File resolveFile(int id, File f) {
        // Same routing as locateFile, but through the voices' output-file methods; group 2 and
        // unknown ids return f as given.
        switch (id) {
        case 0:
            f = primaryVoice.resolveOutputFile(f);
            break;

        case 1:
            f = effectVoice.saveFile(f);
            break;

        case 2:
            break;
        }
        return f;
    }
}
