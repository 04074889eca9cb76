// Stand-in for javasysmon (com.jezhumble.javasysmon), which no registry serves: CPU times and
// physical memory read from the JDK's OperatingSystemMXBean.
package com.jezhumble.javasysmon;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

public class JavaSysMon {
    private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private static long uptime, busy, idle;

    /**
     * Busy and idle time of all processors (ms), summed from the recent CPU load over the time
     * since the previous reading (the first reading covers the time since the JVM started); null
     * when the load is unknown.
     */
    public CpuTimes cpuTimes() {
        double load = os.getCpuLoad();
        if (load < 0) {
            return null;
        }
        synchronized (JavaSysMon.class) {
            long now = ManagementFactory.getRuntimeMXBean().getUptime();
            long passed = (now - uptime) * os.getAvailableProcessors();
            uptime = now;
            busy += (long) (load * passed);
            idle += passed - (long) (load * passed);
            return new CpuTimes(busy, 0, idle);
        }
    }

    public MemoryStats physical() {
        long total = os.getTotalMemorySize();
        return total <= 0 ? null : new MemoryStats(os.getFreeMemorySize(), total);
    }
}
