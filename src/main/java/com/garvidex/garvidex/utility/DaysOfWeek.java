package com.garvidex.garvidex.utility;

/**
 * A set of days of the week kept as a bit mask: bit 0 is Monday and bit 6 is Sunday.
 * Days are given as java.util.Calendar constants (SUNDAY = 1 ... SATURDAY = 7).
 */
public final class DaysOfWeek {

    private int bits;

    public DaysOfWeek(int bits) {
        this.bits = bits;
    }

    public void clear() {
        bits = 0;
    }

    public void setDays(boolean set, int calendarDay) {
        // Example: MONDAY = 2 gives (2 + 5) % 7 = 0, bit 1. SUNDAY = 1 gives 6, bit 64. SATURDAY =
        // 7 gives 12 % 7 = 5, bit 32.
        int bit = 1 << ((calendarDay + 5) % 7);
        bits = set ? bits | bit : bits & ~bit;
    }

    public int getBits() {
        return bits;
    }

    /**
     * One flag a day, Monday first: 1 where the day is set, 0 otherwise.
     */
    public byte[] getDayFlags() {
        byte[] flags = new byte[7];
        for (int i = 0; i < 7; i++) {
            // Bit i goes to index i, so flags[0] is Monday and flags[6] is Sunday.
            flags[i] = (byte) ((bits >> i) & 1);
        }
        return flags;
    }
}
