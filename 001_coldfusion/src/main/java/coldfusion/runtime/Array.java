package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.RuntimeWrapper;

import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The CFML array: a Vector of values that knows its dimension. The static Array* methods are the
 * built-in array functions, working on any List.
 */
public class Array extends Vector implements CFComparable {
    private static final long serialVersionUID = 1L;

    /** A slice length that is not between 1 and the array size. */
    public static class InvalidArrayCountException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public int count;
        public int size;

        public InvalidArrayCountException(int count, int size) {
            this.count = count;
            this.size = size;
            // For example, count 5 on an array of 3 gives "The count 5 is out of range for an
            // array of length 3."
            msg = "The count " + count + " is out of range for an array of length " + size + ".";
        }
    }

    /**
     * Fixed at construction; adding or removing elements never changes it.
     */
    private final int dimension;

    public Array() {
        this(1);
    }

    public Array(int dimension) {
        this.dimension = dimension;
    }

    public Array(int dimension, int capacity) {
        super(capacity);
        this.dimension = dimension;
    }

    public int getDimension() {
        return dimension;
    }

    public static boolean ArrayAppend(List v, Object obj) {
        return ArrayAppend(v, obj, false);
    }

    /** With arrayConcat, an array value adds each of its elements; otherwise it adds one. */
    public static boolean ArrayAppend(List v, Object obj, boolean arrayConcat) {
        // A Java array also counts as an array here. Appending [1,2] to [0] gives [0,1,2] with
        // arrayConcat and [0,[1,2]] without.
        if (arrayConcat && isArray(obj))
            v.addAll(Cast._List(obj));
        else
            v.add(obj);
        return true;
    }

    /** 0 for an empty array. */
    public static double ArrayAvg(List v) {
        // For [1,2,4] this gives 7/3.
        return v.isEmpty() ? 0 : ArraySum(v) / v.size();
    }

    public static boolean ArrayClear(List v) {
        v.clear();
        return true;
    }

    public static boolean ArrayContains(List v, Object value) {
        // find gives a 1-based position and 0 when there is none.
        return find(v, value) > 0;
    }

    /** Removes the first element equal to value; false when there is none. */
    public static boolean ArrayDelete(List v, Object value) {
        int index = find(v, value);
        if (index == 0)
            return false;
        // find counts from 1, List indexes from 0.
        v.remove(index - 1);
        return true;
    }

    public static boolean ArrayDeleteAt(List v, int position) {
        // Positions outside 1..ArrayLen throw InvalidArrayIndexException.
        checkIndex(v, position);
        v.remove(position - 1);
        return true;
    }

    /** Calls function with each element, its position and the array. */
    public static void ArrayEach(List v, UDFMethod function) {
        // The size is read on every pass, so elements the function adds are visited too and
        // elements it removes end the loop sooner.
        for (int i = 0; i < v.size(); i++)
            call(function, new Object[] { v.get(i), i + 1, v });
    }

    /** The elements for which function (element, position, array) gives true, in order. */
    public static List ArrayFilter(List v, UDFMethod function) {
        Array result = new Array();
        for (int i = 0; i < v.size(); i++) {
            Object element = v.get(i);
            if (Cast._boolean(call(function, new Object[] { element, i + 1, v })))
                result.add(element);
        }
        return result;
    }

    /** Position 1 inserts first, position ArrayLen+1 appends. */
    public static boolean ArrayInsertAt(List v, int position, Object value) {
        // ArrayLen+1 is allowed here, unlike in ArrayDeleteAt and ArraySwap.
        if (position < 1 || position > v.size() + 1)
            throw new InvalidArrayIndexException(position, v.size());
        v.add(position - 1, value);
        return true;
    }

    /** False outside 1..ArrayLen and for an element never set. */
    public static boolean ArrayIsDefined(List v, int index) {
        // The bounds are checked first, so v.get is never called with a position outside the list.
        return index >= 1 && index <= v.size() && v.get(index - 1) != null;
    }

    public static boolean ArrayIsEmpty(List v) {
        return v.isEmpty();
    }

    public static int ArrayLen(List v) {
        return v.size();
    }

    /** The results of function (element, position, array), in order. */
    public static List ArrayMap(List v, UDFMethod function) {
        Array result = new Array(1, v.size());
        for (int i = 0; i < v.size(); i++)
            result.add(call(function, new Object[] { v.get(i), i + 1, v }));
        return result;
    }

    /** 0 for an empty array. */
    public static double ArrayMax(List v) {
        // The first element seeds the result, so [-3,-1] gives -1; a seed of 0 would give 0.
        double max = v.isEmpty() ? 0 : Cast._double(v.get(0));
        for (int i = 1; i < v.size(); i++)
            max = Math.max(max, Cast._double(v.get(i)));
        return max;
    }

    /** 0 for an empty array. */
    public static double ArrayMin(List v) {
        double min = v.isEmpty() ? 0 : Cast._double(v.get(0));
        for (int i = 1; i < v.size(); i++)
            min = Math.min(min, Cast._double(v.get(i)));
        return min;
    }

    public static boolean ArrayPrepend(List v, Object value) {
        v.add(0, value);
        return true;
    }

    /** The accumulator goes through function (result, element, position, array). */
    public static Object ArrayReduce(List v, UDFMethod function, Object initialValue) {
        Object result = initialValue;
        for (int i = 0; i < v.size(); i++)
            result = call(function, new Object[] { result, v.get(i), i + 1, v });
        return result;
    }

    /** Grows the array to size with undefined elements; never shrinks it. */
    public static boolean ArrayResize(List v, int size) {
        while (v.size() < size)
            v.add(null);
        return true;
    }

    /** Sets positions start..end to value, growing the array when end is past its end. */
    public static boolean ArraySet(List v, int start, int end, Object value) {
        if (start < 1)
            throw new InvalidArrayIndexException(start, v.size());
        if (end < start)
            throw new InvalidArrayIndexException(end, v.size());
        // Grown first, so v.set never runs past the end. ArraySet on 2 elements with start 5 and
        // end 5 leaves positions 3 and 4 undefined.
        ArrayResize(v, end);
        for (int i = start; i <= end; i++)
            v.set(i - 1, value);
        return true;
    }

    /** length elements from start; length -1 takes the rest. */
    public static List ArraySlice(List v, int start, int length) {
        // start must be in 1..ArrayLen, so slicing an empty array always throws.
        checkIndex(v, start);
        if (length < 0)
            length = v.size() - start + 1;
        // start 4 with length 3 on 5 elements needs position 6 and throws.
        if (start - 1 + length > v.size())
            throw new InvalidArrayCountException(length, v.size());
        Array result = new Array(1, length);
        // subList is only a view; addAll puts the element references into a new list that v's
        // later changes do not affect.
        result.addAll(v.subList(start - 1, start - 1 + length));
        return result;
    }

    /**
     * sortType numeric, text (case first, by character code) or textnocase; sortOrder asc or
     * desc. localeSensitive compares text by the server locale's collation.
     */
    public static boolean ArraySort(List v, String sortType, String sortOrder, boolean localeSensitive) {
        String type = sortType.trim().toLowerCase();
        String order = sortOrder.trim().toLowerCase();
        // The order is checked before the type, so a bad order is reported even when the type is
        // bad too.
        if (!order.equals("asc") && !order.equals("desc"))
            throw new InvalidFunctionArgException("ArraySort", 3, sortOrder, "asc or desc");
        Comparator comparator;
        if (type.equals("numeric")) {
            comparator = new Comparator() {
                public int compare(Object a, Object b) {
                    return Double.compare(Cast._double(a), Cast._double(b));
                }
            };
        } else if (type.equals("text") || type.equals("textnocase")) {
            final boolean noCase = type.equals("textnocase");
            final Collator collator = localeSensitive ? Collator.getInstance() : null;
            if (collator != null)
                collator.setStrength(noCase ? Collator.SECONDARY : Collator.TERTIARY);
            comparator = new Comparator() {
                public int compare(Object a, Object b) {
                    String x = Cast._String(a);
                    String y = Cast._String(b);
                    if (collator != null)
                        return collator.compare(x, y);
                    // compareTo orders by UTF-16 code, so "B" sorts before "a".
                    return noCase ? x.compareToIgnoreCase(y) : x.compareTo(y);
                }
            };
        } else {
            throw new InvalidFunctionArgException("ArraySort", 2, sortType, "numeric, text or textnocase");
        }
        if (order.equals("desc"))
            comparator = Collections.reverseOrder(comparator);
        // Collections.sort is stable: equal elements keep their order, in desc as well.
        Collections.sort(v, comparator);
        return true;
    }

    /** comparator (a, b) gives a number below, at or above zero. */
    public static boolean ArraySort(List v, final UDFMethod comparator) {
        Collections.sort(v, new Comparator() {
            public int compare(Object a, Object b) {
                // A comparator whose answers contradict each other can make Collections.sort throw
                // IllegalArgumentException.
                return Cast._int(call(comparator, new Object[] { a, b }));
            }
        });
        return true;
    }

    public static double ArraySum(List v) {
        double sum = 0;
        for (int i = 0; i < v.size(); i++)
            sum += Cast._double(v.get(i));
        return sum;
    }

    public static boolean ArraySwap(List v, int position1, int position2) {
        checkIndex(v, position1);
        checkIndex(v, position2);
        Collections.swap(v, position1 - 1, position2 - 1);
        return true;
    }

    /** The elements' text joined by delimiter; an undefined element gives an empty field. */
    public static String ArrayToList(Collection v, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (Iterator i = v.iterator(); i.hasNext(); ) {
            sb.append(Cast._String(i.next()));
            // The delimiter goes only between elements; an empty array gives "".
            if (i.hasNext())
                sb.append(delimiter);
        }
        return sb.toString();
    }

    /** A copy of the array (CFML arrays are assigned by value): nested arrays are copied too. */
    public static List copy(List v) {
        // A plain List gives dimension 1.
        Array result = new Array(v instanceof Array ? ((Array) v).getDimension() : 1, v.size());
        for (int i = 0; i < v.size(); i++) {
            Object element = v.get(i);
            // Only List elements are copied; any other object is shared with the original.
            result.add(element instanceof List ? copy((List) element) : element);
        }
        return result;
    }

    /** The first position holding value (case-sensitive), or 0. */
    public static int find(List v, Object value) {
        for (int i = 0; i < v.size(); i++)
            if (matches(v.get(i), value, false))
                return i + 1;
        return 0;
    }

    /** The first position for which function (element) gives true, or 0. */
    public static int find(List v, UDFMethod function) {
        for (int i = 0; i < v.size(); i++)
            if (Cast._boolean(call(function, new Object[] { v.get(i) })))
                return i + 1;
        return 0;
    }

    public static List findAll(List v, Object value) {
        return findAll(v, value, false);
    }

    /**
     * The positions are 1-based Integers.
     */
    public static List findAll(List v, UDFMethod function) {
        Array result = new Array();
        for (int i = 0; i < v.size(); i++)
            if (Cast._boolean(call(function, new Object[] { v.get(i) })))
                result.add(Integer.valueOf(i + 1));
        return result;
    }

    public static List findAllNoCase(List v, Object value) {
        return findAll(v, value, true);
    }

    public static int findNoCase(List v, Object value) {
        for (int i = 0; i < v.size(); i++)
            if (matches(v.get(i), value, true))
                return i + 1;
        return 0;
    }

    private static List findAll(List v, Object value, boolean noCase) {
        Array result = new Array();
        for (int i = 0; i < v.size(); i++)
            if (matches(v.get(i), value, noCase))
                result.add(Integer.valueOf(i + 1));
        return result;
    }

    /**
     * Simple values are equal as numbers when both are numeric, otherwise as strings; complex
     * values compare by CFComparable or equals.
     */
    private static boolean matches(Object element, Object value, boolean noCase) {
        // A null never matches anything, not even another null.
        if (element == null || value == null)
            return false;
        if (isSimple(element) && isSimple(value)) {
            // Compared as numbers first, so two numeric values of different types can match when
            // their value is the same.
            if (CfJspPage.internalIsNumeric(element) && CfJspPage.internalIsNumeric(value))
                return Cast._double(element) == Cast._double(value);
            String x = Cast._String(element);
            String y = Cast._String(value);
            return noCase ? x.equalsIgnoreCase(y) : x.equals(y);
        }
        if (element instanceof CFComparable)
            return ((CFComparable) element).objectEquals(value, new IdentityHashMap<Object, java.util.Map>());
        return element.equals(value);
    }

    /** ObjectEquals: a list of as many elements, each equal (strings ignoring case, CFComparable by its rule). */
    public boolean objectEquals(Object o, IdentityHashMap<Object, java.util.Map> circularReferenceMap) {
        if (o == this)
            return true;
        // Any List with as many elements can be equal, not only an Array.
        if (!(o instanceof List) || ((List) o).size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            Object x = get(i);
            Object y = ((List) o).get(i);
            // Two nulls are equal and one null is not; strings ignore case here, unlike in find.
            if (x == null || y == null ? x != y : !(x instanceof String && y instanceof String
                    ? ((String) x).equalsIgnoreCase((String) y) : x instanceof CFComparable
                    ? ((CFComparable) x).objectEquals(y, circularReferenceMap) : x.equals(y)))
                return false;
        }
        return true;
    }

    private static boolean isSimple(Object o) {
        return o instanceof String || o instanceof Number || o instanceof Boolean
                || o instanceof Character || o instanceof java.util.Date;
    }

    /** CFPage.IsArray's rule (and isSimple CFPage.IsSimpleValue's), without loading CFPage. */
    private static boolean isArray(Object o) {
        return o instanceof List || (o != null && o.getClass().isArray());
    }

    private static void checkIndex(List v, int position) {
        if (position < 1 || position > v.size())
            throw new InvalidArrayIndexException(position, v.size());
    }

    /** Calls a UDF or closure from the current request's page. */
    private static Object call(UDFMethod function, Object[] args) {
        // Needs a current request with a page. NeoException goes out unchanged; anything else is
        // wrapped, since this method declares no checked exceptions.
        CFPage page = (CFPage) FusionContext.getCurrent().pageContext.getPage();
        try {
            return function.invoke(null, function.getName(), page, args);
        } catch (NeoException e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }
}
