/*
 * Stand-in font maker: the machine's character ROM can't be had here, so this writes a FONT file
 * (256 glyphs of 8 rows, one byte a row, bit 7 the left dot) with plain glyphs generated from the
 * character code: codes 0x20-0x7E are rendered from the host's monospaced font, every other code
 * shows its two hex digits in small block figures. Usage: java stubs/FontMaker.java stubs/standin-font.rom
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

public class FontMaker {
    /** 3x4 figures of the hex digits, a nibble a row, bit 2 the left dot. */
    private static final int[][] DIGITS = {
        {7,5,5,7},{2,6,2,7},{6,1,2,7},{7,3,1,7},{5,7,1,1},{7,4,1,6},{4,7,5,7},{7,1,2,2},
        {7,7,5,7},{7,5,7,1},{2,5,7,5},{6,7,5,6},{7,4,4,7},{6,5,5,6},{7,6,4,7},{7,6,4,4}};

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        byte[] rom = new byte[256 * 8];
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
        for (int c = 0; c < 256; c++) {
            if (c >= 0x21 && c < 0x7f) {
                g.setColor(java.awt.Color.BLACK);
                g.fillRect(0, 0, 8, 8);
                g.setColor(java.awt.Color.WHITE);
                g.drawString(String.valueOf((char) c), 1, 7);
                for (int y = 0; y < 8; y++) {
                    int row = 0;
                    for (int x = 0; x < 8; x++) {
                        if ((img.getRGB(x, y) & 0xff) > 0x80) row |= 0x80 >> x;
                    }
                    rom[c * 8 + y] = (byte) row;
                }
            } else if (c != 0x20 && c != 0) {
                for (int y = 0; y < 4; y++) {
                    rom[c * 8 + 2 + y] = (byte) (DIGITS[c >> 4][y] << 5 | DIGITS[c & 15][y] << 1);
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            out.write(rom);
        }
    }
}
