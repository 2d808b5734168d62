// Stand-in for the FTP client library the app was written against (not served by any public
// repository). It keeps that library's calls and hands the work on to Apache commons-net's FTPClient:
// passive mode after every connect, binary file type after login.
package remote;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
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

public class RemoteClient {
    private final FTPClient ftp = new FTPClient();

    public void connect(String host, int port)
            throws IllegalStateException, IOException, ServerReplyException, FileAccessException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new FileAccessException(reply);
        }
        ftp.enterLocalPassiveMode();
    }

    public void login(String username, String password)
            throws IllegalStateException, IOException, ServerReplyException, FileAccessException {
        if (!ftp.login(username, password)) throw new FileAccessException(ftp.getReplyString());
        if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) throw new FileAccessException(ftp.getReplyString());
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void disconnect(boolean sendQuit)
            throws IllegalStateException, IOException, ServerReplyException, FileAccessException {
        try {
            if (sendQuit && ftp.isConnected()) ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }

    public void changeDirectory(String path)
            throws IllegalStateException, IOException, ServerReplyException, FileAccessException {
        if (!ftp.changeWorkingDirectory(path)) throw new FileAccessException(ftp.getReplyString());
    }

    public String getCurrentPath()
            throws IllegalStateException, IOException, ServerReplyException, FileAccessException {
        String path = ftp.printWorkingDirectory();
        if (path == null) throw new FileAccessException(ftp.getReplyString());
        return path;
    }

    /** The entries of the current directory. */
    public FileItem[] listItems()
            throws IllegalStateException, IOException, ServerReplyException, FileAccessException {
        FTPFile[] files = ftp.listFiles();
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) throw new FileAccessException(ftp.getReplyString());
        ArrayList<FileItem> items = new ArrayList<>();
        for (FTPFile f : files) {
            if (f == null) continue; // a line the listing parser could not read
            items.add(new FileItem(f.getType(), f.getName(), f.getSize()));
        }
        return items.toArray(new FileItem[0]);
    }

    /** Stores the remote file (a name in the current directory, or a path) into localFile. */
    public void download(String remoteFileName, File localFile, TransferListener listener)
            throws IllegalStateException, IOException, ServerReplyException, FileAccessException,
            FileLockException, FileWriteException {
        try (OutputStream out = new FileOutputStream(localFile)) {
            transfer(listener, true, remoteFileName, out, null);
        }
    }

    /** Stores localFile under its own name in the current directory. */
    public void upload(File file, TransferListener listener)
            throws IllegalStateException, IOException, ServerReplyException, FileAccessException,
            FileLockException, FileWriteException {
        try (InputStream in = new FileInputStream(file)) {
            transfer(listener, false, file.getName(), null, in);
        }
    }

    public void delete(String path)
            throws IllegalStateException, IOException, ServerReplyException, FileAccessException {
        if (!ftp.deleteFile(path)) throw new FileAccessException(ftp.getReplyString());
    }

    private void transfer(final TransferListener listener, boolean download, String name, OutputStream out,
            InputStream in) throws IOException, FileAccessException, FileLockException {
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
            throw new FileLockException(e.getMessage());
        } catch (IOException e) {
            if (listener != null) listener.failed();
            throw e;
        } finally {
            ftp.setCopyStreamListener(null);
        }
        if (!done) {
            if (listener != null) listener.failed();
            throw new FileAccessException(ftp.getReplyString());
        }
        if (listener != null) listener.completed();
    }
}
