// Stand-in for the FTP client library's exception thrown when a transfer was aborted (see FTPClient).
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
    public FTPAbortedException(String message) {
        super(message);
    }
}
