// Stand-in for the FTP client library's exception thrown when the server answered an FTP command with an error reply (see RemoteClient).
package remote;

public class FileAccessException extends Exception {
    public FileAccessException(String message) {
        super(message);
    }
}
