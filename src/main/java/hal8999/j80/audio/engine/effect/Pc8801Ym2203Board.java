package hal8999.j80.audio.engine.effect;

import hal8999.hardware.SoundChip;
import hal8999.hardware.SoundChip3;
import hal8999.j80.audio.ScanMask;
import hal8999.util.Log;

/** PC-8801 で使用されているヤマハ音源ボード (AY-3-8910 x2 および YM2203) */
public final class Pc8801Ym2203Board extends SoundDevice {

    /** PSG 音源チップコア */
    private SoundChip ayA, ayB;

    /** ヤマハ音源チップコア */
    private SoundChip3 ym;

    /** 割り込み状態リスナ */
    private ScanMask listener;

    /** 現在のボード ID */
    private int    boardId;

    /** IRQ 通知の有効状態 */
    private boolean active;

    /** IRQ 制御値 (ビット 7) */
    private int  control;

    /** 最後に生成したサウンドバッファデータ */
    private int  lastOutput;

    /**
     * 音源ボードインスタンスを生成します。
     *
     * @param sampleRate          チップコアへ渡すレート
     * @param bid                 ボード ID
     * @param listener            IRQ リスナ
     * @param params              チップコアの設定値
     */
    public Pc8801Ym2203Board (int sampleRate, int bid, ScanMask listener, int[] params) {
        // Both PSG cores use a fixed 1996800 clock and the same params[0] and params[1]. The
        // YM2203 uses params[2] to params[4], so params needs at least five entries.
        Log.info("BUS", "PC-8801-10 - AY-3-8910 x2");

        this.ayA = new SoundChip ( // PSG : AY-3-8910 #1
                                   1996800, sampleRate, 0, true,
                                   params[0],
                                   params[1]
                                 );
        this.ayB = new SoundChip ( // PSG : AY-3-8910 #2
                                   1996800, sampleRate, 0, true,
                                   params[0],
                                   params[1]
                                 );
        // The listener and board ID are only used by IRQ paths, which cannot run before the
        // constructor finishes.
        this.listener = listener;
        this.boardId  = bid;

        Log.info("   ", "PC-8801-11 - YM2203 (" + SoundDevice.irqLabel (bid) + ")");

        this.ym = new SoundChip3 (
                                   sampleRate,
                                   params[2],
                                   params[3],
                                   params[4]
                                 );

        // The board starts with IRQ reporting masked (control 0x80) until writeYmControl clears bit 7.
        init();
    }

    /** 内部状態を初期化します。 */
    private void init() {
        // This board starts masked, unlike the YM2608 board, which starts enabled.
        this.active = false;
        this.control = (this.active) ? 0x00 : 0x80;
        // Clears the stored sample so lastOutput returns 0 until renderSample runs.
        this.lastOutput = 0;
    }

    /**
     * 内部状態をリセットします。
     *
     * @param hold 未使用
     */
    public final void reset (boolean hold) {
        // All three cores are reset. The hold flag is not passed to any of them.
        this.ayA.reset();
        this.ayB.reset();
        this.ym.reset();
        init();
    }

    /**
     * PSG インターフェース #1 からレジスタアドレスの選択を行います。
     *
     * @param addr 設定値
     */
    public final void writeChipAAddress (int addr) {
        this.ayA.selectReg (addr);
    }

    /**
     * PSG インターフェース #1 へデータの書き込みを行います。
     *
     * @param data 設定値
     */
    public final void writeChipAData (int data) {
        this.ayA.writeReg (data);
    }

    /**
     * PSG インターフェース #2 からレジスタアドレスの選択を行います。
     *
     * @param addr 設定値
     */
    public final void writeChipBAddress (int addr) {
        this.ayB.selectReg (addr);
    }

    /**
     * PSG インターフェース #2 へデータの書き込みを行います。
     *
     * @param data 設定値
     */
    public final void writeChipBData (int data) {
        this.ayB.writeReg (data);
    }

    /**
     * YM2203 インターフェースからレジスタアドレスの選択を行います。
     *
     * @param addr 設定値
     */
    public final void writeYmAddress (int addr) {
        this.ym.selectRegister (addr);
    }

    /**
     * YM2203 インターフェースへデータの書き込みを行います。
     *
     * @param data 設定値
     */
    public final void writeYmData (int data) {
        this.ym.writeData (data);
    }

    /**
     * YM2203 インターフェースに IRQ の制御を行います。
     *
     * @param control 制御値
     */
    public final void writeYmControl (int control) {
        boolean prev   = this.active;
        // Only bit 7 is kept. Clear enables IRQ reporting and set masks it.
        this.active = ((this.control = control & 0x80) == 0x00);

        // When reporting is re-enabled, a YM2203 request that is already pending is reported at
        // once, since readSample only reports when a timer newly fires.
        if (!prev && this.active) {
            if (this.ym.hasIrq()) {
                this.listener.setFlag (this.boardId);
            }
        }
    }

    /**
     * PSG インターフェース #1 の読み出しデータを取得します。
     *
     * @return デバイスの内部データ
     */
    public final int readChipBStatus() {
        return this.ayA.readReg();
    }

    /**
     * PSG インターフェース #2 の読み出しデータを取得します。
     *
     * @return デバイスの内部データ
     */
    public final int readChipCStatus() {
        return this.ayB.readReg();
    }

    /**
     * YM2203 の動作ステータスを取得します。
     *
     * @return ステータス値
     */
    public final int readYmStatus() {
        return this.ym.getStatus();
    }

    /**
     * YM2203 の読み出しデータを取得します。
     *
     * @return デバイスの内部データ
     */
    public final int readYmTimer() {
        return this.ym.readPsgOutput();
    }

    /**
     * IRQ 制御値を取得します。
     *
     * @return デバイスの内部データ
     */
    public final int readYmFlags() {
        return this.control;
    }

    /**
     * 指定サイクル数のサウンドデータを生成します。
     *
     * @param size サイクル数
     * @return サウンドバッファデータ
     */
    public final int readSample (int size) {
        // Only the YM2203 has timers that can raise an IRQ. The PSG cores only add to the mix.
        if (this.ym.advanceTimers (size)) {
            if (this.active) { this.listener.setFlag (this.boardId); }
        }
        // The output is the plain sum of the three cores, with no scaling or clipping here.
        return this.ayA.nextSample() + this.ayB.nextSample() + this.ym.computeSample();
    }

    /**
     * 指定サイクル数のサウンドデータを生成して記録します。
     *
     * @param size サイクル数
     * @return サウンドバッファデータ
     */
    public final int renderSample (int size) {
        if (this.ym.advanceTimers (size)) {
            if (this.active) { this.listener.setFlag (this.boardId); }
        }
        // Same as readSample, but the mixed sum is also kept for lastOutput.
        return (this.lastOutput = this.ayA.nextSample() + this.ayB.nextSample() + this.ym.computeSample());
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
        // Channels 0 and 1 set both PSGs together, while channels 2 to 4 set only the YM2203.
        // Other channel numbers are ignored.
        switch (channel) {
        case 0: // PC-8801-10 : SSG(6dB)
            this.ayA.setAtten (0, attenRate);
            this.ayB.setAtten (0, attenRate);
            break;
        case 1: // PC-8801-10 : SSG(1dB)
            this.ayA.setAtten (1, attenRate);
            this.ayB.setAtten (1, attenRate);
            break;
        case 2: // PC-8801-11 : SSG(6dB)
            this.ym.setPrescaler (0, attenRate);
            break;
        case 3: // PC-8801-11 : SSG(1dB)
            this.ym.setPrescaler (1, attenRate);
            break;
        case 4: // PC-8801-11 : FM
            this.ym.setPrescaler (2, attenRate);
            break;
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
        case 0: return "PC-8801-10 : SSG(6dB)";
        case 1: return "PC-8801-10 : SSG(1dB)";
        case 2: return "PC-8801-11 : SSG(6dB)";
        case 3: return "PC-8801-11 : SSG(1dB)";
        case 4: return "PC-8801-11 : FM";
        default: return null;
        }
    }

}
