package coldfusion.flash.messaging.io;

import java.util.Map;

import org.hibernate.Session;

/**
 * The context of a Flash remoting call on the current thread.
 */
public class RemotingContext {

    public static RemotingContext getCurrent() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isCallthroughCFSpecificEndPoint() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map<String, Session> getORMSession() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setORMSession(Map<String, Session> sessions) {
        throw new UnsupportedOperationException("not written yet");
    }
}
