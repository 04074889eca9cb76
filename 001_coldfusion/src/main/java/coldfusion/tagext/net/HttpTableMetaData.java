/*
 * Describes the columns of a query built from HTTP text: each column is typed VARCHAR with a false
 * case flag, yet isCaseSensitive reports true for every column whatever those flags hold.
 */
package coldfusion.tagext.net;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

class HttpTableMetaData extends QueryTableMetaData {

  protected HttpTableMetaData(int cc, String[] cl) {
    column_count = cc;
    column_label = cl;
    column_case = new boolean[column_count];
    column_type = new int[column_count];
    column_type_names = new String[column_count];
    for (int j = 0; j < column_count; j++) {
      column_case[j] = false;
      column_type[j] = Types.VARCHAR;
      column_type_names[j] = "VARCHAR";
    }
  }

  public boolean isCaseSensitive(int column) {
    return true;
  }

}
