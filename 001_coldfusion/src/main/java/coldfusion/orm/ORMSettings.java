package coldfusion.orm;

/**
 * The ORM settings of an application.
 */
public class ORMSettings {

    public boolean isAutoSessionManagementEnabled() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean shouldFlushAtRequestEnd() {
        throw new UnsupportedOperationException("not written yet");
    }
}
