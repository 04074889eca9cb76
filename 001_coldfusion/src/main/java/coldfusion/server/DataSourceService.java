package coldfusion.server;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.ParameterList;
import coldfusion.sql.QueryDetails;
import coldfusion.sql.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The datasource and query-cache service: what the tags and functions reach.
 */
public interface DataSourceService {

    Map getDatasources();

    List getNames();

    DataSource getDatasource(String dsn) throws SQLException;

    boolean datasourceExists(String dsn);

    boolean verifyDatasource(String dsn);

    boolean disableConnection(String dsn);

    /**
     * rset_rows is a single Integer here but an int array in executeCall, so callers of the two
     * must pass different shapes.
     */
    Table executeQuery(Connection con, String sql, ParameterList params, Integer rset_rows, Integer timeout,
            Integer fetch, int[] rset_list, Object dsn, Struct clientInfo) throws SQLException;

    Table executeCall(Connection con, String sql, ParameterList params, int[] rset_rows, Integer timeout,
            Integer fetch, int[] rset_list, Object dsn, Struct clientInfo) throws SQLException;

    Object getCachedQuery(QueryDetails key, String cacheRegion);

    void setCachedQuery(QueryDetails key, CachedQuery value, Long cachedWithin, boolean eternal, String cacheId,
            String cacheRegion);

    void removeCachedQuery(QueryDetails key, String cacheId, String cacheRegion);

    /**
     * Removes by SQL text, datasource name and parameter values instead of a QueryDetails key.
     */
    void removeCachedQuery(String sql, String dsname, Array values, String region);

    void purgeQueryCache();
}
