/*
 * Default sound device: writes and parameters are ignored, isActive and isPlayable return false,
 * every sample read returns 0, and mapValue returns its argument unchanged, so subclasses override
 * only what they use.
 */
package hal8999.j80.audio.engine.filter;

import hal8999.util.Log;

public class SoundChip {
	SoundChip() {}

	public SoundChip(byte chip) {

		Log.info("PRN", "== PRINTER ==");

	}

	public void reset() {
		;
	}

	public void write(int data) {
		;
	}

	public int mapValue(int value) {

		return value;
	}

	public boolean isActive() {

		return false;
	}

	public boolean isPlayable() {

		return false;
	}

	public int readSample(int multiply) {

		return 0;
	}

	public int readSampleTracked(int multiply) {

		return 0;
	}

	public int getLastSample() {

		return 0;
	}

	public void setParameter(int index, int value) {
		;
	}

	public String getParameterName(int index) {

		return null;
	}
}
