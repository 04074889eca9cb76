package coldfusion.runtime;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * The CFML array: a Vector of values that knows its dimension. The static Array* methods are the
 * built-in array functions, working on any List.
 */
public class Array extends Vector {
    private static final long serialVersionUID = 1L;

    /** A slice length that is not between 1 and the array size. */
    public static class InvalidArrayCountException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public int count;
        public int size;

        public InvalidArrayCountException(int count, int size) {
            this.count = count;
            this.size = size;
        }
    }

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
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayAppend(List v, Object obj, boolean arrayConcat) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double ArrayAvg(List v) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayClear(List v) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayContains(List v, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayDelete(List v, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayDeleteAt(List v, int position) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void ArrayEach(List v, UDFMethod function) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List ArrayFilter(List v, UDFMethod function) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayInsertAt(List v, int position, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayIsDefined(List v, int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayIsEmpty(List v) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int ArrayLen(List v) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List ArrayMap(List v, UDFMethod function) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double ArrayMax(List v) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double ArrayMin(List v) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayPrepend(List v, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object ArrayReduce(List v, UDFMethod function, Object initialValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArrayResize(List v, int size) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArraySet(List v, int start, int end, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List ArraySlice(List v, int start, int length) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArraySort(List v, String sortType, String sortOrder, boolean localeSensitive) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArraySort(List v, UDFMethod comparator) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double ArraySum(List v) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ArraySwap(List v, int position1, int position2) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String ArrayToList(Collection v, String delimiter) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List copy(List v) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int find(List v, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int find(List v, UDFMethod function) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List findAll(List v, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List findAll(List v, UDFMethod function) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List findAllNoCase(List v, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int findNoCase(List v, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
