package coldfusion.runtime;

/**
 * Hands out client ids and saves its state.
 */
public class ClientIDHelper {

    /** The next client id. */
    public int GetClientId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void save() {
        throw new UnsupportedOperationException("not written yet");
    }
}
