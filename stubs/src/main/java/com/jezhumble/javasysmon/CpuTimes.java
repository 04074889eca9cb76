// Stand-in for javasysmon (com.jezhumble.javasysmon), which no registry serves.
package com.jezhumble.javasysmon;

public class CpuTimes {
    private final long userMillis;
    private final long systemMillis;
    private final long idleMillis;

    public CpuTimes(long userMillis, long systemMillis, long idleMillis) {
        this.userMillis = userMillis;
        this.systemMillis = systemMillis;
        this.idleMillis = idleMillis;
    }

    public long getUserMillis() {
        return userMillis;
    }

    public long getSystemMillis() {
        return systemMillis;
    }

    public long getIdleMillis() {
        return idleMillis;
    }

    /** The busy share of the time passed since the earlier reading, 0 to 1. */
    public float getCpuUsage(CpuTimes previous) {
        long busy = userMillis + systemMillis - previous.userMillis - previous.systemMillis;
        long all = busy + idleMillis - previous.idleMillis;
        return all <= 0 ? 0f : Math.min(1f, Math.max(0f, (float) busy / all));
    }
}
