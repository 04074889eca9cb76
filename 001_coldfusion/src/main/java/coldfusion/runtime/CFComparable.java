package coldfusion.runtime;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A value that compares itself with another value by CFML rules. circularReferenceMap holds the
 * maps already being compared, so that cyclic structures end.
 */
public interface CFComparable {
    /**
     * Array's implementation hands the same map on to the comparisons of its elements.
     */
    boolean objectEquals(Object o, IdentityHashMap<Object, Map> circularReferenceMap);
}
