package hal8999.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

//----------------------------------------------------
//
// Screen images: the image mixer and PNG screenshots (640 pixels wide, RGB in int)
//
//----------------------------------------------------
public final class ScreenUtil
{
	private ScreenUtil()
	{
	}

	// Mixes the frames of several flip banks into dst, pixel by pixel and channel by channel:
	// mode 0 the average (rounded up), mode 1 the brightest value, mode 2 the colour of the first
	// bank in which the pixel is not black. With digital set each channel is then snapped to off
	// or full, so the result keeps to the eight colours of the digital palette.
	public static void compose( int[] dst, int[][] srcs, int mode, boolean digital )
	{
		// In mode 0 srcs must hold at least one bank for a non-empty dst, or the average below
		// divides by zero.
		int n = srcs.length;
		// Only the shortest of dst and every bank is mixed; pixels of dst past a shorter bank keep
		// their old value.
		int length = dst.length;
		for( int i = 0; i < n; i ++ )
			length = Math.min( length, srcs[ i ].length );
		for( int p = 0; p < length; p ++ )
		{
			int rgb = 0;
			// Shifts 0, 8 and 16 take blue, green and red; the top byte of the banks is never
			// read.
			for( int shift = 0; shift < 24; shift += 8 )
			{
				int v = 0;
				for( int i = 0; i < n; i ++ )
				{
					int c = ( srcs[ i ][ p ] >>> shift ) & 0xFF;
					if( mode == 1 )
						v = Math.max( v, c );
					else if( mode == 2 )
					{
						// The whole pixel is tested, so a bank counts once any channel is lit; if
						// every bank is black v stays 0.
						if( ( srcs[ i ][ p ] & 0xFFFFFF ) != 0 )
						{
							v = c;
							break;
						}
					}
					else
						v += c;
				}
				if( mode != 1 && mode != 2 )
					v = ( v + n - 1 ) / n;
				if( digital )
					v = v >= 0x80 ? 0xFF : 0;
				rgb |= v << shift;
			}
			// Alpha is forced opaque whatever the banks held.
			dst[ p ] = 0xFF000000 | rgb;
		}
	}

	// Writes the image (640 pixels wide, as many rows as the array holds) as a PNG file.
	public static boolean saveImage( File file, int[] rgb )
	{
		// A trailing part row is dropped: 256000 ints give 400 rows. Fewer than 640 ints give
		// height 0, which BufferedImage rejects with an exception.
		int height = rgb.length / 640;
		BufferedImage image = new BufferedImage( 640, height, BufferedImage.TYPE_INT_RGB );
		image.setRGB( 0, 0, 640, height, rgb, 0, 640 );
		try
		{
			return ImageIO.write( image, "png", file );
		}
		catch( IOException e )
		{
			// Write failures are logged and reported as false, not thrown.
			Log.error( "ScreenShot", e );
			return false;
		}
	}
}
