package coldfusion.tagext.lang;

import coldfusion.server.ConfigMap;
import coldfusion.server.RegistryService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.Map;
import java.util.Vector;

/**
 * Description:  the RegistryService extension
 */
public class RegistryServiceImpl extends ServiceBase implements RegistryService
{
    private File           _rfile;
    private File           _configFile;
    private RegMgr         _rm = null;
    private boolean        _isDirtyBit = false;
    private int            _timeDelay = (60 * 1000);
    private boolean        _disabled = false;
    
    
    /**
     * @return true when the cross-platform registry is in use
     */
    public boolean isCrossPlatform()
    {
        return (!_disabled);
    }
    
    /**
     * Any failure to load a library, including an UnsatisfiedLinkError, is caught and reported as
     * false.
     */
    private boolean IsNativeRegistrySupportAvaible()
    {
        boolean rc = true;
        
            try
            {
                if (System.getProperty("os.arch").indexOf("ppc") != -1)
                    System.loadLibrary("CFXNeo_ppclinux64");
                else
                    System.loadLibrary("CFXNeo");
                System.loadLibrary("cfregistry");
            }
            catch (Throwable tLibraryProblem)
            {
                rc = false;
            }
        
        return rc;
    }
    
    // On Windows the service is disabled when the native registry libraries can be loaded
    public RegistryServiceImpl(File rfile, File config)
    {
        String os = System.getProperty("os.name");
        
        // Only on Windows is the native registry tried; when it loads, this service stays disabled
        // and its registry manager is never created.
        if (os.toUpperCase().startsWith("WINDOWS"))
        {
            if (IsNativeRegistrySupportAvaible()  )
            {
                _disabled = true;
            }
            else
            {
                _rfile= rfile;
                _configFile = config;
    
                _rm = RegMgr.getInstance();
                
                _disabled = false;
            }
        }
        else
        {
            _rfile= rfile;
            _configFile = config;
            _rm = RegMgr.getInstance();
            _disabled = false;
        }
    }
    
    public void   load()
        throws ServiceException
    {
        if (!_disabled)
        {
            // A missing or unreadable config, or a bad time_delay, silently keeps the default
            // delay and also skips scheduling the shutdown flush, but the registry is still
            // loaded.
            try
            {
                Vector v = (Vector)deserialize(_configFile);
                ConfigMap map = (ConfigMap)v.elementAt(0);
                Object obj = map.get("time_delay");
                int t = Integer.parseInt(obj.toString());
                // Delays at or below one minute are ignored, so the flush delay is never below the
                // 60000 ms default.
                if ( t > (60 * 1000) )  _timeDelay = t;
                SchedulerService ss = ServiceFactory.getSchedulerService();
                ss.scheduleForShutDown(new FlushRunner());
            }
            catch (Exception e) {}

            _rm.load(_rfile);
        }
    }
    public void   store()
        throws ServiceException
    {
        if (!_disabled)
            _rm.store(_rfile);
    }
    public void   stop()
        throws ServiceException
    {
        if (!_disabled)
            store();
    }

    public synchronized void clearDirtyBit()
    {
        _isDirtyBit = false;
    }

    public void flush()
    {
        // Errors while storing are swallowed so a scheduled flush cannot fail the scheduler.
        try { store(); } catch (Exception e) {}
    }

    /**
     * The dirty bit ensures at most one pending flush; further changes before it runs are saved by
     * that same flush.
     */
    private synchronized void scheduleFlush()
    {
        if (! _isDirtyBit)
        {
            _isDirtyBit = true;
            SchedulerService ss = ServiceFactory.getSchedulerService();
            ss.schedule(
                        new FlushRunner(),
                    System.currentTimeMillis() + _timeDelay);
        }
    }

    /* ------------------------------------------------
     * APIs
     */

    /**
     * Sets an entry in a registry
     *
     * @param branch registry path prefix
     * @param entry registry entry name
     * @param value registry entry value
     * @param type registry entry type
     */
    public void   set(String branch, String entry, String value, String  type)
    {
        _rm.set(branch, entry, value, type);
        scheduleFlush();
    }

    /**
     * Gets all the entries and branches in a registry
     *
     * @param branch node path prefix
     * @param type data type
     * @return A map of all of the data, or null if the branch is not found
     */
    public Map    getAll(String branch, String type)
    {
        Map m = null;

        // A missing branch yields null instead of an exception.
        try { m = _rm.getAll(branch, type);  } catch (NodeNotFoundException e) {}

        return m;
    }

    /**
     * Get a registry entry value
     *
     * @param branch node path prefix
     * @param entry registry entry name
     * @param type data type
     */
    public Object get(String branch, String entry, String type)
    {
        return _rm.get(branch, entry, type);
    }
    
    /**
     * Deletes an entry or branch in the registry
     *
     * @param branch node path prefix
     * @param entry registry entry name
     */
    public void   delete(String branch, String entry)
        throws RegistryException
    {
        try
        {
            _rm.delete(branch, entry);
            scheduleFlush();
        }
        catch (NodeNotFoundException e)
        {
             // Unlike getAll, a missing node on delete is reported to the caller.
             throw new RegistryException("Node Not Found");
        }
        
    }

    /**
     * Returns the registry contents as a Map.
     *
     */
    public Map dump()
    {
        return _rm.dump();
    }

    private class FlushRunner implements Runnable
    {
        public void run()
        {
            RegistryService rs = (RegistryService) ServiceFactory.getRegistryService();

            // The service is looked up again when the task runs; the dirty bit is cleared after
            // the store so the next change schedules a new flush.
            if (rs != null)
            {
                rs.flush();
                rs.clearDirtyBit();
            }
        }
    }

}
