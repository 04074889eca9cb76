package coldfusion.tagext.net.websocket.messaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.websocket.Session;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;

/**
 * The websocket channels of an application, and the clients connected to the websocket server.
 *
 * A client sends JSON text messages: {"type":"subscribe","appName":A,"channel":C,"customOptions":{...}},
 * {"type":"unsubscribe","channel":C} and {"type":"publish","channel":C,"data":D}; each is answered with
 * {"type":"response","reqType":TYPE,"code":0 (or -1 with the error in "msg"),"msg":...,"clientid":ID}.
 * A client's first subscription binds it to that application. A channel is one of the application's
 * channels ("c1") or a sub-channel of one ("c1.a.b"); a message published to a channel reaches the
 * subscribers of that channel and of the channels above it as {"type":"data","channelname":C,
 * "data":D,"publisherid":ID (for a client's publish)}. The channel's listener component decides
 * (allowSubscribe(subscriberInfo), allowPublish(publisherInfo) for a client's publish, see publish)
 * and is told of each unsubscribe (afterUnsubscribe); the subscriber and publisher information is
 * the client's customOptions with its "clientid".
 */
public class ChannelManager {

    /**
     * Keyed by the lower-cased name, so "MyApp" and "myapp" share one manager.
     */
    private static final Map<String, ChannelManager> managers = new ConcurrentHashMap<String, ChannelManager>();
    /**
     * Holds the clients of every application. Each client's manager field says which application
     * it belongs to.
     */
    private static final Map<String, Client> clients = new ConcurrentHashMap<String, Client>();
    /**
     * Client ids count up from 1 for as long as the server runs.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    private final String appName;
    /** The channels and their listeners. */
    private final Map<String, TemplateProxy> channels = Collections.synchronizedMap(new HashMap<String, TemplateProxy>());

    private ChannelManager(String appName) {
        this.appName = appName;
    }

    public static ChannelManager getInstance(String appName) {
        String key = appName.toLowerCase();
        ChannelManager m = managers.get(key);
        if (m == null) {
            // putIfAbsent followed by get gives racing callers the same instance; a losing new
            // instance is dropped. The name keeps the case used by the first caller.
            managers.putIfAbsent(key, new ChannelManager(appName));
            m = managers.get(key);
        }
        return m;
    }

    /** The channel manager of the application, or null when it has no channels. */
    public static ChannelManager findInstance(String appName) {
        return appName == null ? null : managers.get(appName.toLowerCase());
    }

    /**
     * Drops the channels of the application (they are set up again when it starts or its settings
     * change); its clients keep their subscriptions, served again once their channels are back.
     */
    public static void clearApplicationData(String appName) {
        ChannelManager m = findInstance(appName);
        if (m != null)
            m.channels.clear();
    }

    public void initializeChannel(ServletContext context, String appName, String channelName, TemplateProxy listener) {
        // Putting a channel name again replaces its listener.
        channels.put(channelName, listener);
    }

    /** The application's channels and the sub-channels that have subscribers, sorted. */
    public List getChannels() {
        TreeSet names;
        // Iterating a synchronizedMap's key set must hold the map's lock.
        synchronized (channels) {
            names = new TreeSet(channels.keySet());
        }
        for (Iterator i = clients.values().iterator(); i.hasNext();) {
            Client c = (Client) i.next();
            // Adds sub-channels that only subscribers know of, counting only this application's
            // clients.
            if (c.manager == this)
                names.addAll(c.subscriptions.keySet());
        }
        return new ArrayList(names);
    }

    /** The subscriber information (with "clientid") of each subscriber of the channel. */
    public List getSubscribers(String channel) {
        // Only exact subscribers of the channel are listed, not those of its sub-channels.
        checkChannel(channel);
        List list = new ArrayList();
        for (Iterator i = clients.values().iterator(); i.hasNext();) {
            Client c = (Client) i.next();
            Struct info = c.manager == this ? (Struct) c.subscriptions.get(channel) : null;
            if (info != null)
                list.add(info);
        }
        return list;
    }

    /**
     * Sends the message to the subscribers of the channel and of the channels above it, through the
     * channel's listener: beforePublish(message, publisherInfo) gives the message sent, then for each
     * subscriber canSendMessage(message, subscriberInfo, publisherInfo) decides and
     * beforeSendMessage(message, subscriberInfo) gives what that subscriber receives.
     */
    public void publish(String channel, Object message, Struct publisherInfo, String publisherId) {
        checkChannel(channel);
        Struct publisher = new Struct();
        // A copy, so the caller's struct is not changed. The publisher id overrides any "clientid"
        // in it.
        if (publisherInfo != null)
            publisher.putAll(publisherInfo);
        if (publisherId != null)
            publisher.put("clientid", publisherId);
        // beforePublish runs once, and its result is the message every subscriber is checked
        // against.
        message = call(channel, "beforePublish", new Object[] { message, publisher }, message);
        for (Iterator i = clients.values().iterator(); i.hasNext();) {
            Client c = (Client) i.next();
            if (c.manager != this)
                continue;
            // Walks up from "c1.a.b" to "c1.a" to "c1". The break after the first subscription
            // found means a client subscribed to both "c1" and "c1.a" gets the message once,
            // judged by its closest subscription.
            for (String ch = channel; ch != null; ch = ch.lastIndexOf('.') < 0 ? null : ch.substring(0, ch.lastIndexOf('.'))) {
                Struct info = (Struct) c.subscriptions.get(ch);
                if (info == null)
                    continue;
                if (Cast._boolean(call(channel, "canSendMessage", new Object[] { message, info, publisher }, Boolean.TRUE))) {
                    Struct data = new Struct();
                    data.put("type", "data");
                    // The channel that was published to, not the one the subscriber named.
                    data.put("channelname", channel);
                    data.put("data", call(channel, "beforeSendMessage", new Object[] { message, info }, message));
                    if (publisherId != null)
                        data.put("publisherid", publisherId);
                    c.send(JSONUtils.serializeJSON(data, JSONUtils.ROW_QUERY_FORMAT, false, false));
                }
                break;
            }
        }
    }

    /**
     * Calls the method of the listener of the channel (of the channel above, for a sub-channel); the
     * default when the channel has no listener or the listener no such method.
     */
    private Object call(String channel, String method, Object[] args, Object dflt) {
        int dot = channel.indexOf('.');
        // Sub-channels use the listener of their top channel: "c1.a.b" uses the listener of "c1".
        TemplateProxy listener = channels.get(dot < 0 ? channel : channel.substring(0, dot));
        // A listener without the method is not an error; the default stands in.
        if (listener == null || !(listener.get(method) instanceof UDFMethod))
            return dflt;
        FusionContext fc = FusionContext.getCurrent();
        if (fc != null && fc.pageContext == null) {
            // a client's message: the listener runs in a page context of this thread, as clients call it
            // at once; the message's FusionContext keeps its request
            javax.servlet.http.HttpServletRequest request = fc.request;
            javax.servlet.http.HttpServletResponse response = fc.response;
            NeoPageContext pc = new NeoPageContext();
            pc.initializeThread(listener.page.pageContext, new java.io.StringWriter(), new Struct(), new Struct());
            pc.setPage(listener.page.copy(pc));
            fc.request = request;
            fc.response = response;
        }
        try {
            return listener.invoke(method, args, fc == null ? null : fc.pageContext);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new ApplicationException(t);
        }
    }

    /** A channel is one of the application's or a sub-channel of one. */
    private void checkChannel(String channel) {
        int dot = channel == null ? -1 : channel.indexOf('.');
        // Only the part before the first dot must be a channel, so "c1.anything" passes once "c1"
        // exists. A null channel throws rather than failing on a null.
        if (channel == null || !channels.containsKey(dot < 0 ? channel : channel.substring(0, dot)))
            throw new ChannelNotFoundException(appName, channel);
    }

    /** The connected client of that id, or null. */
    public static Client getClient(String clientId) {
        return clientId == null ? null : clients.get(clientId);
    }

    public static void open(Session session) {
        Client c = new Client(String.valueOf(ids.incrementAndGet()), session);
        // Stored on the session so that receive and close find the client.
        session.getUserProperties().put(Client.class.getName(), c);
        clients.put(c.id, c);
    }

    /** A client that goes away unsubscribes from its channels. */
    public static void close(Session session) {
        Client c = (Client) session.getUserProperties().get(Client.class.getName());
        if (c == null)
            return;
        // Removed first so that publishes during the unsubscribes no longer reach it.
        clients.remove(c.id);
        // the listener runs in a page context of this thread, as clients that go away at once call it
        FusionContext previous = FusionContext.setCurrent(clientContext(c.id));
        for (Iterator i = c.subscriptions.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Each subscription is removed before its listener hears of it. A failing
            // afterUnsubscribe is logged and the rest still run.
            i.remove();
            try {
                // A client with subscriptions always has a manager, since subscribe sets it before
                // adding one.
                c.manager.call((String) e.getKey(), "afterUnsubscribe", new Object[] { e.getValue() }, null);
            } catch (RuntimeException ex) {
                CFLogs.SERVER_LOG.error(ex);
            }
        }
        FusionContext.setCurrent(previous);
    }

    /**
     * The context the listener's functions run in for this client: WSSendMessage answers it; no HTTP
     * request comes with a client's message, so they see one without headers, attributes or parameters.
     */
    private static FusionContext clientContext(String clientId) {
        FusionContext fc = new FusionContext();
        fc.setWsClientId(clientId);
        // Methods returning an Enumeration give an empty one. Those returning a primitive give its
        // default value: a new one-element array of that type holds 0 or false. All others give
        // null.
        fc.request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(ChannelManager.class.getClassLoader(),
                new Class[] { javax.servlet.http.HttpServletRequest.class }, (proxy, m, args) -> m.getReturnType() == java.util.Enumeration.class
                        ? java.util.Collections.emptyEnumeration() : m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                        ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.getReturnType(), 1), 0) : null);
        return fc;
    }

    /** Carries out a client's request and answers it. */
    public static void receive(Session session, String text) {
        Client c = (Client) session.getUserProperties().get(Client.class.getName());
        Struct answer = new Struct();
        answer.put("type", "response");
        answer.put("clientid", c.id);
        FusionContext previous = FusionContext.setCurrent(clientContext(c.id));
        try {
            // JSON that is not an object fails the cast with a runtime exception, which is
            // answered with code -1.
            Map request = (Map) JSONUtils.deserializeJSON(text, true, false);
            // A missing type becomes "null", which is answered as an unknown request.
            String type = String.valueOf(request.get("type"));
            answer.put("reqType", type);
            String channel = (String) request.get("channel");
            if (type.equals("subscribe")) {
                String app = (String) request.get("appName");
                ChannelManager m = findInstance(app);
                // A client bound to one application cannot subscribe to another's channels.
                if (m == null || (c.manager != null && c.manager != m))
                    throw new ChannelNotFoundException(app, channel);
                m.checkChannel(channel);
                Struct info = new Struct();
                if (request.get("customOptions") instanceof Map)
                    info.putAll((Map) request.get("customOptions"));
                // Set after the options are copied, so a client cannot choose its own "clientid".
                info.put("clientid", c.id);
                if (!Cast._boolean(m.call(channel, "allowSubscribe", new Object[] { info }, Boolean.TRUE)))
                    throw new RefusedException(type, channel);
                // The client is bound only once allowSubscribe agrees. Subscribing again replaces
                // the subscriber information.
                c.manager = m;
                c.subscriptions.put(channel, info);
            } else if (type.equals("unsubscribe")) {
                // Unsubscribing from a channel the client is not subscribed to is an error. The
                // listener is told only after removal.
                Struct info = channel == null ? null : (Struct) c.subscriptions.remove(channel);
                if (info == null)
                    throw new ChannelNotFoundException(c.manager == null ? null : c.manager.appName, channel);
                c.manager.call(channel, "afterUnsubscribe", new Object[] { info }, null);
            } else if (type.equals("publish")) {
                // Publishing needs an earlier subscription to bind the client to an application,
                // though not to this channel.
                if (c.manager == null)
                    throw new ChannelNotFoundException(null, channel);
                c.manager.checkChannel(channel);
                Struct info = new Struct();
                if (request.get("customOptions") instanceof Map)
                    info.putAll((Map) request.get("customOptions"));
                info.put("clientid", c.id);
                if (!Cast._boolean(c.manager.call(channel, "allowPublish", new Object[] { info }, Boolean.TRUE)))
                    throw new RefusedException(type, channel);
                // A publisher subscribed to the channel receives its own message too, before this
                // request's answer.
                c.manager.publish(channel, request.get("data"), info, c.id);
            } else {
                throw new UnknownRequestException(type);
            }
            answer.put("code", 0);
            answer.put("msg", "ok");
        } catch (RuntimeException e) {
            answer.put("code", -1);
            answer.put("msg", String.valueOf(e.getMessage()));
        } finally {
            FusionContext.setCurrent(previous);
        }
        c.send(JSONUtils.serializeJSON(answer, JSONUtils.ROW_QUERY_FORMAT, false, false));
    }

    /** A client connected to the websocket server. */
    public static class Client {
        public final String id;
        private final Session session;
        /**
         * Set on the thread handling the client's message and read on threads publishing to it.
         */
        private volatile ChannelManager manager;
        /** The subscribed channels with each one's subscriber information. */
        private final Map subscriptions = new ConcurrentHashMap();

        Client(String id, Session session) {
            this.id = id;
            this.session = session;
        }

        /** Sends a text message; a client that went away is dropped. */
        public synchronized void send(String text) {
            try {
                session.getBasicRemote().sendText(text);
            } catch (IOException | IllegalStateException e) {
                clients.remove(id);
            }
        }
    }

    public static class ChannelNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ChannelNotFoundException(String appName, String channel) {
            msg = "The channel " + channel + " is not defined in the application " + appName + ".";
        }
    }

    public static class RefusedException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public RefusedException(String request, String channel) {
            msg = "The listener of the channel " + channel + " refused the " + request + ".";
        }
    }

    public static class UnknownRequestException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public UnknownRequestException(String type) {
            msg = "Unknown websocket request " + type + ".";
        }
    }
}
