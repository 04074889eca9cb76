package coldfusion.xml.rpc;

/**
 * A query as it is sent out of a web service in document style: column names and rows.
 */
public class DocumentQueryBean {

    private String[] columnList;
    private Object[][] data;

    public DocumentQueryBean() {
    }

    public String[] getColumnList() {
        return columnList;
    }

    public void setColumnList(String[] columnList) {
        this.columnList = columnList;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }
}
