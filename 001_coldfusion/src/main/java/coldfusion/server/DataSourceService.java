package coldfusion.server;

import coldfusion.runtime.Array;

/**
 * The datasource and query-cache service.
 */
public interface DataSourceService {

    void removeCachedQuery(String sql, String dsname, Array values, String region);
}
