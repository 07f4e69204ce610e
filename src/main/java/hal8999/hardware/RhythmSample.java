/*
 * Plays six rhythm instruments from 16-bit mono PCM WAV files, converted once into log attenuation
 * and cached in static arrays shared by every instance. An instrument with no file or a bad file
 * uses a silent sample. nextSample adds an offset built from volume, pan and output level to each
 * log value, then maps it back through a one-halving table, using the higher bits as a right
 * shift.
 */
package hal8999.hardware;

import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class RhythmSample
{
private boolean playing;
private int index;

private int volumeShift;
private int panShift;
private int levelOffset;
private int shift;
private int[] data;

private int maskA;
private int maskB;
private int lastOut;

private static final int[] ATTEN_TABLE;

static final String[] INSTRUMENT_NAMES;

private static File[] SAMPLE_FILES;
private static int[][] SAMPLE_CACHE;

static
{
	int i;

	ATTEN_TABLE=new int[0x800];
	// Entry i is 0x10000*2^(-i/2048), so 2048 units halve the amplitude.
	for(i=0;i<ATTEN_TABLE.length;i++){ATTEN_TABLE[i]=(int)(0x10000*Math.pow(2,-(1.0/2048.0)*i));}

	INSTRUMENT_NAMES=new String[]{"BassDrum","SnareDrum","TopCymbal","Hi-Hat","TomTom","Rimshot"};

	SAMPLE_FILES=new File[6];

	// slot 6 holds the silent fallback sample; 0x8000 is silence in the log form (0 is full scale)
	SAMPLE_CACHE=new int[7][];
	SAMPLE_CACHE[6]=new int[0x10];
	for(i=0;i<0x10;i++){SAMPLE_CACHE[6][i]=0x8000;}
}

static void setSampleFiles(File[] files)
{
	// Dropping the cached sample makes the next chip load the new file.
	for(int i=0;i<files.length;i++){SAMPLE_FILES[i]=files[i];SAMPLE_CACHE[i]=null;}
	return;
}

private static void loadSample(int instrument)
{
String title;
BufferedInputStream stream;
File file;
int i;
double temp;
double log;
int[] sample;
int count;
int raw;

	title=new StringBuffer("RHYTHM[").append(INSTRUMENT_NAMES[instrument]).append("]").toString();

	if((file=SAMPLE_FILES[instrument])==null)
	{
		Log.message(title,"UnDefined");
		SAMPLE_CACHE[instrument]=SAMPLE_CACHE[6];
		return;
	}

	stream=null;
	try
	{
		stream=new BufferedInputStream(new FileInputStream(file));
		// readWav leaves the stream at the data start, and half the data size is the sample count.
		count=readWav(stream)[1]>>>1;

		// 16bit PCM to log-scale attenuation
		log=Math.log(0.00048828125);
		sample=new int[count];
		for(i=0;i<count;i++)
		{
			if((raw=readLittleEndian(stream,2))==0x0000){sample[i]=0x8000;}
			else if(raw<0x8000)
			{
				temp=Math.log(raw*3.0517578125e-05);
				sample[i]=(int)(22528.0*temp/log);
			}
			else
			{
				temp=Math.log((0x10000-raw)*3.0517578125e-05);
				sample[i]=-(int)(22528.0*temp/log);
			}
		}
	}
	catch(IOException ioe)
	{
		Log.error(title,ioe);
		SAMPLE_CACHE[instrument]=SAMPLE_CACHE[6];
		return;
	}
	catch(AssemblerException ae)
	{
		Log.error(title,ae);
		SAMPLE_CACHE[instrument]=SAMPLE_CACHE[6];
		return;
	}
	finally
	{
		if(stream!=null){try{stream.close();}catch(IOException ioe){Log.closeError(title,ioe);}}				
	}

	SAMPLE_CACHE[instrument]=sample;
	return;
}

/**
 * Checks the RIFF and WAVE tags, then walks subchunks. 'fmt ' must be PCM, mono and 16-bit, with
 * bytes past 16 skipped, and 'data' must follow it and returns the rate and size.
 */
private static final int[] readWav(BufferedInputStream fs) throws AssemblerException, IOException
{
int subchunkID;
int subchunkSize;
int i;

int[] format=null;

	if(readLittleEndian(fs,4)!=0x46464952){throw new AssemblerException(null,"'RIFF' Chunk Error");}
	readLittleEndian(fs,4);
	if(readLittleEndian(fs,4)!=0x45564157){throw new AssemblerException(null,"'RIFF' Chunk Error");}
	while(true)
	{
		subchunkID=readLittleEndian(fs,4);
		subchunkSize=readLittleEndian(fs,4);
		if(subchunkSize==-1){throw new AssemblerException(null,"'????' Subchunk Error");}
		switch(subchunkID)
		{
		case 0x20746d66: // 'fmt '
			format=new int[6];
			if((format[0]=readLittleEndian(fs,2))==-1){throw new AssemblerException(null,"'fmt ' Subchunk Error");} // AudioFormat
			if((format[1]=readLittleEndian(fs,2))==-1){throw new AssemblerException(null,"'fmt ' Subchunk Error");} // NumChannels
			if((format[2]=readLittleEndian(fs,4))==-1){throw new AssemblerException(null,"'fmt ' Subchunk Error");} // SampleRate
			if((format[3]=readLittleEndian(fs,4))==-1){throw new AssemblerException(null,"'fmt ' Subchunk Error");} // ByteRate
			if((format[4]=readLittleEndian(fs,2))==-1){throw new AssemblerException(null,"'fmt ' Subchunk Error");} // BlockAlign
			if((format[5]=readLittleEndian(fs,2))==-1){throw new AssemblerException(null,"'fmt ' Subchunk Error");} // BitsPerSample
			if(format[0]!=1||format[1]!=1||format[5]!=16){throw new AssemblerException(null,"'fmt ' Subchunk Error",
				new StringBuffer("AudioFormat = ").append(format[0]).append(format[0]==1?"":" (Unsupported)")
				.append("\nNumChannels = ").append(format[1]).append(format[1]==1?"":" (Unsupported)")
				.append("\nBitsPerSample = ").append(format[5]).append(format[5]==16?"":" (Unsupported)")
				.toString());}
			for(i=16;i<subchunkSize;i++){if(fs.read()==-1){throw new AssemblerException(null,"'fmt ' Subchunk Error");}}
			continue;
		case 0x61746164: // 'data'
			if(format==null){throw new AssemblerException(null,"XXX");}
			return new int[]{format[2],subchunkSize}; // SampleRate,Subchunk2Size
		default:
			for(i=0;i<subchunkSize;i++){if(fs.read()==-1){throw new AssemblerException(null,"'????' Subchunk Error");}}
			continue;
		}
	}
}

private static final int readLittleEndian(BufferedInputStream fs, int size) throws IOException
{
int i;
int data;
int id;

	data=0;
	for(i=0;i<size;i++)
	{
		id=fs.read();
		if(id==-1){return -1;}
		data|=id<<(i<<3);
	}
	return data;
}

/**
 * Later instances share the cached array, and a negative level leaves shift at zero.
 */
RhythmSample(int instrument, int outputLevel)
{
	if(SAMPLE_CACHE[instrument]==null){loadSample(instrument);}
	this.data=SAMPLE_CACHE[instrument];

	if(outputLevel<0){return;}
	this.setShiftLevel(outputLevel);
	return;
}

/**
 * Pan 0 zeroes both masks, so readOutput and readLast return zero until setPan.
 */
final void reset()
{
	this.playing=false;
	this.index=0x000000;
	this.setVolume(0x3f);
	this.setPan(0x00);

	this.maskA=-1;
	this.maskB=-1;
	this.lastOut=0;
	return;
}

final void setPlaying(boolean playing)
{
	this.playing=playing;
	if(playing){this.index=0x000000;}
	return;
}

/**
 * Each step adds 256 units, an eighth of a halving, so larger values are quieter.
 */
final void setVolume(int volume)
{
	this.volumeShift=volume<<8;
	this.levelOffset=this.volumeShift+this.panShift+this.shift;
	return;
}

final void setPan(int pan)
{
	this.panShift=(~pan&0x1f)<<8;
	this.levelOffset=this.volumeShift+this.panShift+this.shift;

	this.maskA=(pan&0x80)==0x80?0xffffffff:0x00000000;
	this.maskB=(pan&0x40)==0x40?0xffffffff:0x00000000;
	return;
}

/**
 * A total of 0x8000 or more is silence. Otherwise the low 11 bits index the table and the rest
 * shift it; for example, 2048 with offset 0 gives 0x10000>>>1 = 0x8000.
 */
final int nextSample()
{
int result;
int level;

	if(!this.playing){return 0x0000;}

	result=this.data[this.index++];
	if(this.index==this.data.length){this.playing=false;}

	if(result>0)
	{
		level=result+this.levelOffset;
		if(level>=0x8000){return 0x0000;}
		else {return this.ATTEN_TABLE[level&0x7ff]>>>(level>>>11);}
	}
	
	level=this.levelOffset-result;
	if(level>=0x8000){return 0x0000;}
	else {return -(this.ATTEN_TABLE[level&0x7ff]>>>(level>>>11));}
}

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
 * Level 0 silences every sample for non-negative volume; each level below 5 halves the output.
 */
final void setShiftLevel(int outputLevel)
{
	if(outputLevel==0){this.shift=0x8000;}
	else{this.shift=(5-outputLevel+0x0)<<11;}
	this.levelOffset=this.volumeShift+this.panShift+this.shift;
	return;
}
}
