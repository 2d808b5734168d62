// Stand-in for the FTP client library's exception thrown when the data connection of a transfer failed (see FTPClient).
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {
    public FTPDataTransferException(String message) {
        super(message);
    }
}
