package coldfusion.xml.rpc;

import java.util.Collection;

/**
 * A structure received from a web service, seen through its entries.
 */
public interface StructDelegate {

    Collection getEntries();
}
