package coldfusion.tagext.net;

import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.sql.QueryTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Builds a query table from delimited text. Lines split on CR or LF, and empty lines vanish
 * because StringTokenizer merges neighbouring delimiters.
 */
class HttpTable extends QueryTable {


  public void populate(String page, char delim, char textQual, boolean firstrow )
      throws SQLException {
    populate(page, delim, textQual, null, firstrow);
  }

  public void populate(String page, char delim, char textQual, String[] columns, boolean first)
      throws SQLException {
    String firstLine = null;
    ArrayList labels = new ArrayList();
    String delimitChars = new String(new char[]{'\n', '\r'});
    StringTokenizer st = new StringTokenizer(page, delimitChars);
    // Without a column list, the first line fixes the column count. When first is true that line
    // gives the names; otherwise the names are Column_1, Column_2 and so on, and the line is kept
    // as a data row.
    // An empty page gives a query of no rows: the given columns, or none.
    if (columns == null && !st.hasMoreTokens()) {
      columns = new String[0];
      first = false;
    }
    if (columns == null) {
      firstLine = st.nextToken();
      ArrayList tmpLabels = processLine(firstLine, delim, textQual);
      col_count = tmpLabels.size();
      if (first) {
        labels = tmpLabels;
      } else {
        // no need to set dedup column names
        for (int i = 0; i < col_count; i++) {
          labels.add("Column_" + String.valueOf(i + 1));
        }
      }
    } else {
      // When a column list is given and first is true, the header line is thrown away.
      if (first && st.hasMoreTokens()) {
        st.nextToken();
      }
      col_count = columns.length;
      for (int i = 0; i < columns.length; i++) {
        labels.add(columns[i]);
      }

    }
    col_names = new String[col_count];
    // Names are checked before a suffix is added. A duplicate gains one "_" for each earlier name
    // it matches as it grows, so a, a, a becomes a, a_, a__.
    for (int lc = 0; lc < labels.size(); lc++) {
      String name = (String) labels.get(lc);
      if (!isValidName(name)) {
        throw new QueryFunction.QueryColumnNameException(name);
      }

      // append a _ for all column names that are not unique,
      // i.e. the same col name appears more than once
      for (int j = 0; j < lc; j++) {
        if (col_names[j].equals(name)) {
          name += "_";
        }
      }
      col_names[lc] = name;
    }

    meta = new HttpTableMetaData(col_count, col_names);
    if (firstLine != null && !first) {
      ArrayList rowData = processLine(firstLine, delim, textQual);

      // Any row whose field count differs from the column count makes the whole populate call
      // fail.
      if (rowData.size() != col_count) {
        throw new SQLException();
      }

      addRow(rowData.toArray());
    }

    while (st.hasMoreTokens()) {
      checkTimeout();
      String nextLine = st.nextToken();
      ArrayList rowData = processLine(nextLine, delim, textQual);

      if (rowData.size() != col_count) {
        throw new SQLException();
      }

      addRow(rowData.toArray());
    }
  }

  private ArrayList processLine(String line, char delim, char textQual) {
    ArrayList list = new ArrayList();
    // Because j goes up to the line length, a trailing delimiter gives a final empty field: "a,b,"
    // gives a, b and "".
    for (int i = 0, j = 0; j <= line.length(); j++) {
      // let's find the next delimeter first
      boolean inside_text_qualifier = false;
      while (j < line.length()) {
        char c = line.charAt(j);
        // A delimiter inside text qualifiers does not end the field.
        if (inside_text_qualifier || c != delim) {
          if (c == textQual) {
            inside_text_qualifier = !inside_text_qualifier;
          }
        } else {
          break;
        }
        j++;
      }
      // the str contains a field, might need to remove
      // text qualifiers
      String field = line.substring(i, j);
      field = field.trim();
      // Surrounding qualifiers are stripped only after trimming and only when both ends carry one.
      if (field.length() > 0 && field.charAt(0) == textQual && field.charAt(field.length() - 1) == textQual) {
        field = field.substring(1, field.length() - 1);
      }
      // now some cfml text has escape sequences for text qualifiers
      field = removeEscapedQualifier(field, textQual);

      list.add(field);
      i = j + 1;
    }
    return list;
  }

  /**
   * A doubled qualifier collapses to one, so a""b becomes a"b. A single qualifier on its own is
   * dropped.
   */
  private String removeEscapedQualifier(String in, char textQual) {
    // no need to create a buffer and loop
    if (in.indexOf(textQual) == -1) {
      return in;
    }

    StringBuffer buffer = new StringBuffer(in.length());
    boolean found = false;
    char[] inChar = in.toCharArray();
    for (int i = 0; i < inChar.length; i++) {
      if (!found && inChar[i] == textQual) {
        found = true;
      } else {
        found = false;
        buffer.append(inChar[i]);
      }
    }
    return buffer.toString();
  }

  public boolean isValidName(String s) {
    // A name must start with a letter and may contain only letters, digits and underscores.
    if (s.length() == 0 || !Character.isLetter(s.charAt(0))) {
      return false;
    } else {
      char chars[] = s.toCharArray();
      int i = 0;
      do {
        if (i >= s.length()) {
          break;
        }
        if (!Character.isLetterOrDigit(chars[i]) && chars[i] != '_') {
          return false;
        }
        i++;
      } while (true);
      return true;
    }
  }

  public void checkTimeout() throws RequestTimedOutException {
    if (RequestMonitor.isRequestTimedOut()) {
      throw new RequestTimedOutException("cfhttp");
    } else {
      return;
    }
  }
}
