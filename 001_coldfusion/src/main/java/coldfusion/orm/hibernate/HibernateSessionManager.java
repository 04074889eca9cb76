/*
 * Keeps one Hibernate session per datasource name in a map stored on the current request context:
 * the remoting context when the call goes through its CF-specific endpoint, otherwise the
 * FusionContext. Methods without a datasource argument resolve the default datasource from the
 * current configuration first. getSession opens sessions lazily and caches them in that map. The
 * close, discard and clear-all methods close sessions and then drop them from the map, so the next
 * getSession opens a fresh one. The singleton holds no fields of its own; all session state lives
 * in the context map.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.orm.ORMUtils;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class HibernateSessionManager {

	private static HibernateSessionManager instance = new HibernateSessionManager();
	
	public static HibernateSessionManager getInstance() {
		return instance;
	}
	
	private HibernateSessionManager() {
	}
	
	public Session getCurrentSession() {
		String datasource = getORMDefaultDatasource();
		if (datasource != null) {
			return getCurrentSession(datasource);
		}
		
		throw new ORMUtils.ORMNotConfiguredException();
	}
	
	/**
	 * Only looks up an existing session and never creates one. It returns null when there is no
	 * map or no entry for the datasource.
	 */
	public Session getCurrentSession(String datasource) {
		Map<String,Session> sessionMap = getORMSession();
		
		return (sessionMap == null) ? null: sessionMap.get(datasource);
	}
	
	public Session getSession() {
		String datasource = getORMDefaultDatasource();
		if (datasource != null) {
			return getSession(datasource);
		}
		
		throw new ORMUtils.ORMNotConfiguredException();
	}
	
	public Session getSession(String datasource) {
		Map<String, Session> sessionMap = getORMSession();
		if (sessionMap == null) {
			// The new map is stored on the context before any session is put into it, so later
			// lookups in the same request find the same map.
			sessionMap = new CaseInsensitiveMap();
			setORMSession(sessionMap);
		}
		Session session = sessionMap.get(datasource);
		if (session == null) {
			// createNewSession returns null when no configuration is current. A null is never
			// cached, and the check below turns it into ORMNotConfiguredException.
			session = createNewSession(datasource);
			if (session != null) {
				sessionMap.put(datasource, session);
			}
        }
		// Flex ORM batch invocation: replace a session whose transaction was not committed
		else if (Boolean.getBoolean("coldfusion.flexormbatch.invoke") && session != null) {
			RemotingContext rContext = RemotingContext.getCurrent();
			if (rContext != null && rContext.isCallthroughCFSpecificEndPoint() && !session.getTransaction().wasCommitted()) {
				// Closing with flush writes pending changes first. The replacement session is then
				// stored under the same datasource key.
				closeSession(session,true);
				session = createNewSession(datasource);
				if (session != null) {
					sessionMap.put(datasource, session);
				}
			}
		}
		if (session == null) {
			throw new ORMUtils.ORMNotConfiguredException();
		}
		
		return session;
	}
	
	public void closeSession() {
		closeSession(true);
	}
	
	public void closeSession(boolean flush) {
		String datasource = getORMDefaultDatasource();
		if (datasource != null) {
			closeSession(datasource, flush);
		}
	}
	
	public void closeSession(String datasource) {
		closeSession(datasource, true);
	}
	
	/**
	 * The entry is removed in a finally block. A failing flush or close still drops the session
	 * from the map, and the exception still propagates.
	 */
	public void closeSession(String datasource, boolean flush) {
		Map<String, Session> sessionMap = getORMSession();
		if (sessionMap != null) {
			Session session = sessionMap.get(datasource);
			
			if (session != null) {
				try {
					closeSession(session, flush);
				}
				finally {
					sessionMap.remove(datasource);
				}
			}
		}
	}

	/**
	 * Flush runs before close; if the flush throws, close still runs.
	 */
	public void closeSession(Session session, boolean flush) {
		try {
			if (flush) {
				session.flush();
			}
		}
		finally {
			session.close();
		}
	}
	
	public void closeAllCurrentSessions() {
		closeAllCurrentSessions(true);
	}
	
	/**
	 * The map is cleared even when one close throws; the remaining sessions are still closed and
	 * the first failure is rethrown.
	 */
	public void closeAllCurrentSessions(boolean flush) {
		Map<String, Session> sessionMap = getORMSession();
		if (sessionMap == null) {
			return;
		}
		try {
			Collection<Session> col = sessionMap.values();
			RuntimeException failure = null;
			// The map is not modified while its values are iterated; removal happens only in the
			// finally block below.
			for (Session session : col) {
				try {
					closeSession(session, flush);
				}
				catch (RuntimeException e) {
					if (failure == null) {
						failure = e;
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
		}
		finally {
			sessionMap.clear();
		}
	}
	
	public void clearCurrentSession() {
		// Unlike flushSession() and closeSession(boolean), this throws ORMNotConfiguredException
		// when there is no default datasource instead of doing nothing.
		Session session = getCurrentSession();
		if (session != null) {
			// Hibernate's clear evicts every loaded entity, so unflushed changes are dropped
			// rather than written.
			session.clear();
		}
	}
	
	public void clearCurrentSession(String datasource) {
		Session session = getCurrentSession(datasource);
		if (session != null) {
			session.clear();
		}
	}
	
	public void clearSession(Session session) {
		if (session != null) {
			session.clear();
		}
	}
	
	public void flushSession() {
		String datasource = getORMDefaultDatasource();
		if (datasource != null) {
			flushSession(datasource);
		}
	}
	
	public void flushSession(String datasource) {
		Session session = getCurrentSession(datasource);
		if (session != null) {
			session.flush();
		}
	}
	
	public void flushSession(Session session) {
		if (session != null) {
			session.flush();
		}
	}
	
	public Session createNewSession(String datasource) {
		HibernateConfiguration config = ConfigurationManager.getCurrentConfiguration();
		if (config != null) {			
			SessionFactory sf = config.getSessionFactory(datasource);
			Session session = sf.openSession();
			// Callers receive the SessionWrapper around the opened session, not the raw Hibernate
			// session.
			return new SessionWrapper(config, session, datasource);
		}
		
		return null;
	}
	
	public void discardSession(Session session) { 
		try {
			// A HibernateException from close is swallowed, so the map entry is removed
			// regardless. Other runtime exceptions still propagate after the finally block.
			session.close();
		}
		catch (HibernateException ignore) {
		}
		finally {
			discardSessionFromThreadLocal(session);
		}
	}
	
	/**
	 * Matches by identity, not equals, and removes only the first key that holds this session
	 * object. Breaking right after the removal means the key set is never iterated again after it
	 * changed.
	 */
	private void discardSessionFromThreadLocal(Object session) {
		Map<String,Session> sessionMap = getORMSession();
		if (sessionMap == null) {
			return;
		}
		
		Set<String> keys = sessionMap.keySet();
		for (String ds : keys) {
			Object obj = sessionMap.get(ds);
			if (obj == session) {
				sessionMap.remove(ds);
				break;
			}
		}
	}

	public void flushAllCurrentSessions() {
		Map<String, Session> sessionMap = getORMSession();
		if (sessionMap == null) {
			return;
		}
		
		Collection<Session> col = sessionMap.values();
		for (Session session : col) {
			flushSession(session);
		}
	}
	
	public List<Session> getAllDirtySessions() {
		Map<String, Session> sessionMap = getORMSession();
		// The list stays null, not empty, when there is no map or no session is dirty, so callers
		// must check for null.
		List dsList = null;
		if (sessionMap != null) {
			Collection<Session> col = sessionMap.values();
			for (Session session : col) {
				if (session.isDirty()) {
					if (dsList == null) {
						dsList = new ArrayList<Session>();
					}
					dsList.add(session);
				}
			}
		}
		
		return dsList;
	}
	
	public Session getSessionInTransaction() {
		Map<String, Session> sessionMap = getORMSession();
		if (sessionMap == null) {
			return null;
		}
		
		TransactionTag txn = TransactionTag.getCurrent();
		if (txn == null) {
			return null;
		}
		
		String txDataSource = txn.getDatasource();
		// Returns null when there is no enclosing transaction tag, the tag has no datasource, or
		// no session was opened for that datasource.
		return (txDataSource == null) ? null : sessionMap.get(txDataSource);
	}
	
	@SuppressWarnings("unchecked")
	Map<String, Session> getORMSession() {
		// The remoting context wins only for calls through its CF-specific endpoint. Otherwise the
		// FusionContext map is used, and null is returned when neither context exists.
		RemotingContext rContext = RemotingContext.getCurrent();
        if (rContext != null && rContext.isCallthroughCFSpecificEndPoint()) {
            return rContext.getORMSession();
        }

        FusionContext fusionContext = FusionContext.getCurrent();

        if (fusionContext != null) {
            return  fusionContext.getORMSession();
        }

        return null;
	}
	
	/**
	 * This must pick the context with the same test as getORMSession, or a map stored by
	 * getSession would not be found on the next lookup.
	 */
	private void setORMSession(Map<String, Session> sessionMap) {
		RemotingContext rContext = RemotingContext.getCurrent();
        if (rContext != null && rContext.isCallthroughCFSpecificEndPoint()) {
           rContext.setORMSession(sessionMap);
        }
        else {
            FusionContext.getCurrent().setORMSession(sessionMap);
        }
	}
	
	/**
	 * Returns null when no configuration is current. Callers then either throw
	 * ORMNotConfiguredException or do nothing.
	 */
	private static String getORMDefaultDatasource() {
		HibernateConfiguration config = ConfigurationManager.getCurrentConfiguration();
		if (config != null) {
			return config.getDataSource();
		}
		return null;
	}
}
