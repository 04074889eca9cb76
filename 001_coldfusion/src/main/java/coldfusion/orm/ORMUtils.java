package coldfusion.orm;

import coldfusion.runtime.ApplicationException;
import coldfusion.sql.QueryTable;

import java.util.List;
import java.util.Map;

/**
 * The CFML ORM functions and the value conversions they share.
 */
public class ORMUtils {

    public static void ORMIndex() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void ORMIndex(Object entityNameOrInstance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void ORMIndexPurge() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void ORMIndexPurge(String entityName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object ORMSearch(String query, String entityName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object ORMSearch(String query, String entityName, Object fieldNames) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object ORMSearch(String query, String entityName, Object fieldNames, Map options) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames, Map options) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearSession() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearSession(String datasource) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void closeAllSessions() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void closeSession() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void closeSession(String datasource) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void entityDelete(Object obj) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List entityLoad(String componentName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List entityLoad(String componentName, Object idOrnameVsValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object entityLoad(String componentName, Object idOrnameVsValue, Object orderByOrUniqueOrOptions) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List entityLoad(String componentName, Map nameVsValue, String orderBy, Map options) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List entityLoadByExample(Object obj) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object entityLoadByExample(Object obj, boolean unique) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object entityLoadByExample(Object obj, boolean unique, String matchCriteria) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object entityLoadByPK(String componentName, Object id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object entityMerge(Object obj) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object entityNew(String entityName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object entityNew(String entityName, Map properties) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object entityNew(String entityName, Map properties, boolean ignoreExtras) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void entityReload(Object obj) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void entitySave(Object obj, boolean insert) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static QueryTable entityToQuery(Object obj) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static QueryTable entityToQuery(Object obj, String entityName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void evictCollection(String componentName, String relationName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void evictCollection(String componentName, String relationName, Object id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void evictEntity(String componentName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void evictEntity(String componentName, Object id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void evictQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void evictQueries(String cacheName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void evictQueries(String cacheName, String datasource) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object executeQuery(String hql) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object executeQuery(String hql, Object paramsOrUnique) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object executeQuery(String hql, Object paramsOrUnique, Object uniqueOrQueryOptions) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object executeQuery(String hql, Object params, boolean unique, Map queryOptions) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void flushAllSessions() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void flushSession() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void flushSession(String datasource) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object getSession() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object getSession(String datasource) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object getSessionFactory() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object getSessionFactory(String datasource) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void reloadORM() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getCFCName(Object obj) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object getTypedValue(Object value, Class type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getTypedList(List values, Class type) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * ORM is used by an application that has no ORM configuration.
     */
    public static class ORMNotConfiguredException extends ApplicationException {
    }
}
