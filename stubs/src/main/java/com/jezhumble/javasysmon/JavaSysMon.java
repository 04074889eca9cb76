// Stand-in for javasysmon (com.jezhumble.javasysmon), which no registry serves: CPU times and
// physical memory read from the JDK's OperatingSystemMXBean.
package com.jezhumble.javasysmon;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

public class JavaSysMon {
    private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    /** Busy and idle time of all processors since the JVM started, or null when unknown. */
    public CpuTimes cpuTimes() {
        double load = os.getCpuLoad();
        if (load < 0) {
            return null;
        }
        long total = ManagementFactory.getRuntimeMXBean().getUptime() * os.getAvailableProcessors();
        long process = os.getProcessCpuTime() / 1000000L;
        long busy = Math.max((long) (load * total), process);
        return new CpuTimes(busy, 0, total - busy);
    }

    public MemoryStats physical() {
        long total = os.getTotalMemorySize();
        return total <= 0 ? null : new MemoryStats(os.getFreeMemorySize(), total);
    }
}
