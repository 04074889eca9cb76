package coldfusion.server;

import coldfusion.log.CFLogs;
import coldfusion.util.FastHashtable;

import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the server's services: life cycle, watched config files and their serialized form.
 * Config files are java.beans XML (XMLEncoder/XMLDecoder); a FastHashtable or ConfigMap is
 * written as its entries.
 */
public abstract class ServiceBase implements ConfigMapListener {

    /** How often the watched files of a started service are looked at, in milliseconds. */
    private static final long WATCH_PERIOD = 10000;

    /**
     * One timer thread, a daemon, is shared by the watch of every service. It is made on first use
     * under the class lock.
     */
    private static Timer watchTimer;

    /** Writes a FastHashtable (and so a ConfigMap) as "new" and one put per entry. */
    private static final PersistenceDelegate MAP_DELEGATE = new PersistenceDelegate() {
        // The copy is built with the class's public no-argument constructor, so every
        // FastHashtable subclass written this way needs one.
        protected Expression instantiate(Object oldInstance, Encoder out) {
            return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[0]);
        }

        // Entries are written in iteration order, and decoding replays the puts in that order.
        protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
            Iterator entries = ((Map) oldInstance).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                out.writeStatement(new Statement(oldInstance, "put", new Object[] { entry.getKey(), entry.getValue() }));
            }
        }
    };

    /** Resource bundle describing the config maps; built lazily by getResourceBundle(). */
    protected Map rb;

    /**
     * Files added after start are not watched until the next start, because startWatch takes its
     * snapshot then.
     */
    private final List watchFiles = new ArrayList();
    private boolean enableWatch = false;
    private TimerTask watchTask;
    /**
     * Volatile because the watch timer thread reads it while load and store set it. It is only
     * ever raised through Math.max, so an older file time cannot lower it.
     */
    private volatile long lastModified = 0;

    public ServiceBase() {
    }

    public void start() throws ServiceException {
        // load comes first. A failing load throws before any watch is scheduled.
        load();
        startWatch();
    }

    public void stop() throws ServiceException {
        stopWatch();
    }

    /** Reads the service's config; a service without one has nothing to read. */
    public void load() throws ServiceException {
    }

    /** Writes the service's config; a service without one has nothing to write. */
    public void store() throws ServiceException {
    }

    public synchronized void setWatchFile(File file) {
        watchFiles.add(file);
    }

    /** With watching on, a started service is told through filesModified when a watched file changes. */
    public synchronized void setEnableWatch(boolean enable) {
        // Turning watching on does not start it; that happens at the next start.
        enableWatch = enable;
        if (!enable) {
            stopWatch();
        }
    }

    /** The modification time of the config file last read or written by this service. */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Told which watched files changed on disk. A change newer than what this service last read
     * or wrote reloads it.
     */
    public void filesModified(List files) {
        Iterator i = files.iterator();
        while (i.hasNext()) {
            // A file time equal to or older than the last read or write is this service's own
            // doing and does not reload. A deleted file reads as time 0 and so never reloads.
            if (((File) i.next()).lastModified() > getLastModified()) {
                try {
                    load();
                } catch (ServiceException e) {
                    CFLogs.SERVER_LOG.error(e);
                }
                // One reload covers every changed file.
                return;
            }
        }
    }

    private synchronized void startWatch() {
        // The watchTask check keeps a repeated start from scheduling a second check.
        if (!enableWatch || watchTask != null || watchFiles.isEmpty()) {
            return;
        }
        // These are the file times at start. A file counts as changed whenever its time differs,
        // whether later or earlier.
        final Map seen = new HashMap();
        Iterator i = watchFiles.iterator();
        while (i.hasNext()) {
            File f = (File) i.next();
            seen.put(f, Long.valueOf(f.lastModified()));
        }
        watchTask = new TimerTask() {
            public void run() {
                List changed = new ArrayList();
                Iterator entries = seen.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    long time = ((File) entry.getKey()).lastModified();
                    if (time != ((Long) entry.getValue()).longValue()) {
                        // The new time is kept, so each change is reported once.
                        entry.setValue(Long.valueOf(time));
                        changed.add(entry.getKey());
                    }
                }
                if (!changed.isEmpty()) {
                    try {
                        filesModified(changed);
                    } catch (RuntimeException e) {
                        CFLogs.SERVER_LOG.error(e);
                    }
                }
            }
        };
        synchronized (ServiceBase.class) {
            if (watchTimer == null) {
                watchTimer = new Timer("config file watcher", true);
            }
            // The first check comes one period after start, then one every 10000 ms.
            watchTimer.schedule(watchTask, WATCH_PERIOD, WATCH_PERIOD);
        }
    }

    private synchronized void stopWatch() {
        if (watchTask != null) {
            // A cancelled TimerTask cannot be scheduled again, so it is dropped and startWatch
            // makes a new one.
            watchTask.cancel();
            watchTask = null;
        }
    }

    public Map getResourceBundle() {
        // Empty until filled. Later calls get the same map.
        if (rb == null) {
            rb = new HashMap();
        }
        return rb;
    }

    /** Binds every ConfigMap held in the map to this service under the given name. */
    protected void initMap(ConfigMap map, String name) {
        // Only the map's direct values are bound; a ConfigMap nested deeper is not.
        Iterator values = map.values().iterator();
        while (values.hasNext()) {
            Object value = values.next();
            if (value instanceof ConfigMap) {
                ((ConfigMap) value).init(this, name);
            }
        }
    }

    /** The file is written only once the whole config has been encoded. */
    protected void serialize(Object config, File file) {
        // XMLEncoder reports failures to its listener instead of throwing. They are gathered here,
        // and the first one is thrown.
        final List failures = new ArrayList();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encoding goes to memory first, so a config that fails to encode leaves the file as it
        // was.
        XMLEncoder encoder = new XMLEncoder(bytes) {
            public PersistenceDelegate getPersistenceDelegate(Class<?> type) {
                // isAssignableFrom lets subclasses, ConfigMap among them, use MAP_DELEGATE too.
                if (type != null && FastHashtable.class.isAssignableFrom(type)) {
                    return MAP_DELEGATE;
                }
                return super.getPersistenceDelegate(type);
            }
        };
        encoder.setExceptionListener(new ExceptionListener() {
            public void exceptionThrown(Exception e) {
                failures.add(e);
            }
        });
        encoder.writeObject(config);
        // close flushes the rest of the XML; bytes is incomplete before it.
        encoder.close();
        if (!failures.isEmpty()) {
            throw new ServiceRuntimeException("unable to write " + file, (Exception) failures.get(0));
        }
        try {
            // Files.write replaces the whole file, truncating what was there.
            Files.write(file.toPath(), bytes.toByteArray());
        } catch (IOException e) {
            throw new ServiceRuntimeException(e);
        }
        // Recording the written file's time keeps the watch from reloading this service's own
        // write.
        lastModified = Math.max(lastModified, file.lastModified());
    }

    protected Object deserialize(File file) throws ServiceException {
        final List failures = new ArrayList();
        ExceptionListener listener = new ExceptionListener() {
            public void exceptionThrown(Exception e) {
                failures.add(e);
            }
        };
        try (InputStream in = new FileInputStream(file);
                XMLDecoder decoder = new XMLDecoder(in, null, listener, ServiceBase.class.getClassLoader())) {
            // A file holding no object makes readObject throw ArrayIndexOutOfBoundsException,
            // which becomes a ServiceException below.
            Object config = decoder.readObject();
            // XMLDecoder reports errors to the listener and may still return an object. Any such
            // object is dropped here.
            if (!failures.isEmpty()) {
                throw new ServiceException((Exception) failures.get(0));
            }
            lastModified = Math.max(lastModified, file.lastModified());
            return config;
        } catch (IOException | RuntimeException e) {
            throw new ServiceException(e);
        }
    }

    protected void debug(String message) {
        CFLogs.SERVER_LOG.debug(message);
    }

    protected void warning(String message) {
        CFLogs.SERVER_LOG.warn(message);
    }

    /**
     * Every change to a ConfigMap stores the whole config.
     */
    public void mapModified() {
        storeChange();
    }

    public void mapModified(ConfigMap map, Object key) {
        storeChange();
    }

    public void mapModified(ConfigMap map, Object key, Object value) {
        storeChange();
    }

    private void storeChange() {
        try {
            store();
        } catch (ServiceException ex) {
            // The listener methods cannot throw checked exceptions, so a failed store reaches
            // whoever changed the map unchecked.
            throw new ServiceRuntimeException(ex);
        }
    }
}
