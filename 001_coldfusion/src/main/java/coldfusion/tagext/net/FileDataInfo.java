package coldfusion.tagext.net;

/**
 * A part of a multipart cfhttp request: a file or a form field ("File" or "FormField"), its name,
 * the part's data (its header, then its bytes) and the path of the file.
 */
public class FileDataInfo {
    public String type;
    public String name;
    public Object value;
    public String file;

    /**
     * The arguments are kept as given. None is checked, and the fields stay public and changeable.
     */
    public FileDataInfo(String type, String name, Object value, String file) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.file = file;
    }
}
