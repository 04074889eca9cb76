/*
 * Exposes ORM operations on top of Hibernate sessions: save, load by key, criteria or example,
 * reload, delete, merge, HQL execution, second-level cache eviction and creating new entity
 * instances. Most operations resolve a component name or object to a mapped entity name through
 * the shared configuration, look up that entity's datasource, and take a session for that
 * datasource from the singleton session manager. Hibernate failures are mostly wrapped in
 * application exceptions, and save, delete and merge discard the session before rethrowing. A
 * static initializer registers one nested listener for transaction, request and thread events. On
 * each event it finds the current persistence manager and forwards the event so sessions are
 * flushed, cleared or closed at commit, rollback, savepoint and request end.
 */
package coldfusion.orm.hibernate;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.orm.EntityMappingNotFoundException;
import coldfusion.orm.ORMProvider;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistenceManager;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestEventListener;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TransactionEventListener;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.thread.CFThreadEventListener;
import coldfusion.util.RuntimeWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Example;
import org.hibernate.engine.query.spi.HQLQueryPlan;
import org.hibernate.engine.query.spi.ParameterMetadata;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

public class HibernatePersistenceManager
    implements PersistenceManager {

  /**
   * The configuration is the source of entity names, datasources, component metadata and session
   * factories for every operation below.
   */
  public HibernatePersistenceManager(HibernateConfiguration config)
  {
    this.config = config;
  }

  public void save(Object obj)
  {
    save(obj, false);
  }

  /**
   * With insert true the object goes through session.save, which always schedules an insert;
   * otherwise saveOrUpdate lets Hibernate choose insert or update from the object's state.
   */
  public void save(Object obj, boolean insert)
  {
    if (insert)
      save(obj, SAVE);
    else
      save(obj, SAVEUPDATE);
  }


  /**
   * The state code picks the Hibernate call; a value outside the three constants reaches the
   * default branch and does nothing.
   */
  private void save(Object obj,  int state)   {
    // getEntityNameForCFC throws when the object has no component name at all, so a null here
    // means the component exists but has no entity mapping.
    String entityName = getEntityNameForCFC(obj);
    if (entityName == null)
      throw new EntityMappingNotFoundException(ORMUtils.getCFCName(obj));

    String datasource = config.getDataSource(entityName);
    Session session = sessionManager.getSession(datasource);
    try
    {
      switch (state)
      {
        case SAVE :
          session.save(entityName, obj);
          break;
        case UPDATE :
          session.update(entityName, obj);
          break;
        case SAVEUPDATE :
          session.saveOrUpdate(entityName, obj);
          break;
        default :
          break;
      }
    }
    catch (HibernateException e)
    {
      // The session that raised the error is handed back to the session manager to be discarded
      // before the error is wrapped and rethrown.
      sessionManager.discardSession(session);
      throw new HibernateSessionException(e);
    }
  }

  /**
   * Builds the HQL "from <entity>" with no filter, so every row of the entity is returned; a
   * component mapped to entity Artist yields "from Artist".
   */
  public List load(String componentName)
  {
    String entityName = getEntityName(componentName);
    String datasource = config.getDataSource(entityName);

    Session session = sessionManager.getSession(datasource);
    String hql = "from " + entityName;
    Query query = session.createQuery(hql);
    try
    {
      return query.list();
    }
    catch (HibernateException e)
    {
      throw new EntityLoadException(e);
    }
  }

  /**
   * Uses the exact-name lookup and turns a missing mapping into EntityMappingNotFoundException, so
   * callers never receive null.
   */
  private String getEntityName(String componentName)
  {
    String entityName = config.getExactEntityName(componentName);
    if (entityName == null)
      throw new EntityMappingNotFoundException(componentName);
    return entityName;
  }

  /**
   * The id is first converted to the entity's identifier form; session.get returns null when no
   * row has that key.
   */
  public Object loadByPK(String componentName, Object id)
  {
    String entityName = getEntityName(componentName);

    id = getIdObject(entityName, id);

    String datasource  = config.getDataSource(entityName);
    Session session = sessionManager.getSession(datasource);

    try
    {
      return session.get(entityName, (Serializable)id);
    }
    catch (HibernateException e)
    {
      throw new HibernateSessionException(e);
    }
  }

  /**
   * For a composite key the id must be a map; each key is translated to its primary-key field
   * name, its value converted to that property's type, and the result returned as a new map. For a
   * single key a one-entry map is unwrapped if its key is a primary-key field, then the value is
   * converted to the identifier class Hibernate reports. Example: for an identifier type returning
   * Long, {ID: "42"} is unwrapped to "42" and passed to getTypedValue with Long.class.
   */
  private Object getIdObject(String entityName, Object id)
  {
    CFCMetadataImpl cfcMetadata  = (CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);

    if (cfcMetadata.hasCompositePrimaryKey())
    {
      if (!(id instanceof Map))
        throw new InvalidPKObjectException();

      Map<String, Object> map = (Map)id;
      // Keys are copied to an array first; any key that is not a primary-key field raises
      // InvalidPKObjectException.
      String[] pkFields = map.keySet().toArray(new String[] {});
      HashMap<String, Object> keyMap = new  HashMap();
      for (String pkField : pkFields)
      {
        String pkFieldName  = cfcMetadata.getPKFieldName(pkField);
        if (pkFieldName == null)
          throw new InvalidPKObjectException();
        Class typeClass = cfcMetadata.getPropertyType(pkField);
        Object typedValue = ORMUtils.getTypedValue(map.get(pkField), typeClass);
        keyMap.put(pkFieldName, typedValue);
      }

      return keyMap;
    }
    else
    {
      if (id instanceof Map)
      {
        Map<String, Object> map = (Map)id;
        String[] pkfields = map.keySet().toArray(new String[] {});
        // A map with zero or several entries cannot name a single key and is rejected.
        if (pkfields.length != 1)
           throw new InvalidPKObjectException();

        String pkfield = pkfields[0];
        if (! cfcMetadata.isPKField(pkfield))
          throw new InvalidPKObjectException();

        id = map.get(pkfield);
      }

      String datasource = config.getDataSource(entityName);
      ClassMetadata metaData = config.getSessionFactory(datasource).getClassMetadata(entityName);

      Class idClass = metaData.getIdentifierType().getReturnedClass();
      return ORMUtils.getTypedValue(id, idClass);
    }
  }

  /**
   * True only when the map has exactly as many entries as there are primary-key fields and every
   * key is a primary-key field. With key field id, {id: 5} passes, while {id: 5, name: "x"} fails
   * on size and a null map returns false.
   */
  private boolean isIDObject(String componentName, Map nameVsValue)
  {
    String entityName = getEntityName(componentName);

    CFCMetadataImpl cfcMetadata  = (CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);
    List<String> pkFieldNames = cfcMetadata.getPKFieldNames();

    if (nameVsValue == null || pkFieldNames == null
            || pkFieldNames.size() !=  nameVsValue.size())
      return false;

    for (Object propNameObj : nameVsValue.keySet())
    {
      String propName = (String)propNameObj;
      if (! cfcMetadata.isPKField(propName))
        return false;
    }
    return true;
  }
  
  public List load(String componentName, Map nameVsValue)
  {
    return (List)load(componentName, nameVsValue, false);
  }

  /**
   * A filter made of exactly the primary key is served by loadByPK instead of a criteria query; in
   * list mode the result is wrapped in a list of zero or one elements so the return shape matches
   * the criteria path.
   */
  public Object load(String componentName, Map nameVsValue, boolean unique)
  {
    if (isIDObject(componentName, nameVsValue))
    {
      Object obj = loadByPK(componentName, nameVsValue);
   
      if (unique) 
        return obj;      
      
      List list = new ArrayList(1);
      if (obj != null)
        list.add(obj);
      return list;
    }
   return load(componentName, nameVsValue, null, null, unique);
  }

  public List load(String componentName, Map nameVsValue, String orderBy, Map options)
  {
    return (List)load(componentName, nameVsValue, orderBy, options, false);
  }

  /**
   * Translates the property filter, order and options into a Hibernate Criteria through
   * CriteriaBuilder. In unique mode Hibernate's uniqueResult raises an error when more than one
   * row matches, which surfaces as EntityLoadException.
   */
  public Object load(String componentName, Map nameVsValue, String orderBy, Map options, boolean unique)
  {    
    String entityName = getEntityName(componentName);
    CFCMetadataImpl cfcMetadata  = (CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);

    CriteriaBuilder criteriaBuilder = new CriteriaBuilder(cfcMetadata, config.getDataSource(entityName));
    if (nameVsValue != null)
      criteriaBuilder.addFields(nameVsValue);

    if (orderBy != null && orderBy.length() > 0)
    {
      boolean ignoreCase = false;
      if (options != null)
      {
        // Case-insensitive ordering is on only when the ignorecase option is the string "true" or
        // "yes" in any letter case; any other value leaves it off.
        String ignoreStr = (String)options.get(IGNORECASE);
        ignoreCase = (ignoreStr != null && (ignoreStr.equalsIgnoreCase("true") ||
                ignoreStr.equalsIgnoreCase("yes")));
      }
      criteriaBuilder.addOrderBy(orderBy, ignoreCase);
    }

    if (options != null)
        criteriaBuilder.addOptions(options);

    Criteria criteria = criteriaBuilder.getCriteria();
    try
    {
      if(unique)
        return criteria.uniqueResult();
      else
        return criteria.list();     
    }
    catch (HibernateException e)
    {
      throw new EntityLoadException(e);
    }
  }

  public List loadByExample(Object obj)
  {
      return (List)loadByExample(obj, null, "excludeNull", false);
  }
  public Object loadByExample(Object obj, boolean unique)
  {
     return loadByExample(obj, null, "excludeNull", unique);
  }
  public Object loadByExample(Object obj, String option, boolean unique)
  {
     return loadByExample(obj, null, option, unique);
  }

  public List loadByExample(Object obj, List excludeFields)
  {
    return (List)loadByExample(obj, excludeFields, "excludeNull", false);
  }

  /**
   * For a persistent component the criteria come from CriteriaBuilder with its entity metadata;
   * for a plain Java object they come from the default session on the object's class. Null and
   * non-persistent component proxies are rejected. The option string "all" keeps null properties
   * in the match, "excludeNullZero" also drops zero values, and anything else keeps Hibernate's
   * default of ignoring nulls.
   */
  public Object loadByExample(Object obj, List excludeFields, String option, boolean unique)
  {
    Criteria criteria = null;
    CFCMetadataImpl cfcMetadata = null;

    if (obj instanceof PersistentTemplateProxy)
    {
        PersistentTemplateProxy cfc = (PersistentTemplateProxy)obj;

        String cfcName = cfc.getName();
        String entityName = config.getEntityName(cfcName);
        if (entityName == null)
            throw new EntityMappingNotFoundException(cfcName);

        cfcMetadata  = (CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);

        String datasource  = config.getDataSource(entityName);

        CriteriaBuilder builder = new CriteriaBuilder(cfcMetadata, datasource);
        // check pk fields
        List<String> pkFieldNames = cfcMetadata.getPKFieldNames();

        // Hibernate's Example criterion ignores identifier properties, so any primary-key values
        // set on the component are added as explicit equality fields here.
        if (pkFieldNames != null)
        {
            for (String pkField : pkFieldNames)
            {
                Object value = cfc.getProperty(pkField);
                if (value != null)
                    builder.addField(pkField, value);
            }
        }

        criteria = builder.getCriteria();
    }
    else if (obj == null || obj instanceof TemplateProxy)
    {
      throw new ObjectNotPersistentException();
    }
    else
    {
      // No datasource is passed, so a plain Java object is always queried through the session
      // manager's default session.
      Session session = sessionManager.getSession();
      criteria = session.createCriteria(obj.getClass());
    }

    Example criterion = Example.create(obj);
    if ("all".equalsIgnoreCase(option))
      criterion.excludeNone();
    else if ("excludeNullZero".equalsIgnoreCase(option))
      criterion.excludeZeroes();

    if (excludeFields != null)
    {
      for (Object field : excludeFields)
      {
        // For components the excluded names are translated to mapped property names through the
        // metadata; for plain objects they are used as given.
        String propertyName = (cfcMetadata != null)?
            cfcMetadata.getPropertyName((String)field):(String)field;
         criterion.excludeProperty(propertyName);
      }
    }
    criteria.add(criterion);
    try
    {
       if (unique)
          return criteria.uniqueResult();
       else
          return criteria.list();
    }
    catch (HibernateException e)
    {
        throw new EntityLoadException(e);
    }
  }

  /**
   * Only an object already attached to its datasource's session is refreshed from the database.
   * When the coldfusion.flexormbatch.invoke system property is true, a detached object is left as
   * is without an error; otherwise TransientObjectReloadException is thrown.
   */
  public void reload(Object obj)
  {
      String entityName = getEntityNameForCFC(obj);
      if (entityName == null)
          throw new EntityMappingNotFoundException(ORMUtils.getCFCName(obj));

      String datasource  = config.getDataSource(entityName);
      Session session = sessionManager.getSession(datasource);

      if (session.contains(obj))
        session.refresh(obj);
      else if (Boolean.getBoolean("coldfusion.flexormbatch.invoke"))
      {
        if(session.contains(obj))
          session.refresh(obj);
      }
      else
        throw new TransientObjectReloadException();
  }


  /**
   * Unlike save, the original HibernateException is rethrown without wrapping after the session is
   * discarded.
   */
  public void delete(Object obj)
  {
    String entityName = getEntityNameForCFC(obj);
    if (entityName == null)
      throw new EntityMappingNotFoundException(ORMUtils.getCFCName(obj));

    String datasource = config.getDataSource(entityName);
    Session session = sessionManager.getSession(datasource);

    try
    {
      session.delete(entityName, obj);
    }
    catch (HibernateException e)
    {
      sessionManager.discardSession(session);
      throw e;
    }
  }

  /**
   * Returns the instance that Hibernate's merge attaches to the session; the argument itself is
   * not attached.
   */
  public Object merge(Object obj)
  {
      String entityName = getEntityNameForCFC(obj);
      if (entityName == null)
          throw new EntityMappingNotFoundException(ORMUtils.getCFCName(obj));

      String datasource = config.getDataSource(entityName);
      Session session = sessionManager.getSession(datasource);

      try
      {
          return  session.merge(entityName, obj);
      }
      catch(HibernateException e)
      {
          sessionManager.discardSession(session);
          throw e;
      }
  }

  /**
   * All three query entry points funnel into executeHQL, and the runtime type of the params
   * argument, null, List or Map, decides between no parameters, positional parameters and named
   * parameters.
   */
  public Object executeQuery(String hql, String datasource, boolean unique, Map queryOptions)
  {   
    return executeHQL(hql, datasource, null, unique, queryOptions);
  }

  public Object executeQuery(String hql, String datasource, List params, boolean unique, Map queryOptions)
  {
    return executeHQL(hql, datasource, params, unique, queryOptions);
  }

    public Object executeQueryWithNamedParams(String hql, String datasource, Map map, boolean unique, Map queryOptions)
    {
            return executeHQL(hql, datasource, map, unique, queryOptions);
    }

  /**
   * Clears the whole second-level cache region of the entity in the session factory of its
   * datasource.
   */
  public void evictEntity(String componentName)
  {
    String entityName = getEntityName(componentName);

    String datasource = config.getDataSource(entityName);
    config.getSessionFactory(datasource).getCache().evictEntityRegion(entityName);        
  }

  public void evictEntity(String componentName, Object id)
  {
    String entityName = getEntityName(componentName);

    String datasource  = config.getDataSource(entityName);
    // The id goes through the same conversion as loadByPK so the cache key has the type Hibernate
    // stored it under.
    id = getIdObject(entityName, id);

    config.getSessionFactory(datasource).getCache().evictEntity(entityName, (Serializable)id);        
  }

  /**
   * The relation name is mapped to its property and joined as "<entity>.<property>", the role name
   * of the collection region; component Artist with a relation mapped to property arts evicts role
   * "Artist.arts". An unknown relation evicts nothing and raises no error.
   */
  public void evictCollection(String componentName, String relationName)
  {
    String entityName = getEntityName(componentName);

    CFCMetadataImpl cfcMetadata = (CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);
    String relationFieldName = cfcMetadata.getPropertyName(relationName);
    if (relationFieldName != null)
    {
      relationName = entityName + "." + relationFieldName;

      String datasource = config.getDataSource(entityName);
      config.getSessionFactory(datasource).getCache().evictCollectionRegion(relationName);        
    }
  }

  public void evictCollection(String componentName, String relationName, Object id)
  {
    String entityName = getEntityName(componentName);

    CFCMetadataImpl cfcMetadata = (CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);
    String relationFieldName = cfcMetadata.getPropertyName(relationName);
    if (relationFieldName != null)
    {
      relationName = entityName + "." + relationFieldName;
      id = getIdObject(entityName, id);

      String datasource = config.getDataSource(entityName);
      config.getSessionFactory(datasource).getCache().evictCollection(relationName, (Serializable)id);        
    }
  }

  /**
   * Uses the session factory the configuration returns when no datasource is given.
   */
  public void evictQueries()
  {
    config.getSessionFactory().getCache().evictDefaultQueryRegion();
  }

  public void evictQueries(String cacheName)
  {
    config.getSessionFactory().getCache().evictQueryRegion(cacheName);
  }

  /**
   * A null or empty cache name selects the default query region of that datasource's factory
   * instead of a named one.
   */
  public void evictQueries(String cacheName, String datasource) {
    if(cacheName == null || cacheName.length() == 0) {
        config.getSessionFactory(datasource).getCache().evictDefaultQueryRegion();
    } else {
        config.getSessionFactory(datasource).getCache().evictQueryRegion(cacheName);
    }
  }

  /**
   * Creates a component instance for the entity and runs its init method, taken from the
   * "initmethod" metadata key and defaulting to "init". The method runs only when the component
   * holds a UDF under that name; a non-null return value is used as the new object, otherwise the
   * proxy itself is returned. An unknown entity throws before the try, so only later failures are
   * wrapped in RuntimeWrapper.
   */
  public Object entityNew(String entityName) {
    String cfcName = config.getCFCName(entityName);
    if(cfcName == null) {
      throw new EntityNotFoundException(entityName);
    }

    try {
      NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
      TemplateProxy cfc = (TemplateProxy) ComponentProxyFactory.getProxy(cfcName, pageContext, null, null);

      Map metadata = (Map) cfc.getMetadata();

      String initMethod = (String)metadata.get("initmethod");
      initMethod = initMethod == null? "init": initMethod;

      Object methodObj = cfc.get(initMethod);
      if(methodObj instanceof UDFMethod) {
        Object o = cfc.invoke(initMethod, noArgs, pageContext);
        if(o == null) {
          // The new object was not returned from init. Simply return the newly created object.
          return cfc;
        } else {
          return o;
        }
      } else {
        return cfc;
      }
    } catch (Throwable th) {
      throw new RuntimeWrapper(th);
    }
  }

  /**
   * Only HibernateException is wrapped as QueryExecuteException; parameter-count errors raised
   * below pass through unchanged.
   */
  private Object executeHQL(String hql, String datasource, Object params, boolean unique, Map queryOptions)
  {
    try
    {
      return _executeHQL(hql, datasource, params, unique, queryOptions);
    }
    catch (HibernateException e)
    {
      throw new QueryExecuteException(e);
    }    
  }

  private Object _executeHQL(String hql, String datasource, Object params, boolean unique, Map queryOptions)
  {
    // A null datasource selects the configuration's default datasource.
    datasource  = datasource == null? config.getDataSource(): datasource;
    Session session = sessionManager.getSession(datasource);

    Query query = session.createQuery(hql);

    if (params != null)
    {
      SessionFactory sf = config.getSessionFactory(datasource);
      ParameterMetadata paramData = null;

      // Parameter metadata comes from the query plan cache of SessionFactoryImpl; with any other
      // factory type it stays null, and parameters are bound without count checks or type
      // conversion.
      if (sf instanceof SessionFactoryImpl)
      {
        HQLQueryPlan queryPlan = ((SessionFactoryImpl)sf).getQueryPlanCache().getHQLQueryPlan(hql, false, Collections.EMPTY_MAP);
        paramData = queryPlan.getParameterMetadata();
      }

      if (params instanceof List)
      {
        List paramList = (List)params;
        if (paramData != null)
        {
          // The positional count must match exactly: "from Art where price > ? and id = ?" given
          // [10] throws InvalidQueryParamException.
          if (paramList.size() != paramData.getOrdinalParameterCount())
            throw new InvalidQueryParamException();
        }

        setQueryParams(query, paramList, paramData);
      }
      else if (params instanceof Map)
      {
        Map passedParams = (Map)params;
        if (paramData != null)
        {
          Set namedParamSet = paramData.getNamedParameterNames();
          // Named parameters are compared by count only; key names are matched later, ignoring
          // case.
          if (namedParamSet != null && passedParams.size() != namedParamSet.size())
            throw new InvalidQueryParamException();
        }
        setQueryParams(query, passedParams, paramData);
      }
    }   
    
    // Each option applies only when its key is present. Example: maxResults 10 with offset 20
    // returns rows 21 to 30, since setFirstResult counts from zero. A cache region is applied only
    // when the cacheable key is present and the region name is not empty.
    if(queryOptions != null) {
        Object maxResults = queryOptions.get(MAX_RESULTS);
        if(maxResults != null) {
            query.setMaxResults(Cast._int(maxResults));
        }
        
        Object offset = queryOptions.get(OFFSET);
        if(offset != null) {
            query.setFirstResult(Cast._int(offset));
        }
        
        Object timeout = queryOptions.get(TIMEOUT);
        if(timeout != null) {
            query.setTimeout(Cast._int(timeout));
        }
        
        Object readOnly = queryOptions.get(READ_ONLY);
        if(readOnly != null) {
            query.setReadOnly(Cast._boolean(readOnly));
        }
        
        Object cacheable = queryOptions.get(CACHEABLE);
        if(cacheable != null) {
            query.setCacheable(Cast._boolean(cacheable));
            
            String cacheRegion = (String) queryOptions.get(CACHE_REGION);
            if(cacheRegion != null && cacheRegion.length() != 0) {
                query.setCacheRegion(cacheRegion);
            }
        }
    }

    // Queries starting with select or from return a list or single object; any other statement
    // runs through executeUpdate and returns the affected row count.
    if (isSelectQuery(hql))   
      return  unique ? query.uniqueResult(): query.list();
    else
      return query.executeUpdate();   
  }

  private void setQueryParams(Query query, List params, ParameterMetadata paramData)
  {
    for (int i=0; i<params.size(); i++)
    {
      Object param = params.get(i);
      if (paramData != null)
      {
        // When Hibernate reports an expected type, the value is converted to that type's Java
        // class before binding, so a string "5" can bind to a numeric parameter.
        Type hibernateType = paramData.getOrdinalParameterExpectedType(i + 1);//positional params are indexed from 1 instead of 0.

        Object typedValue = param;
        if (hibernateType != null)
        {
          Class type = hibernateType.getReturnedClass();
          typedValue = ORMUtils.getTypedValue(param, type);
        }
        query.setParameter(i, typedValue, hibernateType);
      }
      else
        query.setParameter(i, param);      
    }
  }

  /**
   * Each map key is resolved to the query's own parameter name, ignoring case, and its value
   * converted to the expected type. A List value is converted element by element and bound with
   * setParameterList, which expands it for an IN clause.
   */
  private void setQueryParams(Query query, Map map, ParameterMetadata paramData)
  {
    for (Object o : map.keySet())
    {
      String key = (String)o;
      Object val = map.get(key);

      if (paramData != null)
      {
        Set paramNames = paramData.getNamedParameterNames();
        String paramName = getActualParamName(key, paramNames);
        Type hibernateType = paramData.getNamedParameterExpectedType(paramName);

        Object typedValue = val;
        if (hibernateType != null)
        {
          Class type = hibernateType.getReturnedClass();
          if (val instanceof List)
            typedValue = ORMUtils.getTypedList((List)val, type);
          else
            typedValue = ORMUtils.getTypedValue(val, type);
        }
        
        if (val instanceof List)
          query.setParameterList(paramName, (List)typedValue);
        else
          query.setParameter(paramName, typedValue, hibernateType);
      }
      else
        query.setParameter(key, val);
    }
  }

  /**
   * Returns the first declared name that equals the key ignoring case, so key "ID" binds to ":id";
   * with no match or no names the key is returned unchanged.
   */
  private String getActualParamName(String key, Set paramNames)
  {
    if (paramNames != null)
    {
      for (Object paramName : paramNames)
      {
        String name = (String)paramName;
        if (name.equalsIgnoreCase(key))
          return name;
      }
    }
    return key;
  }

  /**
   * The statement is trimmed and split on non-word characters, and the first token is lowercased.
   * "  From Artist" gives "from", a select; "update Artist set x = 1" gives "update", which is
   * not.
   */
  private boolean isSelectQuery(String query)
  {
    query = query.trim();
    String action = query.split("\\W+")[0];
    action = action.toLowerCase();

    if (!action.equals("select") && !action.equals("from"))
        return false;
    
    return true;    
  }

    /**
     * A missing component name throws InvalidEntityException, while a name with no mapping returns
     * null for the caller to report.
     */
    private String getEntityNameForCFC(Object obj)
    {
      String cfcName = ORMUtils.getCFCName(obj);
        if (cfcName != null)
            return config.getEntityName(cfcName);
        throw new InvalidEntityException();
    }

    /**
     * With automatic session management on, pending changes in every current session are flushed
     * before the transaction begins; with it off nothing happens.
     */
    public void beforeTransactionBegin()
    {
       if (config.getORMSettings().isAutoSessionManagementEnabled())
            sessionManager.flushAllCurrentSessions();
    }

    public void afterTransactionCompletion()
    {
    }


    /**
     * When the transaction names a datasource that has no ORM session in this request, the commit
     * flushes nothing. Otherwise the chosen session is attached to the transaction if it is a
     * SessionWrapper and then flushed, so its pending changes go out under that transaction.
     */
    public void onCommit()
    {
      TransactionTag transaction = TransactionTag.getCurrent();
      String transactionDataSource = transaction.getDatasource();
      Map<String, Session> sessionMap = sessionManager.getORMSession();
      Session validSession = null;
      if((sessionMap != null)&&(transactionDataSource != null))
      {
        validSession = sessionMap.get(transactionDataSource); 
      }
      
      if ((transactionDataSource != null)&&(validSession == null))
        return;
      
      Session session = getDirtySessionForTransaction();
      if (session == null)
        return;
      
      if (session instanceof SessionWrapper)
        ((SessionWrapper)session).attachTransactionToSession();

      session.flush();
    }

    /**
     * The chosen session is cleared through the session manager only under automatic session
     * management; otherwise rollback leaves the session's in-memory state alone.
     */
    public void onRollback()
    {
      Session session = getDirtySessionForTransaction();
      if (session == null)
        return;
      
      if (config.getORMSettings().isAutoSessionManagementEnabled())  
        sessionManager.clearSession(session);
            
    }

    /**
     * The chosen session is attached to the transaction when it is a SessionWrapper and then
     * flushed, the same steps as on commit.
     */
    public void onSetSavePoint(String name)
    {
      Session session = getDirtySessionForTransaction();
      if (session == null)
        return;
      
      if (session instanceof SessionWrapper)
          ((SessionWrapper)session).attachTransactionToSession();
      
      session.flush();
    }


    /**
     * When exactly one ORM session exists it is returned whether or not it is dirty. Otherwise
     * with no dirty session the session already in the transaction is used, more than one dirty
     * session throws DistributedTransactionNotSupportedException, and exactly one is returned.
     * Example: sessions for datasources A and B with only B dirty give B; both dirty throws.
     */
    private Session getDirtySessionForTransaction()
    {
        Map<String, Session> ormSessions = sessionManager.getORMSession();
        // return the first existing ORM session
        if (ormSessions != null){
          if (ormSessions.size() == 1) {
            for (Iterator<Session> sessionIter = ormSessions.values().iterator(); sessionIter.hasNext();) {                  
            return sessionIter.next();
            }
          }
        }          

        List<Session> dirtySessions = sessionManager.getAllDirtySessions();
        if (dirtySessions == null || dirtySessions.size() == 0)
          return sessionManager.getSessionInTransaction();

        if (dirtySessions.size() > 1)
          throw new DistributedTransactionNotSupportedException();

        return dirtySessions.get(0);
    }

    public void onPageRequestEnd(Throwable t)
    {
      // A request that ended normally or through an abort is flushed; any other exception skips
      // the flush, and so does a disabled flush-at-request-end setting.
      boolean flush = t == null || t instanceof AbortException;
      flush =  flush && (! isFlushAtRequestEndDisabled());
      try {
        if (flush)
          sessionManager.flushAllCurrentSessions();
      } finally {
        RemotingContext rContext = RemotingContext.getCurrent();

        // Sessions stay open while a remoting endpoint is calling through CF code; every other
        // request end closes them, also when the flush throws.
        if (rContext != null && rContext.isCallthroughCFSpecificEndPoint()) {
          // do not close session when the remoting endpoint is calling through CF code.
        }else
          sessionManager.closeAllCurrentSessions(false);
      }
    }

    /**
     * The flush is off when either automatic session management or flush-at-request-end is turned
     * off in the ORM settings.
     */
    private boolean isFlushAtRequestEndDisabled()
    {
      ORMSettings ormSettings = config.getORMSettings();
      return (! ormSettings.isAutoSessionManagementEnabled() ||
        !ormSettings.shouldFlushAtRequestEnd());
    }

  /**
   * Closes current sessions without flushing, so unflushed changes are not written.
   */
  public void cleanup() {
    // Just close all the sessions.
    sessionManager.closeAllCurrentSessions(false);
  }

  private HibernateConfiguration config;
  /**
   * The session manager is a singleton shared by every instance of this class, and it holds the
   * current request's sessions.
   */
  private HibernateSessionManager sessionManager = HibernateSessionManager.getInstance();

  static {
    // Runs once when the class loads; a single listener instance serves all managers because it
    // finds the current one anew on each event.
    HibernateEventListener listener = new HibernateEventListener();
    EventListeners.addTransactionEventListener(listener);
    EventListeners.addRequestEventListener(listener);
    EventListeners.addCFThreadEventListener(listener);
  }

  static class HibernateEventListener implements TransactionEventListener,
         RequestEventListener, CFThreadEventListener
  {
    /**
     * Returns null when the default provider's current manager is not of this class, and each
     * event then skips the ORM step.
     */
    private  HibernatePersistenceManager getCurrentPersistenceManager()
    {
          PersistenceManager persistenceManager = ORMProvider.getDefault().getCurrentPersistenceManager();
          if (persistenceManager instanceof HibernatePersistenceManager)
                return (HibernatePersistenceManager)persistenceManager;
          return null;
    }

    public void afterTransactionBegin()
    {          
    }

    public void afterTransactionCompletion()
    {
    }

    public void beforeTransactionBegin()
    {
       HibernatePersistenceManager pm = getCurrentPersistenceManager();
       if (pm != null)
           pm.beforeTransactionBegin();
    }

    /**
     * The search manager is notified after the ORM flush, and is notified even when no Hibernate
     * manager is current.
     */
    public void onCommit()
    {
      HibernatePersistenceManager pm = getCurrentPersistenceManager();
      if (pm != null)
           pm.onCommit();
      ORMSearchManager searchManager = ORMSearchManager.getInstance();
      if(searchManager != null )
      {
           searchManager.onCommit();
      }            
    }

    public void onRollback()
    {
      HibernatePersistenceManager pm = getCurrentPersistenceManager();
      if (pm != null)
           pm.onRollback();
      ORMSearchManager searchManager = ORMSearchManager.getInstance();
      if(searchManager != null )
      {
           searchManager.onRollBack();
      }  
    }

    /**
     * Rolling back to a savepoint is handled like a full rollback, so the whole chosen session is
     * cleared, not just changes made after the savepoint.
     */
    public void onRollback(String savePointName)
    {
      HibernatePersistenceManager pm = getCurrentPersistenceManager();
      if (pm != null)
           pm.onRollback();
      ORMSearchManager searchManager = ORMSearchManager.getInstance();
      if(searchManager != null )
      {
           searchManager.onRollBack();
      }
    }

    public void onSetSavePoint(String name)
    {
      HibernatePersistenceManager pm = getCurrentPersistenceManager();
      if (pm != null)
          pm.onSetSavePoint(name);
    }

    public void onPageRequestEnd(Throwable t)
    {
       HibernatePersistenceManager pm = getCurrentPersistenceManager();
       if (pm != null)
         pm.onPageRequestEnd(t);
       ORMSearchManager searchManager = ORMSearchManager.getInstance();
       if(searchManager != null )
       {
          searchManager.onPageRequestEnd(t);
       }
    }

    public void onPageRequestStart()
    {
    }

    public void onRequestEnd()
    {
       ORMSearchManager searchManager = ORMSearchManager.getInstance();
       if(searchManager != null )
       {
          searchManager.onRequestEnd();
       }
    }

    public void onRequestStart()
    {
    }

    public void onCFThreadStart()
    {
    }

    /**
     * The end of a CF thread is treated like the end of a page request: flush under the same
     * rules, then close the thread's sessions.
     */
    public void onCFThreadEnd(Throwable t)
    {
       HibernatePersistenceManager pm = getCurrentPersistenceManager();
       if (pm != null)
         pm.onPageRequestEnd(t);
    }
  }

  //ORM constants
    public static final String MAX_RESULTS  = "maxResults";
    /**
     * These keys are read from caller option maps: IGNORECASE by the criteria load, the others by
     * HQL execution, where the cache region takes effect only with CACHEABLE present.
     */
    public static final String OFFSET  = "offset";
    public static final String READ_ONLY  = "readonly";
    public static final String CACHEABLE  = "cacheable";
    public static final String TIMEOUT  = "timeout";
    public static final String IGNORECASE = "ignorecase";
    public static final String CACHE_REGION = "cachename";

  /**
   * Codes passed to the private save to choose between save, update and saveOrUpdate.
   */
  private static final int SAVE = 0;
  private static final int UPDATE = 1;
  private static final int SAVEUPDATE = 2;

  /**
   * Empty argument array shared by every init call in entityNew.
   */
  private static final Object [] noArgs = new Object[]{};
  public static class InvalidPKObjectException extends ApplicationException {}
  public static class ObjectNotPersistentException extends NeoException {}
  /**
   * For JDBC failures the root cause is set to the underlying SQLException, so the database's own
   * error is reported.
   */
  public static class EntityLoadException extends ApplicationException
  {
    public EntityLoadException(HibernateException e)
    {
       super(e);
        if (e instanceof JDBCException)
            rootCause = ((JDBCException)e).getSQLException();
    }
  }

  /**
   * Sets the root cause the same way as EntityLoadException, for errors raised while executing
   * HQL.
   */
  public static class QueryExecuteException extends ApplicationException
  {
    public QueryExecuteException(HibernateException e)
    {
       super(e);
       
        if (e instanceof JDBCException)
            rootCause = ((JDBCException)e).getSQLException();
    }
  }
    
    public static class InvalidQueryParamException extends ApplicationException {}

    /**
     * Carries the entity name that had no component mapping in entityNew.
     */
    public static class EntityNotFoundException extends ApplicationException {
        public String entityName;

        public EntityNotFoundException(String entityName) {
            this.entityName = entityName;
        }
    }

    public static class InvalidEntityException extends ApplicationException {}
    public static class DistributedTransactionNotSupportedException extends ApplicationException {}
    public static class TransientObjectReloadException extends ApplicationException {}
}
