package hal8999.j80.audio.engine.effect;

import hal8999.hardware.SoundChip;
import hal8999.util.Log;

/** PCS-8081 / PCS-8007 (AY-3-8910 4重/2重化ボード) */
public final class Pcs8081Board extends SoundDevice {

    /** trueのとき PCS-8081 モード */
    private boolean isPcs8081, isDual;

    /** 制御ビットのマスクとチップ番号のシフト量 */
    private int mask, shift;

    /** チップへ書き込むデータのラッチ */
    private int[] volumes, volumesAlt;

    /** 各ポートの制御モード */
    private int[] modes;

    /** 音源チップコア */
    private SoundChip chip0, chip1, chip2, chip3;
    private SoundChip[] chips;

    /** パルス生成用の内部カウンタ */
    private int counter;

    /** パルス出力 */
    private int bitOut;

    /** 最後に生成したサウンドバッファデータ */
    private int lastOutput;

    /**
     * サウンドボードインスタンスを生成します。
     *
     * @param sampleRate          チップコアへ渡すレート
     * @param boardType           ボードタイプ ('0' : PCS-8081 / それ以外 : PCS-8007)
     * @param params              パラメータ (PCS-8081 : { #1, #2, #3, #4 } / PCS-8007 : { #1, #2 })
     */
    public Pcs8081Board (int sampleRate, int boardType, int[] params) {
        // Any boardType other than 0 selects PCS-8007 dual mode.
        this.isPcs8081  = (boardType == 0);
        this.isDual     = !this.isPcs8081;
        // For PCS-8081, bits 0x30 select a mode and port n drives chip n. For PCS-8007, bits 0xf0
        // select a mode and port n drives chips 2n and 2n+1; for example, port 1 drives chips 2
        // and 3.
        this.mask       = (isPcs8081) ? 0x30 : 0xf0;
        this.shift      = (isPcs8081) ?    0 :    1;

        if (isPcs8081) {
            Log.info("BUS", "PCS-8081 #1 - AY-3-8910");
            Log.info("   ", "PCS-8081 #2 - AY-3-8910");
            Log.info("   ", "PCS-8081 #3 - AY-3-8910");
            Log.info("   ", "PCS-8081 #4 - AY-3-8910");
            this.chips    = new SoundChip[] {
                                                this.chip0 = new SoundChip ( 1789772, sampleRate, true,  params[0]),
                                                this.chip1 = new SoundChip ( 1789772, sampleRate, true,  params[1]),
                                                this.chip2 = new SoundChip ( 1789772, sampleRate, false, params[2]),
                                                this.chip3 = new SoundChip ( 1789772, sampleRate, false, params[3])
                                            };
            this.volumes    = new int[4];
            this.volumesAlt = new int[4];
            this.modes      = new int[4];
        } else {
            Log.info("BUS", "PCS-8007 #1 - AY-3-8910 x2");
            Log.info("   ", "PCS-8007 #2 - AY-3-8910 x2");
            // In PCS-8007 mode each chip pair shares one params value, so only params[0] and
            // params[1] are read.
            this.chips    = new SoundChip[] {
                                                this.chip0 = new SoundChip ( 1789772, sampleRate, true,  params[0]),
                                                this.chip1 = new SoundChip ( 1789772, sampleRate, true,  params[0]),
                                                this.chip2 = new SoundChip ( 1789772, sampleRate, false, params[1]),
                                                this.chip3 = new SoundChip ( 1789772, sampleRate, false, params[1])
                                            };
            // In PCS-8007 mode only two ports exist, so the arrays have two entries. The #3 and #4
            // setters are guarded to avoid indexing past them.
            this.volumes    = new int[2];
            this.volumesAlt = new int[2];
            this.modes      = new int[2];
        }

        init();
    }

    /** 内部状態を初期化します。 */
    private void init() {
        for (int i = 0; i < this.volumes.length; i++) {
            this.volumes   [i] = 0xff;
            this.volumesAlt[i] = 0xff;
            // 0xff matches no mode case, so a zero control write does nothing until a real mode
            // has been written.
            this.modes     [i] = 0xff;
        }
        this.counter = 0;
        this.bitOut  = 0;
        this.lastOutput = 0;
    }

    /**
     * 内部状態をリセットします。
     *
     * @param hold 未使用
     */
    public final void reset (boolean hold) {
        this.chip0.reset();
        this.chip1.reset();
        this.chip2.reset();
        this.chip3.reset();
        init();
    }

    /**
     * #1 のデータラッチを設定します。
     *
     * @param data データ
     */
    public final void writePortM (int data) {
        this.volumes[0] = data;
    }

    /**
     * #1 の 2 つ目のチップ用データラッチを設定します。(PCS-8007 のみ有効)
     *
     * @param data データ
     */
    public final void writePortN (int data) {
        if (this.isDual) { this.volumesAlt[0] = data; }
    }

    /**
     * #1 の制御データを書き込みます。
     *
     * @param data 制御データ
     */
    public final void writePortO (int data) {
        writeChannel (0, data);
    }

    /**
     * #2 のデータラッチを設定します。
     *
     * @param data データ
     */
    public final void writePortP (int data) {
        this.volumes[1] = data;
    }

    /**
     * #2 の 2 つ目のチップ用データラッチを設定します。(PCS-8007 のみ有効)
     *
     * @param data データ
     */
    public final void writePortQ (int data) {
        if (this.isDual) { this.volumesAlt[1] = data; }
    }

    /**
     * #2 の制御データを書き込みます。
     *
     * @param data 制御データ
     */
    public final void writePortR (int data) {
        writeChannel (1, data);
    }

    /**
     * #3 のデータラッチを設定します。(PCS-8081 のみ有効)
     *
     * @param data データ
     */
    public final void writePortS (int data) {
        if (this.isPcs8081) { this.volumes[2] = data; }
    }

    /**
     * #3 の制御データを書き込みます。(PCS-8081 のみ有効)
     *
     * @param data 制御データ
     */
    public final void writePortT (int data) {
        if (this.isPcs8081) { writeChannel (2, data); }
    }

    /**
     * #4 のデータラッチを設定します。(PCS-8081 のみ有効)
     *
     * @param data データ
     */
    public final void writePortU (int data) {
        if (this.isPcs8081) { this.volumes[3] = data; }
    }

    /**
     * #4 の制御データを書き込みます。(PCS-8081 のみ有効)
     *
     * @param data 制御データ
     */
    public final void writePortV (int data) {
        if (this.isPcs8081) { writeChannel (3, data); }
    }

    /**
     * パルス出力を取得します。
     *
     * @return パルス出力 ('1' / '0')
     */
    public final int readPortU() {
        return this.bitOut;
    }

    /**
     * パルス出力を取得します。
     *
     * @return パルス出力 ('1' / '0')
     */
    public final int readPortV() {
        return this.bitOut;
    }

    /**
     * パルス出力を取得します。(PCS-8007 では常に 0xff)
     *
     * @return ステータス値
     */
    public final int readPortW() {
        // In PCS-8007 mode the status always reads 0xff, and the pulse is only visible through
        // readPortU and readPortV.
        return (this.isDual) ? 0xff : this.bitOut;
    }

    /**
     * パルス出力を取得します。(PCS-8007 では常に 0xff)
     *
     * @return ステータス値
     */
    public final int readPortX() {
        return (this.isDual) ? 0xff : this.bitOut;
    }

    /**
     * 制御データを解釈します。マスク内のビットが立っていればモードとして記憶し、
     * 0 であれば記憶済みのモードに従ってラッチ内容をチップへ書き込みます。
     *
     * @param channelNo ポート番号 (0 ～ 3)
     * @param data 制御データ
     */
    private void writeChannel (int channelNo, int data) {
        int m = 0;
        // A write with any mask bit set only stores the mode. A later write with all mask bits
        // clear performs the latched operation.
        if ((m = data & this.mask) == 0) {
            switch (this.modes[channelNo]) {
            // In PCS-8081 mode the mask is 0x30, so only modes 0x10, 0x20 and 0x30 can be stored.
            // The alternate-chip cases 0x80 and 0xc0 are reachable only in PCS-8007 mode.
            case 0x20: this.chips[channelNo << this.shift     ].writeReg        (this.volumes   [channelNo]); break;
            case 0x30: this.chips[channelNo << this.shift     ].selectReg       (this.volumes   [channelNo]); break;
            case 0x80: this.chips[channelNo << this.shift | 1].writeReg        (this.volumesAlt[channelNo]); break;
            case 0xc0: this.chips[channelNo << this.shift | 1].selectReg       (this.volumesAlt[channelNo]); break;
            // Mode 0x10, other unmatched modes, and the initial 0xff ignore the write.
            default: return;
            }
        } else {
            this.modes[channelNo] = m;
        }
    }

    /**
     * 指定サイクル数のサウンドデータを生成します。
     * 併せてパルス出力を更新します。
     *
     * @param size サイクル数
     * @return サウンドバッファデータ
     */
    public final int readSample (int size) {
        // The period is 51456 ticks and is wrapped once per call. This assumes size is below
        // 51456, or the counter stays past the period.
        if ((this.counter += size) >= 51456) { this.counter -= 51456; }
        // The pulse is high for the first 34304 of 51456 ticks, which is two thirds of each
        // period.
        this.bitOut = (this.counter < 34304) ? 1 : 0;

        return this.chip0.nextSample() + this.chip1.nextSample()
             + this.chip2.nextSample() + this.chip3.nextSample();
    }

    /**
     * 指定サイクル数のサウンドデータを生成して記録します。
     * 併せてパルス出力を更新します。
     *
     * @param size サイクル数
     * @return サウンドバッファデータ
     */
    public final int renderSample (int size) {
        if ((this.counter += size) >= 51456) { this.counter -= 51456; }
        this.bitOut = (this.counter < 34304) ? 1 : 0;

        // Same as readSample, but the four-chip sum is also kept for lastOutput.
        return (this.lastOutput = this.chip0.nextSample() + this.chip1.nextSample()
                                + this.chip2.nextSample() + this.chip3.nextSample());
    }

    /**
     * 最後に生成したサウンドバッファデータを取得します。
     *
     * @return サウンドバッファデータ
     */
    public final int lastOutput() {
        return this.lastOutput;
    }

    /**
     * 指定機能のボリューム設定を制御します。
     *
     * @param channel ボリューム番号
     * @param attenRate 設定値
     */
    public final void writeReg (int channel, int attenRate) {
        // Volume channels are per chip on PCS-8081 and per chip pair on PCS-8007. Unlisted
        // channels are ignored.
        if (this.isPcs8081) {
            switch (channel) {
            case 0: this.chip0.setVolume (attenRate); break; // PSG : AY-3-8910 #1
            case 1: this.chip1.setVolume (attenRate); break; // PSG : AY-3-8910 #2
            case 2: this.chip2.setVolume (attenRate); break; // PSG : AY-3-8910 #3
            case 3: this.chip3.setVolume (attenRate); break; // PSG : AY-3-8910 #4
            }
        } else {
            switch (channel) {
            case 0: this.chip0.setVolume (attenRate); this.chip1.setVolume (attenRate); break; // PCS-8007 #1
            case 1: this.chip2.setVolume (attenRate); this.chip3.setVolume (attenRate); break; // PCS-8007 #2
            }
        }
    }

    /**
     * 指定機能のボリューム設定名を取得します。
     *
     * @param channel ボリューム番号
     * @return ボリューム設定名 (該当なしの場合は null)
     */
    public final String getName (int channel) {
        switch (channel) {
        case 0: if (this.isPcs8081) { return "PCS-8081 : #1"; } else { return "PCS-8007 : #1"; }
        case 1: if (this.isPcs8081) { return "PCS-8081 : #2"; } else { return "PCS-8007 : #2"; }
        case 2: if (this.isPcs8081) { return "PCS-8081 : #3"; } else { return null; }
        case 3: if (this.isPcs8081) { return "PCS-8081 : #4"; } else { return null; }
        default: return null;
        }
    }

}
