/*
 * Emulates a serial clock that keeps the time as binary fields. Command 1 sets the bit position to
 * 0 and starts a transfer; readBit reads the bit at that position and advance moves it on, while
 * writeBit stores a bit and moves on. Command 2 unpacks the written image into the fields, and
 * commands other than 1 and 2 set the position back to -1. tickSecond advances the fields between
 * transfers.
 */
package hal8999.clock;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Serial BCD clock holding seconds to month in a 40-bit shift image. {@link #tickSecond()}
 * advances the time by one second every 600 calls.
 */
public class BcdClock {

    static final int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    int min, seconds, hours, day, month;
    int subSecondTicks;
    int shift;
    /** shift image and its fixed bits. */
    long bits, baseBits;

    public BcdClock() {
        init();
    }

    /** Sets the fixed bits and loads the current date and time. */
    void init() {
        // Image layout: seconds in bits 0-7, minutes in bits 8-15, hours in bits 16-23 and day in
        // bits 24-31, each as two BCD digits, and month plus one in bits 36-39. Every other bit
        // comes from this constant.
        baseBits = 0xFFFFFF0F00000000L;

        Calendar currentTime = new GregorianCalendar();
        seconds = currentTime.get(Calendar.SECOND);
        min = currentTime.get(Calendar.MINUTE);
        hours = currentTime.get(Calendar.HOUR_OF_DAY);
        day = currentTime.get(Calendar.DAY_OF_MONTH);
        month = currentTime.get(Calendar.MONTH);
    }

    public int beginRead() {
        return shift = -1;
    }

    public int command(int c) {

        switch (c & 7) {
            case 1:
                shift = 0;
                break;
            case 2: {
                // Each field is the tens nibble times 10 plus the units nibble, so nibbles above 9
                // still count. For example, seconds digits 0x75 give 75, which the carries below
                // turn into one minute and 15 seconds.
                seconds = (int) (((bits >>> 4) & 0xf) * 10L + ((bits >>> 0) & 0xf));
                min = (int) (((bits >>> 12) & 0xf) * 10L + ((bits >>> 8) & 0xf));
                hours = (int) (((bits >>> 20) & 0xf) * 10L + ((bits >>> 16) & 0xf));
                day = (int) (((bits >>> 28) & 0xf) * 10L + ((bits >>> 24) & 0xf));
                month = (int) ((bits >>> 36) & 0xf) - 1;
                if (month == -1) month = 11;
                // A month nibble of 0 means December. Day 0 means the last day of the month
                // before, taken from the table alone, so February has 28 days.
                if (day == 0) day = daysInMonth[(month + 11) % 12];

                min += seconds / 60;
                hours += min / 60;
                day += hours / 24;
                seconds %= 60;
                min %= 60;
                hours %= 24;
                month %= 12;
                // Days beyond the month length roll into the following months. For example, day 32
                // in February (month 1) becomes day 4 of March.
                for (int maxDays = daysInMonth[month]; day > maxDays; maxDays = daysInMonth[month]) {
                    day -= maxDays;
                    if (++month == 12) month = 0;
                }
                subSecondTicks = 0;
                break;
            }
            default:
                shift = -1;
        }

        return shift;
    }

    public boolean setMode(int mode) {
        return false;
    }

    public int writeBit(boolean bit) {
        if (shift == 0) bits = baseBits;
        if (bit) bits |= (1L << shift);
        return ++shift;
    }

    public int advance() {
        return ++shift;
    }

    public int readBit() {
        // Position -1 is idle and returns the low bit of seconds. Position 0 packs the current
        // fields into the image that the later positions read.
        if (shift == -1) return seconds & 1;
        if (shift == 0) {
            bits = baseBits;
            bits |= ((long) (month + 1)) << 36;
            bits |= ((long) (day / 10) << 4 | (day % 10)) << 24;
            bits |= ((long) (hours / 10) << 4 | (hours % 10)) << 16;
            bits |= ((long) (min / 10) << 4 | (min % 10)) << 8;
            bits |= ((long) (seconds / 10) << 4 | (seconds % 10));
        }
        return (int) ((bits >> shift) & 1L);
    }

    public void tickSecond() {
        // 600 calls make one second; the count restarts at every time load.
        if (++subSecondTicks < 10 * 60) return;
        subSecondTicks = 0;
        if (++seconds != 60) return;
        seconds = 0;
        if (++min != 60) return;
        min = 0;
        if (++hours != 24) return;
        hours = 0;
        if (++day > daysInMonth[month]) {
            day = 1;
            if (++month != 12) return;
            month = 0;
        }
    }
}
