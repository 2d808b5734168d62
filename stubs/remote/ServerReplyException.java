// Stand-in for the FTP client library's exception thrown when the server's reply could not be understood (see RemoteClient).
package remote;

public class ServerReplyException extends Exception {
    public ServerReplyException(String message) {
        super(message);
    }
}
