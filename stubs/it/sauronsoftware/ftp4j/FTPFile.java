// Stand-in for the FTP client library's directory entry (see FTPClient): one row of a listing.
package it.sauronsoftware.ftp4j;

/**
 * The fields are public here, where ftp4j's FTPFile gives them through getters such as getName and
 * getSize.
 */
public class FTPFile {
    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_LINK = 2;

    /** TYPE_FILE, TYPE_DIRECTORY or TYPE_LINK. */
    public int type;
    /** The entry's name, relative to the directory that was listed. */
    public String path;
    public long size;

    public FTPFile(int type, String path, long size) {
        this.type = type;
        this.path = path;
        this.size = size;
    }
}
