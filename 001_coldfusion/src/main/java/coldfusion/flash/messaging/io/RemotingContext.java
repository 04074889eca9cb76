package coldfusion.flash.messaging.io;

import java.util.Map;

import org.hibernate.Session;

/**
 * The context of a Flash remoting call on the current thread. No Flash remoting endpoint is served
 * here, so no thread has one: getCurrent() is null and requests keep their ORM sessions in their
 * FusionContext.
 */
public class RemotingContext {

    private static final ThreadLocal<RemotingContext> current = new ThreadLocal<RemotingContext>();

    /**
     * Never set in this class, so always false.
     */
    private boolean callthroughCFSpecificEndPoint;
    /**
     * Null until setORMSession; the map is kept as given.
     */
    private Map<String, Session> ormSessions;

    /** The remoting call of the current thread, or null. */
    public static RemotingContext getCurrent() {
        return current.get();
    }

    public boolean isCallthroughCFSpecificEndPoint() {
        return callthroughCFSpecificEndPoint;
    }

    public Map<String, Session> getORMSession() {
        return ormSessions;
    }

    public void setORMSession(Map<String, Session> sessions) {
        ormSessions = sessions;
    }
}
