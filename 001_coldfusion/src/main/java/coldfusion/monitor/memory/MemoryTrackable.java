package coldfusion.monitor.memory;

import java.util.Iterator;

/**
 * A scope or structure whose memory use the memory monitor can measure.
 */
public interface MemoryTrackable {

    int getScopeType();

    MemoryTrackerProxy getMemoryTrackerProxy();

    void setMemoryTrackerProxy(MemoryTrackerProxy proxy);

    /**
     * The values a size estimate walks through; their keys are not counted.
     */
    Iterator valuesIterator();
}
