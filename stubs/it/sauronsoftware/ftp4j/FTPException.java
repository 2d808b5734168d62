// Stand-in for the FTP client library's exception thrown when the server answered an FTP command with an error reply (see FTPClient).
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
    public FTPException(String message) {
        super(message);
    }
}
