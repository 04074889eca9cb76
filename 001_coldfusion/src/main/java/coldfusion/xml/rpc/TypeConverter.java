/*
 * Converts values in both directions between ColdFusion runtime types and the bean types used for
 * web-service calls. convertIn turns incoming beans, delegates, dates, maps, arrays and DOM
 * documents into components, queries, structs, arrays and XML objects, and convertOut does the
 * reverse. Both recurse through nested values and share an identity-keyed referenceMap: each
 * container is recorded before its children are converted, so a shared reference yields one result
 * and a cycle ends at the already-registered object. Any Throwable raised during conversion is
 * rethrown as a CFCInvocationException, and the short overloads take the page context from the
 * current FusionContext.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.ObjectDuplicator;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.ProtectedScope;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.sql.QueryTable;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.xml.XmlNodeList;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Document;

public class TypeConverter {

    public TypeConverter() {
    }

    public static Object convertIn(Object obj) throws CFCInvocationException {
        return convertIn(obj, new IdentityHashMap(), FusionContext.getCurrent().pageContext);
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, a byte[] is returned
     * as-is because its check comes before the generic array branch, which would otherwise turn it
     * into an Array of numbers. Anything unmatched, including null, is returned unchanged.
     */
    public static Object convertIn(Object obj, Map<Object, Object> referenceMap, NeoPageContext pc) throws CFCInvocationException {
        try {
            // A non-null entry means this exact instance was converted earlier in the same call
            // tree, possibly still being filled, so the same result object is reused.
            if(null != referenceMap.get(obj))
                return referenceMap.get(obj);
            if(obj instanceof CFComponentSkeleton)
            {
                CFComponentSkeleton skel = (CFComponentSkeleton)obj;
                String className = skel.getClass().getName();
                // The component is resolved from the skeleton's Java class name, and the proxy is
                // registered before its properties are converted so that a property pointing back
                // to this skeleton resolves to tp.
                TemplateProxy tp = TemplateProxyFactory.resolveName(className, pc);
                referenceMap.put(obj, tp);
                Iterator i = skel.props.keySet().iterator();
                do
                {
                    if(!i.hasNext())
                        break;
                    Object key = i.next();
                    Object val = skel.props.get(key);
                    tp.put(key, convertIn(val, referenceMap, pc));
                } while(true);
                return tp;
            }
            if(obj instanceof QueryBean)
            {
                QueryBean qbean = (QueryBean)obj;
                String collist[] = qbean.getColumnList();
                Object data[][] = qbean.getData();
                QueryTable query = new QueryTable(data.length, collist);
                referenceMap.put(obj, query);
                // Query rows and columns are 1-based, so data[0][0] is stored as row 1, column 1.
                for(int i = 0; i < data.length; i++)
                {
                    for(int j = 0; j < data[i].length; j++)
                        query.setField(i + 1, j + 1, convertIn(data[i][j], referenceMap, pc));

                }

                return query;
            }
            if(obj instanceof DocumentQueryBean)
            {
                DocumentQueryBean qbean = (DocumentQueryBean)obj;
                String collist[] = qbean.getColumnList();
                Object data[][] = qbean.getData();
                QueryTable query = new QueryTable(data.length, collist);
                referenceMap.put(obj, query);
                for(int i = 0; i < data.length; i++)
                {
                    for(int j = 0; j < data[i].length; j++)
                        query.setField(i + 1, j + 1, convertIn(data[i][j], referenceMap, pc));

                }

                return query;
            }
            if(obj instanceof Date)
                return new OleDateTime((Date)obj);
            if(obj instanceof XMLGregorianCalendar)
                return new OleDateTime(((XMLGregorianCalendar)obj).toGregorianCalendar().getTime());
            if(obj instanceof Calendar)
                return new OleDateTime(((Calendar)obj).getTime());
            // Any Map becomes a Struct with each value converted recursively, while keys are
            // copied unchanged.
            if(obj instanceof Map)
            {
                Struct s = new Struct();
                referenceMap.put(obj, s);
                Map map = (Map)obj;
                Iterator i = map.keySet().iterator();
                do
                {
                    if(!i.hasNext())
                        break;
                    Object key = i.next();
                    Object val = map.get(key);
                    s.put(key, convertIn(val, referenceMap, pc));
                } while(true);
                return s;
            }
            if(obj instanceof StructDelegate)
            {
                Struct s = new Struct();
                referenceMap.put(obj, s);
                StructDelegate map = (StructDelegate)obj;
                Iterator i = map.getEntries().iterator();
                do
                {
                    if(!i.hasNext())
                        break;
                    EntryDelegate entrty = (EntryDelegate)i.next();
                    Object val = entrty.getValue();
                    s.put(entrty.getKey(), convertIn(val, referenceMap, pc));
                } while(true);
                return s;
            }
            if(obj instanceof DocumentDelegate)
                return Cast._Xml(((DocumentDelegate)obj).getDocument());
            if(obj instanceof byte[])
                return obj;
            // Handles arrays of any component type, primitives included, through reflection, with
            // every element converted recursively.
            if(null != obj && obj.getClass().isArray())
            {
                Array cfarray = new Array();
                referenceMap.put(obj, cfarray);
                for(int i = 0; i < java.lang.reflect.Array.getLength(obj); i++)
                    cfarray.add(convertIn(java.lang.reflect.Array.get(obj, i), referenceMap, pc));

                return cfarray;
            }
            if(obj instanceof ArrayDelegate)
            {
                Object array[] = ((ArrayDelegate)obj).getArray();
                Array cfarray = new Array();
                referenceMap.put(obj, cfarray);
                for(int i = 0; i < array.length; i++)
                    cfarray.add(convertIn(array[i], referenceMap, pc));

                return cfarray;
            }
            if(obj instanceof Document)
                return Cast._Xml(obj);
            else
                return obj;
        }
        catch(Throwable t)
        {
            throw CFComponentSkeleton.__createCFCInvocationException(t);
        }
    }

    public static Object convertOut(Object obj) throws CFCInvocationException {
        ClassLoader cl = new BaseSkeletonClassLoader(null, FusionContext.getCurrent().pageContext);
        return convertOut(obj, cl);
    }

    public static Object convertOut(Object obj, ClassLoader cl) throws CFCInvocationException {
        return convertOut(obj, new IdentityHashMap(), FusionContext.getCurrent().pageContext, null, cl);
    }

    /**
     * The proxy argument only affects queries, where its metadata supplies the binding style; the
     * class loader must be able to load the generated skeleton classes for components.
     */
    public static Object convertOut(Object obj, Map<Object, Object> referenceMap, NeoPageContext pc, TemplateProxy proxy, ClassLoader cl) throws CFCInvocationException {
        try {
            // The scope is duplicated before conversion so that the rest of the method works on
            // the copy. If duplication fails, the error is logged and the original object is
            // converted instead.
            if(obj instanceof ProtectedScope)
            {
                try
                {
                    obj = ObjectDuplicator.duplicate(obj);
                }
                catch(Exception e)
                {
                    if(CFLogs.WEBSERVICE_LOG.isLoggingEnabled())
                        CFLogs.WEBSERVICE_LOG.error(RB.getString(TypeConverter.class, "ServiceProxy.DuplicationFailed"), e);
                }
            }
            if(null != referenceMap.get(obj))
                return referenceMap.get(obj);
            if(obj instanceof TemplateProxy)
            {
                TemplateProxy tp = (TemplateProxy)obj;
                AttributeCollection metadata = (AttributeCollection)tp.getMetadata();
                // The skeleton class is looked up by the safe Java form of the component's
                // metadata "name", and newInstance requires it to have an accessible no-argument
                // constructor.
                Class<?> clazz = cl.loadClass(SkeletonClassLoader.getSafeJavaName((String)metadata.get("name")));
                CFComponentSkeleton skel = (CFComponentSkeleton)clazz.newInstance();
                referenceMap.put(obj, skel);
                // The skeleton class is cached in the component metadata only the first time, so
                // an existing entry is never replaced.
                if(metadata.get("skeleton") == null)
                    metadata.put("skeleton", skel.getClass());
                skel.__setTemplateProxy(tp);
                skel.__setPageContext(pc);
                Iterator i = tp.keySet().iterator();
                do
                {
                    if(!i.hasNext())
                        break;
                    Object key = i.next();
                    Object val = tp.get(key);
                    skel.props.put(key, convertOut(val, referenceMap, pc, proxy, cl));
                } while(true);
                AttributeCollection descriptor = (AttributeCollection)tp.getMetadata();
                // Declared properties that are absent from the proxy's own keys are read from its
                // variables scope. For example, a property "id" set only as variables.id still
                // appears in skel.props.
                Object properties[] = (Object[])descriptor.get("properties");
                if(null != properties)
                {
                    for(int j = 0; j < properties.length; j++)
                    {
                        Map prop = (Map)properties[j];
                        String prop_name = (String)prop.get("name");
                        if(!skel.props.containsKey(prop_name))
                            skel.props.put(prop_name, convertOut(tp.getVariableScope().get(prop_name), referenceMap, pc, proxy, cl));
                    }

                }
                return skel;
            }
            if(obj instanceof QueryTable)
            {
                // The style defaults to an empty string, which selects QueryBean. Only a style
                // equal to "document", ignoring case, produces a DocumentQueryBean.
                String document = "";
                if(proxy != null)
                {
                    document = (String)((AttributeCollection)proxy.getMetadata()).get("style");
                } else
                {
                    // With no proxy, the style comes from the component metadata of the page
                    // currently being executed.
                    Map metadata = (AttributeCollection)MetadataUtils.getBasicComponentMetadata(new File(pc.getFusionContext().getPagePath()), pc, null);
                    if(metadata != null)
                        document = (String)metadata.get("style");
                }
                QueryTable table = (QueryTable)obj;
                if(document != null && document.equalsIgnoreCase("document"))
                {
                    DocumentQueryBean qbean = new DocumentQueryBean();
                    referenceMap.put(obj, qbean);
                    qbean.setColumnList(table.getColumnList());
                    qbean.setData(getData(table, referenceMap, pc, proxy, cl));
                    return qbean;
                }
                QueryBean qbean = new QueryBean();
                referenceMap.put(obj, qbean);
                qbean.setColumnList(table.getColumnList());
                qbean.setData(getData(table, referenceMap, pc, proxy, cl));
                return qbean;
            }
            // Only FastHashtable maps are converted here, into a plain HashMap with recursively
            // converted values. Other Map types fall through and are returned as they are.
            if(obj instanceof FastHashtable)
            {
                HashMap s = new HashMap();
                referenceMap.put(obj, s);
                Map map = (Map)obj;
                Iterator i = map.keySet().iterator();
                do
                {
                    if(!i.hasNext())
                        break;
                    Object key = i.next();
                    Object val = map.get(key);
                    s.put(key, convertOut(val, referenceMap, pc, proxy, cl));
                } while(true);
                return s;
            }
            if(obj instanceof Array)
            {
                Array array = (Array)obj;
                // The result array is sized from array.size() and filled in enumeration order.
                Object newarray[] = new Object[array.size()];
                referenceMap.put(obj, newarray);
                int i = 0;
                for(Enumeration e = array.elements(); e.hasMoreElements();)
                {
                    newarray[i] = convertOut(e.nextElement(), referenceMap, pc, proxy, cl);
                    i++;
                }

                return newarray;
            }
            if(obj instanceof Date)
            {
                // The Calendar uses the default time zone and locale, holding the same instant as
                // the Date.
                Calendar cal = Calendar.getInstance();
                cal.setTime((Date)obj);
                return cal;
            }
            if(obj instanceof XmlNodeList)
            {
                XmlNodeList nl = (XmlNodeList)obj;
                // Only the first node of the list is returned, and any later nodes are dropped.
                return ((Object) (nl.getFirstNode()));
            } else
            {
                return obj;
            }
        } catch(Throwable t) {
            throw CFComponentSkeleton.__createCFCInvocationException(t);
        }
    }

    /**
     * Copies the query into a row-major array using 1-based field access. Null fields stay null
     * without being converted, and for example a 3-row, 2-column table yields a 3x2 array.
     */
    private static Object[][] getData(QueryTable table, Map<Object,Object> referenceMap, NeoPageContext pc, TemplateProxy proxy, ClassLoader cl) throws CFCInvocationException
    {
        String collist[] = table.getColumnList();
        int count = table.getRecordCount();
        Object data[][] = new Object[count][collist.length];
        for(int i = 0; i < count; i++)
        {
            for(int j = 0; j < collist.length; j++)
            {
                data[i][j] = table.getField(i + 1, j + 1);
                if(data[i][j] != null)
                    data[i][j] = convertOut(data[i][j], referenceMap, pc, proxy, cl);
            }

        }

        return data;
    }
}
