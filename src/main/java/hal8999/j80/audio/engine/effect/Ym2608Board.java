package hal8999.j80.audio.engine.effect;

import hal8999.hardware.OpnaCore;
import hal8999.j80.audio.ScanMask;
import hal8999.util.Log;

import java.io.File;

/** PC-8801 で使用されているヤマハ音源 (OPNA : YM2608) */
public final class Ym2608Board extends SoundDevice {

    /** ヤマハ音源チップコア */
    private OpnaCore chip;

    /** 割り込み状態リスナ */
    private ScanMask listener;

    /** 現在のボード ID */
    private int    boardId;

    /** IRQ 通知の有効状態 */
    private boolean active;

    /** IRQ 制御値 (ビット 7) */
    private int  control;

    /**
     * 音源ボードインスタンスを生成します。
     *
     * @param sampleRate          チップコアへ渡すレート
     * @param bid                 ボード ID
     * @param listener            IRQ リスナ
     * @param params              チップコアの設定値
     */
    public Ym2608Board (int sampleRate, int bid, ScanMask listener, int[] params) {
        // Listener and board ID are stored before any IRQ can be raised, because writeYmControl and
        // readSample report through them.
        this.listener = listener;
        this.boardId  = bid;

        Log.info("BUS", "PC-8801-23 - YM2608 (" + SoundDevice.irqLabel (bid) + ")");

        // Only the first five entries of params are used, so the array must hold at least five
        // values.
        chip = new OpnaCore (sampleRate, params[0], params[1], params[2], params[3], params[4]);

        // Runs init last so that a new board starts with IRQ reporting enabled, the same state
        // reset leaves it in.
        init();
    }

    /** 内部状態を初期化します。 */
    private void init() {
        // This board starts with IRQ reporting enabled and control at 0x00. The YM2203 board
        // starts disabled at 0x80.
        this.active = true;
        // Keeps control consistent with active: bit 7 clear means enabled, bit 7 set means masked.
        this.control = (this.active) ? 0x00 : 0x80;
    }

    /**
     * 内部状態をリセットします。
     *
     * @param hold チップコアへ渡すリセット種別
     */
    public final void reset (boolean hold) {
        // The chip core is reset first, and init then re-enables IRQ reporting regardless of the
        // previous control value.
        this.chip.softReset (hold);
        init();
    }

    /**
     * YM2608 インターフェースからレジスタアドレスの選択を行います。
     *
     * @param addr 設定値
     */
    public final void writeYmAddress (int addr) {
        this.chip.selectRegister (addr);
    }

    /**
     * YM2608 インターフェースへデータの書き込みを行います。
     *
     * @param data 設定値
     */
    public final void writeYmData (int data) {
        this.chip.writeData (data);
    }

    /**
     * YM2608 インターフェースに IRQ の制御を行います。
     *
     * @param control 制御値
     */
    public final void writeYmControl (int control) {
        // Only bit 7 of the written value is kept. Clear enables IRQ reporting and set masks it.
        boolean prev = this.active;
        this.active = ((this.control = control & 0x80) == 0x00);

        // On a masked-to-enabled transition, a request the chip already holds is reported now.
        // Otherwise it would be lost, because readSample only reports when a timer newly fires.
        if (!prev && this.active) {
            if (this.chip.hasIrq()) {
                this.listener.setFlag (this.boardId);
            }
        }
    }

    /**
     * YM2608 へ制御コードを書き込みます。
     *
     * @param data 制御コード
     */
    public final void writeSecondChip (int data) {
        this.chip.setRegisterPage (data);
    }

    /**
     * YM2608 の動作モードを制御します。
     *
     * @param data 制御コード
     */
    public final void writePortW (int data) {
        this.chip.writeSpecial (data);
    }

    /**
     * YM2608 の動作ステータスを取得します。
     *
     * @return ステータス値
     */
    public final int readYmStatus() {
        return this.chip.getStatus();
    }

    /**
     * YM2608 の読み出しデータを取得します。
     *
     * @return デバイスの内部データ
     */
    public final int readYmTimer() {
        return this.chip.readPsgOutput();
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
     * YM2608 の読み出しデータ (A) を取得します。
     *
     * @return デバイスの内部データ
     */
    public final int getTimerA() {
        return this.chip.readPlayback();
    }

    /**
     * YM2608 の読み出しデータ (B) を取得します。
     *
     * @return デバイスの内部データ
     */
    public final int getTimerB() {
        return this.chip.readRegister();
    }

    /**
     * 指定サイクル数のサウンドデータを生成します。
     *
     * @param size サイクル数
     * @return サウンドバッファデータ
     */
    public final int readSample (int size) {
        // Timers advance before the sample is taken. A timer that fires while reporting is masked
        // is not reported here, only later through writeYmControl.
        if (this.chip.advanceTimers (size)) {
            if (this.active) { this.listener.setFlag (this.boardId); }
        }
        return this.chip.computeSample();
    }

    /**
     * 指定サイクル数のサウンドデータを生成して記録します。
     *
     * @param size サイクル数
     * @return サウンドバッファデータ
     */
    public final int renderSample (int size) {
        // Same timer and IRQ handling as readSample. Only the sample call differs, so the chip core
        // keeps the last output.
        if (this.chip.advanceTimers (size)) {
            if (this.active) { this.listener.setFlag (this.boardId); }
        }
        return this.chip.mixSampleFast();
    }

    /**
     * 最後に生成したサウンドバッファデータを取得します。
     *
     * @return サウンドバッファデータ
     */
    public final int lastOutput() {
        return this.chip.lastMix();
    }

    /**
     * 指定機能のボリューム設定を制御します。
     *
     * @param channel ボリューム番号
     * @param attenRate 設定値
     */
    public final void writeReg (int channel, int attenRate) {
        // Channel numbers match getName. Any other number is ignored.
        switch (channel) {
        case 0: this.chip.setPrescaler (0, attenRate); break; // SSG(6dB)
        case 1: this.chip.setPrescaler (1, attenRate); break; // SSG(1dB)
        case 2: this.chip.setPrescaler (2, attenRate); break; // FM
        case 3: this.chip.setPrescaler (3, attenRate); break; // RHYTHM
        case 4: this.chip.setPrescaler (4, attenRate); break; // ADPCM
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
        case 0: return "PC-8801-23 : SSG(6dB)";
        case 1: return "PC-8801-23 : SSG(1dB)";
        case 2: return "PC-8801-23 : FM";
        case 3: return "PC-8801-23 : RHYTHM";
        case 4: return "PC-8801-23 : ADPCM";
        default: return null;
        }
    }

    /**
     * YM2608 コアの状態を保存します。
     *
     * @param parent 対象ファイル
     * @return チップコアが返すファイル
     */
    public final File saveFile (File parent) {
        // The "SB2@BUS" key must be the same in save and load, or a saved state will not be found
        // on restore.
        return this.chip.saveSamples ("SB2@BUS", parent);
    }

    /**
     * YM2608 コアの状態を復元します。
     *
     * @param parent 対象ファイル
     * @return チップコアが返すファイル
     */
    public final File loadFile (File parent) {
        return this.chip.loadSamples ("SB2@BUS", parent);
    }

}
