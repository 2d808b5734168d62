// Stand-in for the FTP client library's exception thrown when the server's reply could not be understood (see FTPClient).
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
    public FTPIllegalReplyException(String message) {
        super(message);
    }
}
