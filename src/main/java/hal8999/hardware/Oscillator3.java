/*
 * A table oscillator: phase is a 21-bit counter whose top eight bits index 256-entry sine and
 * cosine tables. setFrequency scales to the sample rate, and setMultiplier applies one of eight
 * factors, so the step changes only when setMultiplier runs afterwards. advance latches the table
 * values, then steps the phase.
 */
package hal8999.hardware;

final class Oscillator3
{
private int sampleRate;

private int phaseInc;
private int stepInc;
private int phase;
private int sinVal;
private int cosVal;

private static final int[] SIN_TABLE=new int[256];
private static final int[] COS_TABLE;
private static final int[] FREQ_MULT;

static
{
	int i;

	for(i=0;i<256;i++){SIN_TABLE[i]=(int)(128.0*Math.sin(i*(2.0*Math.PI/256)));}

	COS_TABLE=new int[256];
	// Entries center on 0x4000 and swing by 64<<8.
	for(i=0;i<256;i++){COS_TABLE[i]=0x4000+(((int)(64.0*Math.cos(i*(2.0*Math.PI/256))))<<8);}

	FREQ_MULT=new int[]
		{(int)Math.round(150.23996928),
		 (int)Math.round(209.88297215999998),
		 (int)Math.round(227.24739072),
		 (int)Math.round(240.45944832),
		 (int)Math.round(259.71130368),
		 (int)Math.round(363.52032768000004),
		 (int)Math.round(1815.7142016),
		 (int)Math.round(2725.4587392000003)};
}

Oscillator3(int rate){this.sampleRate=rate;}

final void reset()
{
	this.phase=0;
	return;
}

final void setFrequency(int freq)
{
	this.phaseInc=(freq<<9)/this.sampleRate;
	return;
}

final void setMultiplier(int mult)
{
	this.stepInc=this.phaseInc*this.FREQ_MULT[mult&0x07]>>>9;
	return;
}

final void advance()
{
int index;

	index=this.phase/8192;

	this.sinVal=this.SIN_TABLE[index];
	this.cosVal=this.COS_TABLE[index];
	this.phase=(this.phase+this.stepInc)&0x1fffff;
	return;
}

final int scaleSin(int depth)
{
	return this.sinVal*depth;
}

final int shiftCos(int shift)
{
	return this.cosVal>>>shift;
}
}
