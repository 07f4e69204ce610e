/*
 * Converts a T88 tape image into CMT output by walking its stream of tags. writeT88 clamps the
 * requested byte range [start, end) to the file and to its 24-byte header, opens the file, and
 * passes the stream to writeT88Body. writeT88Body checks a leading magic value, skips to start,
 * then reads tags made of a 2-byte type and a 2-byte length until it meets an end tag or the end
 * of the range. Gap tags become writer ops. Data tags become blocks whose format comes from the
 * tag's info bytes and whose label comes from FormatDetector. Other tags are skipped, and the
 * writer is closed once conversion ends.
 */
package hal8999.cmt;

import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//----------------------------------------------------
//
// T88ファイルをCMT形式に変換する
//
//----------------------------------------------------
public final class T88Writer
{
	static
	{
		final String[] CMT_VERSION = { "T882Cmt : Version 6.3.0", FormatDetector.getVersion() };
	}

	public static final String getVersion()
	{
		return "T882Cmt : Version 6.3.0";
	}

	//Failed
	private static void fail( String message )
	 throws AssemblerException
	{
		throw new AssemblerException( "T882Cmt", message );
	}

	//T88 to CMT format conversion main
	//(returns : Tape Label)
	//throws : AssemblerException
	public static String writeT88( CmtWriter writer, File file, long start, long end )
	 throws AssemblerException
	{
		long size;
		// File.length returns 0 for a missing file, so this one check covers both an absent file
		// and one too short for the header.
		if( (size = file.length()) < 24 )
			throw new AssemblerException( "T882Cmt", "No Data / File Not Found", file );
		// Example: for a 1000-byte file, start 0 and end -1 become 24 and 1000.
		if( start < 24 ) start = 24;
		if( end == -1 ) end = size;
		if( end > size ) end = size;
		// The message reports end - 1, which is the last byte the range would include.
		if( end <= start )
			throw new AssemblerException
			(
			 "T882Cmt", "Illegal Parameter",
			 "Start : " + start + "\nEnd : " + (end - 1), file
			);
		String dir = file.getParent();
		String title = file.getName();
		BufferedInputStream bis = null;
		try
		{
			bis = new BufferedInputStream( new FileInputStream( file ) );
			return writeT88Body( writer, bis, start, end, title, dir );
		}
		catch( IOException e ){ throw new AssemblerException( "T882Cmt", e, file ); }
		catch( AssemblerException e ){ throw new AssemblerException( e, file ); }
		finally
		{
			// The writer is closed after both success and failure, so it serves only this call.
			writer.close();
			if( bis != null ) try{ bis.close(); } catch( IOException e ){ Log.error( "T882Cmt", e ); }
		}
	}

	//-----------------------
	//T88 to CMT converter
	//-----------------------
	private static String writeT88Body( CmtWriter writer, BufferedInputStream in, long start, long end, String title, String dir )
	 throws AssemblerException, IOException
	{
		//result tape title
		String tapeTitle = "";
		//total datatag size
		long totalSize = 0;
		//for chunk detection
		int[] tag = FormatDetector.newDataBuffer();
		//magic code control
		if( readLittleEndian( in, 4 ) != 0x382d4350 || !skipBytes( in, start - 4 ) ) fail( "Bad T88 File" );
		//datatag count
		int datatagCount = 0;
		//CMT file create
		for( int tagType, dataLen; true; )
		{
			// start holds the file offset of the next tag header. The magic read took 4 bytes and
			// the skip took start - 4 more, so the stream sits at offset start. Both header fields
			// must be readable even when start has already reached end.
			if( (tagType = readLittleEndian( in, 2 )) == -1 ) fail( "Bad T88 File" );
			if( (dataLen = readLittleEndian( in, 2 )) == -1 ) fail( "Bad T88 File" );
			// A tag that starts at or past end ends the conversion as the end tag does.
			if( start >= end ) tagType = 0x0000;
			// The 4 header bytes are counted before the body so that start keeps matching the file
			// offset.
			start += 4;
			switch( tagType )
			{
			//end tag
			case 0x0000:
				if( totalSize == 0 ) fail( "No CMT Data" );
				return tapeTitle;
			//-----------------------------------
			//gap tag
			case 0x0100:
			case 0x0102:
			case 0x0103:
				if( !skipBytes( in, 4 ) ) fail( "Bad T88 File" );
				int gapLength;
				if( (gapLength = readLittleEndian( in, 4 )) == -1 )
					fail( "Bad T88 File" );
				// Gaps of 47 or less are dropped; only longer ones add a gap op.
				if( gapLength > 47 )
				{
					// After 4 skipped bytes comes a 4-byte gap length. Tag 0x0102 becomes op 4,
					// 0x0103 becomes op 5, and 0x0100 becomes op 3.
					switch( tagType )
					{
					case 0x0102:
						writer.addOrMergeOp( 4, gapLength );
						break;
					case 0x0103:
						writer.addOrMergeOp( 5, gapLength );
						break;
					default:
						writer.addOrMergeOp( 3, gapLength );
						break;
					}
				}
				// The offset advances by the tag's declared length, not by the 8 bytes actually
				// read.
				start += dataLen;
				break;
			//datatag / convert body
			case 0x0101:
				{
					// A data tag body is laid out as 8 skipped bytes, a 2-byte payload count and
					// two info bytes, which is 12 bytes before the payload.
					if( !skipBytes( in, 4 ) ) fail( "Bad T88 File" );
					if( !skipBytes( in, 4 ) ) fail( "Bad T88 File" );
					int byteCount;
					if( (byteCount = readLittleEndian( in, 2 )) == -1 )
						fail( "Bad T88 File" );
					int tagInfo1;
					if( (tagInfo1 = in.read()) == -1 )
						fail( "Bad T88 File" );
					int format = 0;
					// Example: tagInfo1 0x74 has bits 0x30 and 0x40 set, which gives 0x200, and
					// its 0x0c bits equal 0x04, which adds 0x10. With tagInfo2 0x01, which adds
					// 0x04, the format is 0x214. tagInfo1 0x04 with tagInfo2 0x00 gives 0x12.
					if( (tagInfo1 & 0x30) == 0x30 )
					{
						if( (tagInfo1 & 0x40) == 0x40 )
							format |= 0x200;
						else
							format |= 0x100;
					}
					switch( tagInfo1 & 0x0c )
					{
					case 0x04:
						format |= 0x10;
						break;
					case 0x08:
						format |= 0x20;
						break;
					case 0x0c:
						format |= 0x30;
						break;
					}
					int tagInfo2;
					if( (tagInfo2 = in.read()) == -1 )
						fail( "Bad T88 File" );
					if( (tagInfo2 & 0x01) == 0x01 )
						format |= 0x04;
					else
						format |= 0x02;
					// start now points at the first payload byte, and that offset is given to
					// startBlock.
					start += 12;
					writer.setFormat( format );
					writer.startBlock( title, dir, start );
					//read byteCount number of bytes
					int len = 0;
					for( int i = 0, d; i < byteCount; i ++ )
					{
						if( (d = in.read()) == -1 ) fail( "Bad T88 File" );
						writer.write( d );
						// Only the first tag.length bytes are kept for format detection, while
						// every byte is still written and counted in totalSize.
						if( len < tag.length ) tag[ len ++ ] = d;
						totalSize ++;
					}
					datatagCount ++;
					writer.endBlock
					(
					 FormatDetector.detect
					 (
						tag, len, byteCount, format,
						"DataTag#" + Log.padNumber( datatagCount, 3 )
					 )
					);
					start += byteCount;
				}
				break;
				//-----------------------------------
			//ignore tag
			default:
				// Any other tag type is passed over by its declared length.
				if( !skipBytes( in, dataLen ) ) fail( "Bad T88 File" );
				start += dataLen;
				break;
			}
		}
	}

	//skip reading
	private static boolean skipBytes( BufferedInputStream in, long byteCount )
	 throws IOException
	{
		// Reads one byte at a time and returns false on an early end of file. A zero or negative
		// count returns true without reading.
		for( long i = 0; i < byteCount; i ++ )
			if( in.read() == -1 ) return false;
		return true;
	}

	//Little Endianベースの読み取りルーチン
	private static int readLittleEndian( BufferedInputStream in, int size )
	 throws IOException
	{
		// Byte i is shifted left by 8 * i, so bytes 0x34, 0x12 give 0x1234. The result is -1 if
		// the stream ends before size bytes, even when some bytes were already read.
		int result = 0;
		for( int i = 0; i < size; i ++ )
		{
			int d;
			if( (d = in.read()) == -1 )
			{
				result = -1;
				break;
			}
			result |= (d << (i << 3));
		}
		return result;
	}
}
