package hal8999.j80.audio.engine.effect;

import hal8999.util.Log;
import hal8999.j80.audio.engine.SoundEngine;

/** 1bit PCM 音源ボード */
public final class PcmBoard extends SoundDevice {

    /** PCM 出力アンプ値 */
    private int amplitude;

    /** PCM 出力シフト値 (音量) */
    private int shift;

    /** サンプリング周波数 */
    private int sampleRate;

    /** フィルタのテーブル */
    private int[] buffer;

    /** フィルタの積算値 */
    private int accumulator;

    /** 最後に生成したサウンドバッファデータ */
    private int lastOutput;

    /**
     * サウンドボードインスタンスを生成します。
     *
     * @param sampleRate サンプリング周波数
     * @param params     パラメータ ({ 音量, LPF })
     */
    public PcmBoard (int sampleRate, int[] params) {
        Log.info("BUS", "1bit PCM (PB0)");

        // sampleRate and buffer must be set before writeReg(1) below, because the LPF table is
        // built from them.
        this.sampleRate = sampleRate;
        this.buffer = new int [256];

        // Sets shift and the filter table. params needs at least two entries.
        writeReg (0, params[0]); // PCM : Volume
        writeReg (1, params[1]); // PCM : LPF
    }

    /**
     * 内部状態をリセットします。
     *
     * @param hold 未使用
     */
    public final void reset (boolean hold) {
        // Only the input level and the stored sample are cleared. The filter accumulator keeps its
        // value, so the output decays toward 0.
        this.amplitude = 0;
        this.lastOutput = 0;
    }

    /**
     * 1 ビットデータへの書き込み処理行います。
     *
     * @param data '1' : HIGH / '0' : LOW
     */
    public final void writeChannel1Reg (int data) {
        // Low gives 0 (-1 & 0 is 0), and high gives 255 << 7 = 32640.
        this.amplitude = ((data & 0x01) == 0x00) ? -1 & 0 : 255 << 7;
    }

    /**
     * 1 サンプルのサウンドデータを生成します。
     *
     * @param length 未使用
     * @return サウンドバッファデータ
     */
    public final int readSample (int length) {
        // The filter steps the accumulator toward amplitude using the decay table, and the result
        // is scaled down by an unsigned shift.
        return (this.accumulator = SoundEngine.clampStep (this.buffer, 7, this.accumulator, this.amplitude)) >>> this.shift;
    }

    /**
     * 1 サンプルのサウンドデータを生成して記録します。
     *
     * @param length 未使用
     * @return サウンドバッファデータ
     */
    public final int renderSample (int length) {
        // Same as readSample, but the filtered sample is also kept for lastOutput.
        return (this.lastOutput = (this.accumulator = SoundEngine.clampStep (this.buffer, 7, this.accumulator, this.amplitude)) >>> this.shift);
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
     * @param value 設定値
     */
    public final void writeReg (int channel, int value) {
        switch (channel) {
        case 0: // PCM : Volume
            // Value 0 gives a shift of 15, which is nearly silent (32640 >>> 15 = 0). Values 1 to
            // 5 give shifts 4 to 0, for example value 5 gives the full 32640.
            this.shift = (value != 0) ? 5 - value : (16 - 1);
            break;
        case 1: // PCM : LPF
            double timeConstant = 0.0;
            // Any value outside 1 to 5 leaves the time constant at 0.0 when the table is built.
            switch (value) {
            case 1: timeConstant = 6.25e-05; break;
            case 2: timeConstant = 0.000125; break;
            case 3: timeConstant = 0.00025;  break;
            case 4: timeConstant = 0.0005;   break;
            case 5: timeConstant = 0.001;    break;
            }
            SoundEngine.fillDecayTable (this.buffer, 7, this.sampleRate, timeConstant);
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
        case 0: return "1bit PCM : Volume";
        case 1: return "1bit PCM : LPF";
        default: return null;
        }
    }

}
