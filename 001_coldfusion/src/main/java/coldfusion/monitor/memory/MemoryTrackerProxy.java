package coldfusion.monitor.memory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks the memory use of one MemoryTrackable for the memory monitor: the scope (held weakly, so
 * tracking keeps nothing alive), its kind, application and id, and an estimate of its size.
 */
public class MemoryTrackerProxy {

    private final String scopeType;
    private final String appName;
    private final String id;
    private final WeakReference scope;

    MemoryTrackerProxy(String scopeType, String appName, String id, Map scope) {
        this.scopeType = scopeType;
        this.appName = appName;
        this.id = id;
        // Held weakly so tracking never keeps the scope reachable; getScope returns null once it
        // is collected.
        this.scope = new WeakReference(scope);
        // Only a MemoryTrackable scope gets a link back to this proxy; other maps are reached
        // through the weak reference alone.
        if (scope instanceof MemoryTrackable) {
            ((MemoryTrackable) scope).setMemoryTrackerProxy(this);
        }
    }

    String getScopeType() {
        return scopeType;
    }

    String getAppName() {
        return appName;
    }

    String getId() {
        return id;
    }

    /** The scope, or null once it is gone. */
    Map getScope() {
        return (Map) scope.get();
    }

    /** The estimated bytes of the scope and what it holds. */
    long getSize() {
        Map s = getScope();
        // A fresh identity map for each measurement, so an object reached twice is counted once,
        // matched by reference rather than equals.
        return s == null ? 0 : sizeOf(s, new IdentityHashMap());
    }

    /**
     * An estimate of the bytes an object takes with what it holds: object headers and references
     * as a 64-bit JVM with compressed references lays them out, each object counted once.
     */
    static long sizeOf(Object o, IdentityHashMap seen) {
        // Null and already-counted objects add nothing. The object is recorded before its contents
        // are walked, so cycles end here.
        if (o == null || seen.put(o, o) != null) {
            return 0;
        }
        if (o instanceof String) {
            // For example, "abc" gives 40 + 2 * 3 = 46 bytes.
            return 40 + 2L * ((String) o).length();
        }
        if (o instanceof Number || o instanceof Boolean || o instanceof Character) {
            return 16;
        }
        if (o instanceof java.util.Date) {
            return 24;
        }
        // Checked before Map so that a trackable scope is measured through valuesIterator, at 32
        // bytes per slot plus each value.
        if (o instanceof MemoryTrackable) {
            long size = 48;
            for (Iterator it = ((MemoryTrackable) o).valuesIterator(); it.hasNext(); ) {
                size += 32 + sizeOf(it.next(), seen);
            }
            return size;
        }
        if (o instanceof Map) {
            long size = 48;
            for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                size += 32 + sizeOf(e.getKey(), seen) + sizeOf(e.getValue(), seen);
            }
            return size;
        }
        if (o instanceof Collection) {
            long size = 40;
            for (Iterator it = ((Collection) o).iterator(); it.hasNext(); ) {
                size += 8 + sizeOf(it.next(), seen);
            }
            return size;
        }
        if (o.getClass().isArray()) {
            int n = Array.getLength(o);
            Class c = o.getClass().getComponentType();
            if (c.isPrimitive()) {
                // boolean and byte fall through to width 1. For example, int[10] gives 16 + 10 * 4
                // = 56 bytes.
                int width = (c == long.class || c == double.class) ? 8 : (c == int.class || c == float.class) ? 4
                        : (c == short.class || c == char.class) ? 2 : 1;
                return 16 + (long) n * width;
            }
            // A reference array takes 4 bytes per slot, so an Object[3] of nulls gives 28 bytes.
            long size = 16 + 4L * n;
            for (int i = 0; i < n; i++) {
                size += sizeOf(Array.get(o, i), seen);
            }
            return size;
        }
        // Any other object counts as a bare 16 bytes; its fields are not followed.
        return 16;
    }
}
