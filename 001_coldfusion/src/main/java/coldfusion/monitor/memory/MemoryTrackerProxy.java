package coldfusion.monitor.memory;

/**
 * Tracks the memory use of one MemoryTrackable for the memory monitor.
 */
public class MemoryTrackerProxy {
}
