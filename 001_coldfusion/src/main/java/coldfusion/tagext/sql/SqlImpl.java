package coldfusion.tagext.sql;

/**
 * The statement a QueryTag runs: its SQL and its parameters.
 */
public class SqlImpl {

    /** Binds the next positional parameter: value, SQL type, scale, type name and its options. */
    public void setInParam(Object value, int sqlType, int scale, String typeName, Object options) {
        throw new UnsupportedOperationException("not written yet");
    }
}
