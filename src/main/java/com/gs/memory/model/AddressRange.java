/*
 * Half-open address interval: contains accepts min and rejects max, so [0x10, 0x20) excludes 0x20.
 */
package com.gs.memory.model;

public class AddressRange {
    public final long min;
    public final long max;

    public AddressRange(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public boolean contains(long addr) {
        return addr >= min && addr < max;
    }
}
