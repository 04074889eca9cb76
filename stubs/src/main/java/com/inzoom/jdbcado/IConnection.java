// Stand-in for the JDBC-ADO bridge's connection type (com.inzoom.jdbcado), which can't be had:
// coldfusion.sql.Executive only tests whether a connection is one.
package com.inzoom.jdbcado;

import java.sql.Connection;

public interface IConnection extends Connection {
}
