package coldfusion.xml.rpc;

/**
 * One key and value of a StructDelegate.
 */
public interface EntryDelegate {

    Object getKey();

    Object getValue();
}
