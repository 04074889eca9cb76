package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.FastHashtable;

import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Deep copies of CFML values (Duplicate). refCache maps each object already copied to its copy,
 * so shared and cyclic references are kept.
 */
public final class ObjectDuplicator {

    private ObjectDuplicator() {
    }

    public static Object duplicate(Object obj) throws IllegalAccessException {
        return duplicate(obj, null);
    }

    /**
     * Structs and argument collections copy themselves; other maps become structs, lists become
     * arrays of the same dimension, Java arrays and dates are copied; any other value (strings,
     * numbers, components, Java objects) is shared.
     */
    public static Object duplicate(Object obj, IdentityHashMap refCache) throws IllegalAccessException {
        if (obj == null)
            return null;
        if (refCache == null)
            refCache = new IdentityHashMap();
        // A value already in refCache has been copied, so its copy is returned. Shared references
        // stay shared in the result, and a cycle ends here.
        Object done = refCache.get(obj);
        if (done != null)
            return done;

        if (obj instanceof FastHashtable)
            return ((FastHashtable) obj).duplicate(refCache);
        if (obj instanceof ArgumentCollection)
            return ((ArgumentCollection) obj).duplicate(refCache);
        if (obj instanceof Map) {
            Map result = obj instanceof CaseInsensitiveMap ? new CaseInsensitiveMap() : new Struct();
            // The copy is registered before its entries are copied, so a map that contains itself
            // gets its own copy back instead of recursing forever.
            refCache.put(obj, result);
            for (Iterator i = ((Map) obj).entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                result.put(e.getKey(), duplicate(e.getValue(), refCache));
            }
            return result;
        }
        if (obj instanceof List) {
            List list = (List) obj;
            // A plain List becomes a one-dimensional Array.
            int dimension = obj instanceof Array ? ((Array) obj).getDimension() : 1;
            Array result = new Array(dimension, list.size());
            refCache.put(obj, result);
            for (int i = 0; i < list.size(); i++)
                result.add(duplicate(list.get(i), refCache));
            return result;
        }
        if (obj instanceof Object[]) {
            Object[] array = (Object[]) obj;
            // The copy keeps the runtime component type, so a String[] is copied as a String[].
            Object[] result = (Object[]) java.lang.reflect.Array.newInstance(
                    obj.getClass().getComponentType(), array.length);
            refCache.put(obj, result);
            for (int i = 0; i < array.length; i++)
                result[i] = duplicate(array[i], refCache);
            return result;
        }
        // A primitive array holds only values, so a flat copy is a full copy. It is not put in
        // refCache, so two references to one int[] yield two separate copies.
        if (obj.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(obj);
            Object result = java.lang.reflect.Array.newInstance(obj.getClass().getComponentType(), length);
            System.arraycopy(obj, 0, result, 0, length);
            return result;
        }
        // clone keeps the runtime class, so an OleDate stays an OleDate.
        if (obj instanceof Date)
            return ((Date) obj).clone();
        return obj;
    }
}
