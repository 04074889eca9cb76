package coldfusion.server;

/**
 * The registry service behind cfregistry.
 */
public interface RegistryService {

    void flush();

    void clearDirtyBit();
}
