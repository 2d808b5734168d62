// Stand-in for the FTP client library's transfer listener (see RemoteClient).
package remote;

public interface TransferListener {
    void started();

    /** length: the bytes moved since the previous call. */
    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
