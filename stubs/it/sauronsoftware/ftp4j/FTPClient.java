// Stand-in for the FTP client library ftp4j's FTPClient (not served by any public repository). It
// keeps that library's calls and hands the work on to Apache commons-net's FTPClient: passive mode
// after every connect, binary file type after login.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.CopyStreamException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

    /**
     * Returns nothing here, unlike ftp4j, whose connect returns the server's welcome lines.
     */
    public void connect(String host, int port)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new FTPException(reply);
        }
        ftp.enterLocalPassiveMode();
    }

    public void login(String username, String password)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        if (!ftp.login(username, password)) throw new FTPException(ftp.getReplyString());
        // Every transfer is binary here, whereas ftp4j by default picks text or binary from the
        // file's extension.
        if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) throw new FTPException(ftp.getReplyString());
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void disconnect(boolean sendQuit)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        try {
            if (sendQuit && ftp.isConnected()) ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }

    public void changeDirectory(String path)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        if (!ftp.changeWorkingDirectory(path)) throw new FTPException(ftp.getReplyString());
    }

    public String getCurrentPath()
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        String path = ftp.printWorkingDirectory();
        if (path == null) throw new FTPException(ftp.getReplyString());
        return path;
    }

    /** The entries of the current directory. */
    public FTPFile[] listItems()
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles();
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) throw new FTPException(ftp.getReplyString());
        ArrayList<FTPFile> items = new ArrayList<>();
        for (org.apache.commons.net.ftp.FTPFile f : files) {
            // Unlike ftp4j, which fails the listing with FTPListParseException, an unreadable line
            // is dropped here.
            if (f == null) continue; // a line the listing parser could not read
            // The commons-net type is copied as it stands, so an entry of unknown type gets 3,
            // which none of FTPFile's constants names.
            items.add(new FTPFile(f.getType(), f.getName(), f.getSize()));
        }
        return items.toArray(new FTPFile[0]);
    }

    /** Stores the remote file (a name in the current directory, or a path) into localFile. */
    public void download(String remoteFileName, File localFile, FTPDataTransferListener listener)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException {
        try (OutputStream out = new FileOutputStream(localFile)) {
            transfer(listener, true, remoteFileName, out, null);
        }
    }

    /** Stores localFile under its own name in the current directory. */
    public void upload(File file, FTPDataTransferListener listener)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException {
        try (InputStream in = new FileInputStream(file)) {
            transfer(listener, false, file.getName(), null, in);
        }
    }

    public void delete(String path)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        if (!ftp.deleteFile(path)) throw new FTPException(ftp.getReplyString());
    }

    private void transfer(final FTPDataTransferListener listener, boolean download, String name, OutputStream out,
            InputStream in) throws IOException, FTPException, FTPDataTransferException {
        // The listener's aborted() is never called and FTPAbortedException is never thrown here,
        // unlike ftp4j, where an aborted transfer does both.
        if (listener != null) {
            ftp.setCopyStreamListener(new CopyStreamAdapter() {
                @Override
                public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                    listener.transferred(bytesTransferred);
                }
            });
            listener.started();
        }
        boolean done;
        try {
            done = download ? ftp.retrieveFile(name, out) : ftp.storeFile(name, in);
        } catch (CopyStreamException e) {
            if (listener != null) listener.failed();
            throw new FTPDataTransferException(e.getMessage());
        } catch (IOException e) {
            if (listener != null) listener.failed();
            throw e;
        } finally {
            ftp.setCopyStreamListener(null);
        }
        if (!done) {
            if (listener != null) listener.failed();
            throw new FTPException(ftp.getReplyString());
        }
        if (listener != null) listener.completed();
    }
}
