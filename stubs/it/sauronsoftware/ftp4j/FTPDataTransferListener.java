// Stand-in for the FTP client library's transfer listener (see FTPClient).
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
    void started();

    /** length: the bytes moved since the previous call. */
    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
