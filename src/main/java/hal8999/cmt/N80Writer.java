/*
 * Converts a fixed-size N80 memory image into CMT tape output through a CmtWriter. writeN80 checks
 * the file size, opens the file and hands the stream to writeN80Body. writeN80Body writes two
 * blocks: the built-in iplCode loader placed at 0xea68, and then the image itself as
 * 0x8000-0xff3f. Each block is a header record, then data records of at most 255 bytes, then a
 * zero-length closing record, with writer ops before and after. The writer is closed when the
 * conversion ends, so one writer serves one call.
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
// N80ファイルをCMT形式に変換する
//
//----------------------------------------------------
public final class N80Writer
{
	public static final String getVersion()
	{
		return "N802Cmt : Version 6.0.0";
	}

	//N80 to CMT format conversion main
	//(returns : TAPE LABEL)
	//throws : AssemblerException
	public static String writeN80( CmtWriter writer, File file )
	 throws AssemblerException
	{
		//fixed N80 size check
		if( file.length() != 0x7f40 )
			throw new AssemblerException( "N802Cmt", "Bad N80 File", file );
		String dir = file.getParent();
		String title = "*N80\t" + file.getName();
		BufferedInputStream bis = null;
		try
		{
			bis = new BufferedInputStream( new FileInputStream( file ) );
			// The 0x7f40 size check above is exactly the byte count the body loop reads, from
			// 0x8000 up to 0xff40.
			return writeN80Body( writer, bis, title, dir );
		}
		catch( IOException e ){ throw new AssemblerException( "N802Cmt", e, file ); }
		catch( AssemblerException e ){ throw new AssemblerException( e, file ); }
		finally
		{
			// The writer is closed in finally, after success or failure, so the caller cannot add
			// to it afterwards.
			writer.close();
			// A failed close is only logged, so it does not replace the returned label or an
			// exception already being thrown.
			if( bis != null ) try{ bis.close(); } catch( IOException e ){ Log.error( "N802Cmt", e ); }
		}
	}

	//-----------------------
	//N80 to CMT converter
	//-----------------------
	private static String writeN80Body( CmtWriter writer, BufferedInputStream in, String title, String dir )
	 throws AssemblerException, IOException
	{
		writer.addOrMergeOp( 4, -1 );
		writer.addOrMergeOp( 5, -1 );
		//N80IPL Head
		writer.setFormat( 2 );
		writer.startBlock( "//\t(N80IPL)", null, -1 );
		writer.write( ':' );
		// The header record holds the start address high byte then low byte, and then 0xae, which
		// makes the three bytes sum to zero modulo 256 (0xea + 0x68 + 0xae = 0x200).
		writer.write( 0xea );
		writer.write( 0x68 );
		writer.write( 0xae );
		// The IPL_END - 0xea68 bytes of iplCode are split into records of at most 0xff bytes; the
		// table is short enough to fit in a single record.
		for( int ptr = 0xea68, len; ptr < IPL_END; ptr += len )
		{
			if( (len = (IPL_END - ptr)) > 0xff )
				len = 0xff;
			writer.write( ':' );
			writer.write( len );
			int checksum = 0;
			for( int i = 0; i < len; i ++ )
			{
				int d = iplCode[ ptr - 0xea68 + i ];
				// Summing d ^ 0xff adds 255 - d per byte, so the masked checksum equals -(len +
				// sum of data) mod 256. Example: len 2 with bytes 0x01 and 0x31 gives 0xfe + 0xce
				// = 0x1cc, so 0xcc, and 2 + 0x01 + 0x31 + 0xcc = 0x100.
				checksum += (d ^ 0xff);
				writer.write( d );
			}
			writer.write( checksum & 0xff );
		}
		// A zero length followed by a zero checksum closes the data records; it follows the same
		// sum-to-zero rule.
		writer.write( ':' );
		writer.write( 0 );
		writer.write( 0 );
		writer.endBlock( CmtWriter.fstr( "MONITOR:IPL.N80",
		 2, CmtWriter.fstr( 0xea68, 0xea68 + iplCode.length ) ) );
		writer.addOrMergeOp( 5, -1 );
		writer.addOrMergeOp( 4, -1 );
		writer.addOrMergeOp( 5, -1 );
		//N80 Body
		writer.startBlock( title, dir, -1 );
		//N80 Head
		writer.write( ':' );
		// The header follows the same rule as the loader header: 0x80 + 0x00 + 0x80 = 0x100.
		writer.write( 0x80 );
		writer.write( 0 );
		writer.write( 0x80 );
		// The 0x7f40 bytes become 127 full records of 255 bytes plus one last record of 191 bytes.
		for( int ptr = 0x8000, len; ptr < 0xff40; ptr += len )
		{
			if( (len = (0xff40 - ptr)) > 0xff )
				len = 0xff;
			writer.write( ':' );
			writer.write( len );
			int checksum = 0;
			for( int i = 0; i < len; i ++ )
			{
				int d = in.read();
				checksum += (d ^ 0xff);
				writer.write( d );
			}
			writer.write( checksum & 0xff );
		}
		writer.write( ':' );
		writer.write( 0 );
		writer.write( 0 );
		writer.endBlock(
		 CmtWriter.fstr( "MONITOR", 2, CmtWriter.fstr( "8000-FF3F" ) ) );
		writer.addOrMergeOp( 5, -1 );
		writer.addOrMergeOp( 4, -1 );
		writer.addOrMergeOp( 3, -1 );
		return "[IPL.N80+N80]";
	}

	//Fixed N80 IPL Program (loaded at 0xea68)
	private static final int[] iplCode =
	{
		0x01, 0x31, 0x00, 0x00,
		0x21, 0xc7, 0xea, 0x11,
		0x40, 0xff, 0x01, 0x37,
		0x00, 0xed, 0xb0, 0x3a,
		0x66, 0xea, 0xe6, 0x07,
		0xf6, 0x0c, 0x32, 0x65,
		0xff, 0xd3, 0x30, 0xdb,
		0x40, 0xe6, 0x04, 0x28,
		0xfa, 0xcd, 0x14, 0x0d,
		0x3e, 0x4e, 0xd3, 0x21,
		0x3e, 0x14, 0xd3, 0x21,
		0xdb, 0x20, 0xdb, 0x21,
		0xe6, 0x02, 0x28, 0xfa,
		0xdb, 0x21, 0xe6, 0x30,
		0x20, 0xe7, 0xdb, 0x20,
		0xfe, 0x3a, 0x20, 0xe1,
		0xcd, 0x9e, 0x5f, 0x67,
		0x4f, 0xcd, 0x9e, 0x5f,
		0x6f, 0x81, 0x4f, 0xcd,
		0x9e, 0x5f, 0x81, 0xca,
		0x40, 0xff, 0xc3, 0x5f,
		0xff, 0x00, 0x00, 0x00,
		0x47, 0x45, 0x41, 0x36,
		0x39, 0x0d, 0x00, 0xcd,
		0x9e, 0x5f, 0xfe, 0x3a,
		0x20, 0x18, 0xcd, 0x9e,
		0x5f, 0x47, 0x4f, 0xa7,
		0x28, 0x11, 0xcd, 0x9e,
		0x5f, 0x77, 0x81, 0x4f,
		0x23, 0x05, 0x20, 0xf6,
		0xcd, 0x9e, 0x5f, 0x81,
		0x28, 0xe1, 0x37, 0xf5,
		0xcd, 0x82, 0x0c, 0x3e,
		0xff, 0xe6, 0xf7, 0xf6,
		0x04, 0xd3, 0x30, 0xf1,
		0xda, 0x5e, 0x5c, 0xed,
		0x7b, 0x3e, 0xff, 0xc3,
		0x3d, 0xff
	};
	/**
	 * IPL_END is the first address past the loader. It must be declared after iplCode, because
	 * static fields initialize in textual order and it reads iplCode.length.
	 */
	private static final int IPL_END = 0xea68 + iplCode.length;
}
