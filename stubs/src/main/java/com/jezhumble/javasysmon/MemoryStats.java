// Stand-in for javasysmon (com.jezhumble.javasysmon), which no registry serves.
package com.jezhumble.javasysmon;

public class MemoryStats {
    private final long freeBytes;
    private final long totalBytes;

    public MemoryStats(long freeBytes, long totalBytes) {
        this.freeBytes = freeBytes;
        this.totalBytes = totalBytes;
    }

    public long getFreeBytes() {
        return freeBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
