/*
 * Extends the clock with a two-digit year in bits 40-47 and a mode that setMode stores and command
 * 7 consults. A full 48-bit write sets mode 32 and a full 48-bit advance sets mode 48; both end
 * the transfer, and beginRead clears the mode. February has 29 days in years divisible by four,
 * except year 0.
 */
package hal8999.clock;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Extended 48-bit BCD clock that adds a two-digit year and a mode register used by command 7.
 */

public final class ExtendedBcdClock extends BcdClock {

    private int year;
    private int mode;

    @Override
    final void init() {
        // Bits 36-47 stay clear for month and year; only bits 32-35 and 48-63 are preset.
        baseBits = 0xFFFF000F00000000L;

        Calendar currentTime = new GregorianCalendar();
        seconds = currentTime.get(Calendar.SECOND);
        min = currentTime.get(Calendar.MINUTE);
        hours = currentTime.get(Calendar.HOUR_OF_DAY);
        day = currentTime.get(Calendar.DAY_OF_MONTH);
        month = currentTime.get(Calendar.MONTH);
        year = currentTime.get(Calendar.YEAR) % 100;
    }

    @Override
    public final int beginRead() {
        mode = 0;
        return super.beginRead();
    }

    @Override
    public final int command(int c) {

        switch (c & 7) {
            case 1:
                return shift = 0;
            case 2:
                loadFromBits();
                return shift;
            case 7:
                // Command 7 starts a transfer when mode is 1. When mode is 2 it unpacks the
                // written image and ends the transfer, and for any other mode it only ends the
                // transfer.
                switch (mode) {
                    case 1:
                        return shift = 0;
                    case 2:
                        break;
                    default:
                        return shift = -1;
                }
                break;
            default:
                return shift = -1;
        }

        loadFromBits();
        return shift = -1;
    }

    @Override
    public final boolean setMode(int mode) {
        this.mode = mode;
        return true;
    }

    @Override
    public final int writeBit(boolean bit) {
        if (shift == 0) bits = baseBits;
        if (bit) bits |= (1L << shift);
        if (++shift == 48) {
            mode = 32;
            return shift = -1;
        }
        return shift;
    }

    private void loadFromBits() {
        seconds = (int) (((bits >>> 4) & 0xf) * 10L + ((bits >>> 0) & 0xf));
        min = (int) (((bits >>> 12) & 0xf) * 10L + ((bits >>> 8) & 0xf));
        hours = (int) (((bits >>> 20) & 0xf) * 10L + ((bits >>> 16) & 0xf));
        day = (int) (((bits >>> 28) & 0xf) * 10L + ((bits >>> 24) & 0xf));
        month = (int) ((bits >>> 36) & 0xf) - 1;
        year = (int) (((bits >>> 44) & 0xf) * 10L + ((bits >>> 40) & 0xf));

        if (month == -1) {
            month = 11;
            // A month nibble of 0 becomes December of the year before; for example, year 00
            // becomes 99.
            year = (99 + year) % 100;
        }
        // The length for day 0 is taken from the month before the adjusted month. A December that
        // came from nibble 0 therefore takes November's 30 days.
        if (day == 0) day = daysIn(year, (month + 11) % 12);

        min += seconds / 60;
        hours += min / 60;
        day += hours / 24;

        // Month nibbles 13 to 15 give months 12 to 14, which add one year before the month wraps
        // to 0 to 2. BCD years above 99 wrap modulo 100.
        year = (year + (month / 12)) % 100;
        month %= 12;
        hours %= 24;
        min %= 60;
        seconds %= 60;

        for (int maxDays = daysIn(year, month); day > maxDays; maxDays = daysIn(year, month)) {
            day -= maxDays;
            if (++month == 12) {
                month = 0;
                if (++year == 100) year = 0;
            }
        }
        subSecondTicks = 0;
    }

    @Override
    public final int advance() {
        if (++shift == 48) {
            mode = 48;
            return shift = -1;
        }
        return shift;
    }

    @Override
    public final int readBit() {
        if (shift == -1) return seconds & 1;
        if (shift == 0) {
            bits = baseBits;
            bits |= ((long) (year / 10) << 4 | (year % 10)) << 40;
            bits |= ((long) (month + 1)) << 36;
            bits |= ((long) (day / 10) << 4 | (day % 10)) << 24;
            bits |= ((long) (hours / 10) << 4 | (hours % 10)) << 16;
            bits |= ((long) (min / 10) << 4 | (min % 10)) << 8;
            bits |= ((long) (seconds / 10) << 4 | (seconds % 10));
        }
        return (int) ((bits >> shift) & 1L);
    }

    @Override
    public final void tickSecond() {
        if (++subSecondTicks < 10 * 60) return;
        subSecondTicks = 0;
        if (++seconds != 60) return;
        seconds = 0;
        if (++min != 60) return;
        min = 0;
        if (++hours != 24) return;
        hours = 0;
        if (++day > daysIn(year, month)) {
            day = 1;
            if (++month != 12) return;
            month = 0;
            if (++year != 100) return;
            year = 0;
        }
    }

    /**
     * Example: daysIn(24, 1) is 29 and daysIn(0, 1) is 28.
     */
    private static int daysIn(int year, int month) {
        return (month == 1 && (year % 4) == 0 && year != 0) ? daysInMonth[month] + 1 : daysInMonth[month];
    }
}
