package coldfusion.server;

import java.util.Map;

/**
 * The registry service behind cfregistry and the "registry" client variable storage.
 */
public interface RegistryService {

    void set(String branch, String entry, String value, String type);

    /**
     * set, get and getAll take a type; delete does not.
     */
    Object get(String branch, String entry, String type);

    /** The entries of the branch, or null when it does not exist. */
    Map getAll(String branch, String type);

    /** Deletes the entry, or the branch when entry is null; a missing one is a RegistryException. */
    void delete(String branch, String entry);

    Map dump();

    boolean isCrossPlatform();

    void flush();

    void clearDirtyBit();
}
