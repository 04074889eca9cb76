package coldfusion.runtime;

/**
 * Hands out client ids, one after the other, and keeps the last one given out across restarts.
 */
public class ClientIDHelper {

    /** The next client id. */
    public int GetClientId() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Saves the last id given out. */
    public void save() {
        throw new UnsupportedOperationException("not written yet");
    }
}
