/*
 * Holds five settings, each chosen by one bit of a flags int. Probe count 3, timeout 2000, probe
 * interval 50 and lookup timeout 0 are fixed for every instance and appear only in toString and
 * hashCode. equals therefore compares just the five fields.
 */
package com.belnovo.diodos.data;

public final class MTRConfig {
    public final int maxHops;
    public final int parallelHops;
    public final boolean resolveHostnames;
    public final int stopAfterTimeouts;
    public final boolean deferLookups;

    // Each bit of flags chooses between the two possible values of one field.
    public MTRConfig(int flags) {
        // With flags 0 the result is maxHops 24, parallelHops 6, resolveHostnames false,
        // stopAfterTimeouts 6 and deferLookups true. With flags 369 (1|16|32|64|256) it is 30, 1,
        // true, 0 and false. Bits 2, 4, 8 and 128 are ignored.
        this.maxHops = (flags & 1) != 0 ? 30 : 24;
        this.parallelHops = (flags & 16) != 0 ? 1 : 6;
        this.resolveHostnames = (flags & 32) != 0;
        this.stopAfterTimeouts = (flags & 64) != 0 ? 0 : 6;
        // This bit is inverted compared with bit 32: setting it turns deferLookups off.
        this.deferLookups = (flags & 256) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the fields and the constants 3, 2000, 50 and 0 in declaration order with
        // multiplier 31. Because the constants are the same for every instance, this stays
        // consistent with equals.
        return Boolean.hashCode(this.deferLookups) + ((0 + ((Integer.hashCode(this.stopAfterTimeouts) + ((Boolean.hashCode(this.resolveHostnames) + ((Integer.hashCode(this.parallelHops) + ((50 + ((2000 + ((3 + (Integer.hashCode(this.maxHops) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("MTRConfig(maxHops=");
        sb.append(this.maxHops);
        sb.append(", probeCount=");
        sb.append(3);
        sb.append(", timeout=");
        sb.append(2000);
        sb.append(", probeInterval=");
        sb.append(50);
        sb.append(", parallelHops=");
        sb.append(this.parallelHops);
        sb.append(", resolveHostnames=");
        sb.append(this.resolveHostnames);
        sb.append(", stopAfterTimeouts=");
        sb.append(this.stopAfterTimeouts);
        sb.append(", lookupTimeoutMs=");
        sb.append(0);
        sb.append(", deferLookups=");
        sb.append(this.deferLookups);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MTRConfig)) {
            return false;
        }
        MTRConfig config = (MTRConfig) other;
        // The fixed constants are left out because they never differ between instances.
        return this.maxHops == config.maxHops && this.parallelHops == config.parallelHops && this.resolveHostnames == config.resolveHostnames && this.stopAfterTimeouts == config.stopAfterTimeouts && this.deferLookups == config.deferLookups;
    }
}
