// Stand-in for the FTP client library's exception thrown when a transfer was aborted (see RemoteClient).
package remote;

public class FileWriteException extends Exception {
    public FileWriteException(String message) {
        super(message);
    }
}
