package coldfusion.runtime.xml;

import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

/**
 * A document-style query bean seen as an rpc-style one, with the same columns and rows.
 */
public class DocumentQueryBeanAdapter extends QueryBean {

    public DocumentQueryBeanAdapter(DocumentQueryBean bean) {
        // Only the column list and the data are carried over from the document-style bean.
        setColumnList(bean.getColumnList());
        setData(bean.getData());
    }
}
