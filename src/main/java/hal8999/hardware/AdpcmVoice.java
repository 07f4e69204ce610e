/*
 * Emulates one ADPCM voice over a 0x40000-entry byte memory. setMode chooses the work: mode 2
 * stores bytes through writeBuffer, mode 3 reads them back through readHistory, mode 5 plays 4-bit
 * ADPCM from memory, and mode 7 decodes bytes the CPU supplies. setFlags can also switch to mode
 * 9, which outputs raw samples from setSample. Each mode raises status bits through orFlags, and
 * readData merges them into the status byte. nextSample makes one output per call, and readOutput
 * and readLast gate that output for two outputs.
 */
package hal8999.hardware;

import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class AdpcmVoice
{
private int start;
private int endIndex;
private int limit;
private boolean loopFlag;
private int mode;
private int flagMask;
private int flagBits;
private int endDelay;
private int level;
private int shift;
private int phase;
private int delta;
private int prev;
private int stepDelta;
private int accum;
private int rateAccum;
private int rateDivisor;
private int sample;
private boolean highRes;

private int tickAccum;
private int tickStep;
private int tickBase;
private int pitchReg;

private int rateReg;
private int rateStep;
private int baseRate;

private int startReg;
private int endReg;
private int limitReg;

private int position;
private int[] buffer;

private int[] history;

private int counter;
private boolean pendingOut;
private int cycleLen;
private int cycleLenB;

private int lastOut;
private int maskA;
private int maskB;

private static final int[] deltaSteps={
0x01, 0x03, 0x05, 0x07, 0x09, 0x0b, 0x0d, 0x0f,
-0x01,-0x03,-0x05,-0x07,-0x09,-0x0b,-0x0d,-0x0f,
};

private static final int[] stepScales={
57, 57, 57, 57, 77,102,128,153,
57, 57, 57, 57, 77,102,128,153,
};

static void nop(){}

/**
 * Puts the decoder at its starting point: a zero predictor, the minimum step of 127, and phase 1
 * so the next step decodes a fresh byte.
 */
private void initHistory()
{
	this.history[1]=0x0000;
	this.prev=0x0000;
	this.delta=127;
	this.phase=1;
}

/**
 * Adds delta times the signed step over 8 to acc, clamped to 16 bits, then rescales delta by
 * stepScales/64 within 127..24576. Example: with delta 127, nibble 7 gives acc+238 and a new delta
 * of 127*153>>>6=303, while nibble 3 gives acc+111 and a delta of 113, which is raised to 127.
 */
private int clampStep(int acc, int nibble)
{
	int out;

	out=acc+(this.delta*this.deltaSteps[nibble])/8;
	if(out<-32768){out=-32768;}
	else if(out> 32767){out= 32767;}

	this.delta=(this.delta*this.stepScales[nibble])>>>6;
	if(this.delta<   127){this.delta=   127;}
	else if(this.delta> 24576){this.delta= 24576;}

	return out;
}

private void orFlags(int mask)
{
	this.flagBits|=(mask&this.flagMask);
}

/**
 * baseRate is clock/72 in 1/256 units of the sample rate; for example, 8000000 at 44100 gives
 * (111111<<8)/44100 = 644. The setRate and setPitch calls fill rateStep, rateDivisor and tickStep
 * before any playback.
 */
AdpcmVoice(int clock, int sampleRate, int outputLevel)
{
	this.history=new int[2];

	this.baseRate=((clock/72)<<8)/sampleRate;
	this.setRate(0,0);
	this.tickBase=this.baseRate*72<<16;
	this.setPitch(0,0);

	// 0x40000 is a power of two, so position wraps with the mask length-1.
	this.buffer=new int[0x40<<12];

	// A negative level leaves shift at zero until setShift is called.
	if(outputLevel<0){return;}
	this.setShift(outputLevel);
	return;
}

final void resetState(boolean clear)
{
int i;

	if(clear)
	{
		for(i=0;i<this.buffer.length;i++){this.buffer[i]=0;}
	}

	this.mode=0;

	this.flagBits=0;
	// Until this runs flagMask is zero and orFlags records nothing, and 0xe3 blocks 0x08 and 0x04
	// until setKeyFlags widens the mask.
	this.flagMask=0xe3;

	this.cycleLen=8;
	this.pendingOut=false;
	this.start=0;
	this.endIndex=0x3FFFF;
	this.limit=0x3FFFF;
	this.loopFlag=false;
	this.position=0;
	this.rateAccum=0;

	this.maskA=-1;
	this.maskB=-1;
	this.lastOut=0;
	return;
}

/**
 * Bit 0x01 forces mode 0; otherwise bits 0x60 pick the operation and bit 0x80 starts it, and
 * unlisted combinations fall to mode 0.
 */
final void setMode(int value)
{
	if((value&0x01)==0x01)
	{
		this.mode=0;
		return;
	}

	switch(value&0x60)
	{
	case 0x00:
		if((value&0x80)==0x80)
		{
			this.mode=7; // ADPCM decoding of data written by the CPU
			this.initHistory();
			this.sample=0x00;
			this.stepDelta=0;
			this.accum=0;
			this.orFlags(0x08);
			return;
		}
		break;

	case 0x20:
		if((value&0x80)==0x80)
		{
			this.mode=5;
			// ADPCM playback from memory
			this.loopFlag=(value&0x10)==0x10;
			this.orFlags(0x20);
			this.position=this.start;
			this.phase=-1; // decoder state is reset on the first output step
			this.stepDelta=0;
			this.accum=0;
			this.prev=0;
			return;
		}
		this.mode=3; // read from memory
		this.cycleLenB=8;
		// Clearing the delay line makes the first two readHistory calls return zero.
		this.history[1]=0x00;
		this.history[0]=0x00;
		return;

	case 0x40:
		if((value&0x80)==0x80)
		{
			this.mode=6;
			return;
		}
		break;

	case 0x60:
		if((value&0x80)==0x80)
		{
			this.mode=4;
			this.orFlags(0x20);
			return;
		}
		this.mode=2; // write to memory
		this.cycleLen=8;
		this.pendingOut=false;
		this.counter=0;
		return;
	}

	this.mode=0;
	return;
}

/**
 * Bits 0x80 and 0x40 become all-ones or zero masks for readOutput and readLast. Bit 0x02 picks the
 * address unit and recomputes all three addresses from the stored registers.
 */
final void setFlags(int flags)
{
	this.maskA=(flags&0x80)==0x80?0xffffffff:0x00000000;
	this.maskB=(flags&0x40)==0x40?0xffffffff:0x00000000;

	switch(flags&0x0c)
	{
	case 0x0c:
		// direct sample output
		this.mode=9;
		this.sample=0x0000;
		this.prev=0x0000;
		this.orFlags(0x04);
		break;
	}

	// Example: end register 0x10 gives 0x21f in high-res and 0x43 otherwise, so end and limit name
	// the last byte of their unit.
	if(this.highRes=(flags&0x02)==0x02)
	{
		// x20 shift, 0x1f extend
		this.start=(this.startReg&0x1fff)<<5;
		this.endIndex=((this.endReg&0x1fff)<<5)|0x1f;
		this.limit=((this.limitReg&0x1fff)<<5)|0x1f;
	}
	else
	{
		// x04 shift, 0x03 extend
		this.start=this.startReg<<2;
		this.endIndex=(this.endReg<<2)|0x03;
		this.limit=(this.limitReg<<2)|0x03;
	}
	return;
}

/**
 * Bits kept by mask are merged with value, and setting start also moves position there.
 */
final void setStart(int value, int mask)
{
	this.startReg=(this.startReg&mask)|value;
	this.start=(this.highRes?((this.startReg&0x1fff)<<5):(this.startReg<<2));
	this.position=this.start;
	return;
}

final void setEnd(int value, int mask)
{
	this.endReg=(this.endReg&mask)|value;
	this.endIndex=(this.highRes?(((this.endReg&0x1fff)<<5)|0x1f):((this.endReg<<2)|0x03));
	return;
}

final void setLimit(int value, int mask)
{
	this.limitReg=(this.limitReg&mask)|value;
	this.limit=(this.highRes?(((this.limitReg&0x1fff)<<5)|0x1f):((this.limitReg<<2)|0x03));
	return;
}

/**
 * Values below 0x938 count as 0x938. A nibble is consumed each time rateAccum passes 0x1000000,
 * and rateDivisor (0x4000000/rateStep) is four times the samples per nibble. Example: baseRate 644
 * and 0x938 give rateStep 1519840 and rateDivisor 44, about 11 samples per nibble.
 */
final void setRate(int value, int mask)
{
	this.rateReg=(this.rateReg&mask)|value;
	this.rateStep=this.baseRate*(this.rateReg<0x938?0x938:this.rateReg);
	this.rateDivisor=0x0400*0x10000/this.rateStep;
	if(this.rateDivisor==0){this.rateDivisor=1;}
	return;
}

/**
 * Values below 0xfa count as 0xfa; in mode 9 a new sample is latched each time tickAccum passes
 * 0x1000000.
 */
final void setPitch(int value, int mask)
{
	this.pitchReg=(this.pitchReg&mask)|value;
	this.tickStep=this.tickBase/(this.pitchReg<0xfa?0xfa:this.pitchReg);
	return;
}

final void setLevel(int level)
{
	this.level=level;
	return;
}

/**
 * At endIndex this rewinds to start, sets cycleLen to 12, which readData ORs in as 0x0C rather
 * than 0x08, and records whether fewer than end-start acknowledgements arrived. Otherwise position
 * advances, wrapping to 0 after limit.
 */
final void writeBuffer(int data)
{
	switch(this.mode)
	{
	case 1:
		return;

	case 2: // write to memory
		this.buffer[this.position]=data;
		if(this.position==this.endIndex)
		{
			this.cycleLen=12;
			this.pendingOut=this.counter<this.endIndex-this.start;
			this.position=this.start;
			return;
		}
		this.position=this.position==this.limit?0:(this.position+1)&(this.buffer.length-1);
		this.cycleLen=8;
		return;

	case 7:
		this.sample=data;
		return;
	}
	return;
}

/**
 * The byte is sign-extended to bit 17; for example, 0x80 gives -16777216, which is reduced by
 * shift in nextSample.
 */
final void setSample(int data)
{
	this.sample=(byte)data<<17;
	return;
}

/**
 * Bit 0x80 clears all flags; otherwise the low five bits name flags to mask off, and they stay
 * cleared. counter counts these calls in mode 2.
 */
final void setKeyFlags(int flags)
{
	if((flags&0x80)==0x80)
	{
		this.flagBits=0;
		if(this.mode==2){this.counter++;}
		return;
	}

	this.flagMask=(flags&0x1f)^0xff;
	this.flagBits&=this.flagMask;
	if(this.mode==2 && (this.flagBits&0x0c)==0){this.counter++;}
	return;
}

/**
 * In mode 3 each call returns the byte read two calls earlier and advances position; cycleLenB
 * becomes 12 after the end address and 8 otherwise.
 */
final int readHistory()
{
int res;

	switch(this.mode)
	{
	case 3: // read from memory, delayed by two bytes
		res=this.history[0];
		this.history[0]=this.history[1];
		this.history[1]=this.buffer[this.position];
		if(this.position==this.endIndex)
		{
			this.position=this.position==this.limit?0:(this.position+1)&(this.buffer.length-1);
			this.cycleLenB=12;
		}
		else
		{
			this.position=this.position==this.limit?0:(this.position+1)&(this.buffer.length-1);
			this.cycleLenB=8;
		}
		break;

	case 6:
		res=0xff;
		break;

	default:
		res=0xff;
		break;
	}
	return res;
}

static int readEmpty()
{
	return 0xff;
}

final int readData(int data)
{
int res;

	switch(this.mode)
	{
	case 1: this.orFlags(this.endDelay); res=data&this.flagMask|this.flagBits; break;

	case 2:
		if(this.pendingOut)
		{
			// the pending read returns the flags from before the update
			this.pendingOut=false;
			res=data&this.flagMask|this.flagBits;
			this.orFlags(this.cycleLen);
			break;
		}
		this.orFlags(this.cycleLen);
		res=data&this.flagMask|this.flagBits;
		break;

	case 3:
		this.orFlags(this.cycleLenB);
		res=data&this.flagMask|this.flagBits;
		break;

	default: res=data&this.flagMask|this.flagBits; break;
	}
	return res;
}

/**
 * Between nibbles the output moves linearly: accum grows by stepDelta per call, and prev plus
 * accum>>4 reaches the next value after one nibble period.
 */
final int nextSample()
{
int res;
int data;

	switch(this.mode)
	{
	case 0:
	case 1:
		return 0x00;

	case 5:
		// ADPCM playback from memory
		if((this.rateAccum+=this.rateStep)<0x1000000)
		{
			data=this.prev+((this.accum+=this.stepDelta)>>4);
			res=(data*this.level)>>this.shift;
			return res;
		}

		// A nonzero phase decodes a whole byte into history[0] (high nibble) and history[1] (low
		// nibble) and heads toward history[0]. Phase 0 then heads toward history[1] and advances
		// the address. Several nibbles can pass in one call.
		do
		{
			if(this.phase==0)
			{
				this.prev=this.history[0];
				this.accum=0;
				this.phase=1;
				this.stepDelta=(this.history[1]-this.prev<<6)/this.rateDivisor;
				if(this.position==this.endIndex)
				{
					if(!this.loopFlag)
					{
						this.mode=1; // playback finished
						this.endDelay=12;
						break;
					}
					// Phase -1 makes the next decode reset the decoder.
					this.position=this.start;
					this.phase=-1;
					this.orFlags(0x04);
				}
				else
				{
					this.position=this.position==this.limit?0:(this.position+1)&(this.buffer.length-1);
				}
			}
			else
			{
				if(this.phase<0)
				{
					// restart decoder state
					this.initHistory();
				}

				// decode next byte (two nibbles)
				data=this.buffer[this.position];
				this.prev=this.history[1];
				this.history[0]=this.clampStep(this.prev,data>>>4);
				this.history[1]=this.clampStep(this.history[0],data&0x0f);

				this.accum=0;
				this.phase=0;
				this.stepDelta=(this.history[0]-this.prev<<6)/this.rateDivisor;
			}
		}
		while((this.rateAccum-=0x1000000)>=0x1000000);

		res=(this.prev*this.level)>>this.shift;
		return res;

	case 7:
		// ADPCM decoding of data written by the CPU
		if((this.rateAccum+=this.rateStep)<0x1000000)
		{
			data=this.prev+((this.accum+=this.stepDelta)>>4);
			res=(data*this.level)>>this.shift;
			return res;
		}
		// At most one nibble passes per call, and the modulo drops any further whole periods.
		if(this.phase==0)
		{
			this.prev=this.history[0];
			this.accum=0;
			this.phase=1;
			this.stepDelta=(this.history[1]-this.prev<<6)/this.rateDivisor;
		}
		else
		{
			// decode input byte (two nibbles)
			this.prev=this.history[1];
			this.history[0]=this.clampStep(this.prev,this.sample>>>4);
			this.history[1]=this.clampStep(this.history[0],this.sample&0x0f);

			this.accum=0;
			this.phase=0;
			this.stepDelta=(this.history[0]-this.prev<<6)/this.rateDivisor;

			// request next byte
			this.sample=0x00;
			this.orFlags(0x08);
		}
		this.rateAccum%=0x1000000;
		res=(this.prev*this.level)>>this.shift;
		return res;

	case 9:
		// direct sample output
		if((this.tickAccum+=this.tickStep)>=0x1000000)
		{
			this.prev=this.sample;
			this.tickAccum%=0x1000000;
			this.orFlags(0x04);
		}
		res=this.prev>>this.shift;
		return res;

	default:
		return 0x00;
	}
}

/**
 * readLast returns what this last computed, so readOutput must run first for each sample.
 */
final int readOutput()
{
	this.lastOut=this.nextSample();
	return this.lastOut&this.maskA;
}

final int readLast()
{
	return this.lastOut&this.maskB;
}

/**
 * Other levels shift by 12 minus the level, so level 5 gives 7.
 */
final void setShift(int outputLevel)
{
	// Level 0 shifts by 24 bits, which mutes voice output for ordinary levels.
	if(outputLevel==0){this.shift=0x18;}
	else{this.shift=5-outputLevel+0x07;}
	return;
}

/**
 * Once the file ends, read returns -1, which &0xff stores as 0xff.
 */
final File loadSamples(String title, File path, long offset)
{
int i;
File res;
BufferedInputStream stream;

	res=Log.loadPath(title,path);
	if(res.isDirectory()){return res;}
	Log.loading(title,res);

	stream=null;
	try
	{
		stream=new BufferedInputStream(new FileInputStream(res));
		// This loop skips the first offset bytes, so loading starts at the given offset.
		for(long n=0;n<offset;n++){stream.read();}
		for(i=0;i<this.buffer.length;i++){this.buffer[i]=stream.read()&0xff;}
	}
	catch(IOException ioe){Log.error(title,ioe);}
	finally{if(stream!=null){try{stream.close();}catch(IOException ioe){Log.closeError(title,ioe);}}}

	return res;
}

final File saveSamples(String title, File path, boolean fixed)
{	
int i;
File res;
BufferedOutputStream stream;

	res=Log.savePath(title,path);
	if(res.isDirectory()){return res;}
	Log.saving(title,res);

	stream=null;
	try
	{
		stream=new BufferedOutputStream(new FileOutputStream(res,false));
		for(i=0;i<this.buffer.length;i++){stream.write(this.buffer[i]);}
	}
	catch(IOException ioe){Log.error(title,ioe);}
	finally{if(stream!=null){try{stream.flush();stream.close();}catch(IOException ioe){Log.closeError(title,ioe);}}}

	return res;
}
}
