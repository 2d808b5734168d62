/*
 * Wraps one path as a local, LAN (SMB) or FTP file and answers whether it exists and what its name
 * is. setSource picks the kind from its arguments and builds only the matching file object. exists
 * and getPath then read that object, and the FTP case also needs the stored session, whose current
 * listing is searched.
 */
package app.filebrowser;

import app.filebrowser.FileBrowserHost.StorageKind;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPClient;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.io.File;
import java.net.MalformedURLException;

/**
 * source and copy-destination of file
 */
public class FileSource {

	public FileSource(String path) {
		setSource(path, null);
	}

	public FileSource(String path, FTPClient ftpSession) {
		setSource(path, ftpSession);
	}

	public FTPClient ftpSession = null;

	public StorageKind sourceType;
	public File localFile;
	public File ftpFile;
	public SmbFile smbFile;

	public final void setSource(String path, FTPClient ftpSession) {

		// set source-type first
		if (ftpSession == null) {
			this.sourceType = StorageKind.local;
			if (path.startsWith("smb://"))
				this.sourceType = StorageKind.LAN;
		} else {
			this.sourceType = StorageKind.FTP;
		}

		// get file-objects
		switch (this.sourceType) {
		case FTP:
			this.ftpSession = ftpSession;
			this.ftpFile = new File(path);
			break;

		case LAN:
			// If the SMB URL is malformed, smbFile stays null, so exists returns false and getPath
			// falls through to the other objects.
			try {
				this.smbFile = new SmbFile(path);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			break;

		default:
			this.localFile = new File(path);
			break;
		}
	}

	public boolean exists() {
		switch (this.sourceType) {
		case FTP:
			try {
				// Lists the session's current entries and matches a file entry by name.
				// Any exception yields false.
				FTPFile[] items = ftpSession.listItems();
				for (FTPFile f : items)
					if (f.type == FTPFile.TYPE_FILE && f.path.equals(ftpFile.getName()))
						return true;
			} catch (Exception e) {
			}
			return false;

		case LAN:
			try {
				if (smbFile != null)
					return smbFile.exists();
			} catch (SmbException e) {
				e.printStackTrace();
			}
			return false;

		default:
			if (this.localFile != null)
				return this.localFile.exists();
			else
				return false;
		}
	}

	/**
	 * Returns only the file name, not the full path.
	 */
	public String getPath() {
		// Checks local, then SMB, then FTP, so the first non-null file object decides. Returns an
		// empty string when none was built, as after a malformed SMB URL.
		if (this.localFile != null)
			return this.localFile.getName();

		else if (this.smbFile != null)
			return this.smbFile.getName();

		else if (this.ftpFile != null)
			return this.ftpFile.getName();

		else
			return "";
	}
}
