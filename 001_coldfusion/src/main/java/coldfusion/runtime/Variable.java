package coldfusion.runtime;

/**
 * A named slot holding one value, as stored in an ArgumentCollection or a scope table.
 */
public class Variable implements java.util.Map.Entry {
    public String name;
    public Object value;
    private ArgumentCollection container;

    public Variable(String name) {
        this.name = name;
    }

    public String getKey() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Map.Entry contract: the previous value is returned. set stores a value without returning
     * one.
     */
    public Object setValue(Object value) {
        Object old = this.value;
        this.value = value;
        return old;
    }

    public void set(Object value) {
        this.value = value;
    }

    /**
     * The container is only recorded. setValue and set do not go through it.
     */
    public void setContainer(ArgumentCollection container) {
        this.container = container;
    }
}
