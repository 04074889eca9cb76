package coldfusion.tagext.net;

import java.io.IOException;

import coldfusion.runtime.ApplicationException;

/**
 * The connection of a cfftp tag: plain FTP or SFTP. Each action of the tag is a method.
 */
public interface FtpInterface {

    /**
     * True only when there is a connection in passive mode.
     */
    boolean isPassive();

    void setFtptag(FtpTag tag);

    /**
     * This opens a connection or reuses the cached one, then sets the transfer mode.
     */
    void createConnection() throws IOException;

    /**
     * This drops the name's cached connection, sets the result, then disconnects.
     */
    void closeConnection() throws IOException;

    /** Stores the connection under the tag's connection name. */
    void setConnectionResult() throws IOException;

    void setBufferSize(int size) throws IOException;

    void changeDir(String dir) throws IOException;

    void createDir(String dir) throws IOException;

    /** Lists dir into the query named name. */
    void listDir(String dir, String name) throws IOException;

    void getFile() throws IOException;

    void putFile() throws IOException;

    void rename(String from, String to) throws IOException;

    void remove(String item) throws IOException;

    void removeDir(String dir) throws IOException;

    void getCurrentDir() throws IOException;

    void getCurrentURL() throws IOException;

    void existsDir(String dir) throws IOException;

    void existsFile(String file) throws IOException;

    void quote(String command) throws IOException;

    void site(String command) throws IOException;

    void acct(String account) throws IOException;

    void allo(int size) throws IOException;

    /** Reports an I/O error of action as the tag's result and error. */
    void checkError(String action, IOException e);

    /**
     * An invalid SFTP action is reported under its own action. Any other error is reported under
     * the tag's action.
     */
    void checkError(ApplicationException e);
}
