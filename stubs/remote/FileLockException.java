// Stand-in for the FTP client library's exception thrown when the data connection of a transfer failed (see RemoteClient).
package remote;

public class FileLockException extends Exception {
    public FileLockException(String message) {
        super(message);
    }
}
