package app.filebrowser;

import app.filebrowser.FileBrowser.StorageKind;
import c.a.a.QbsJ;
import c.a.a.syEG;
import d.d.RdS4;
import d.d.n27S;

import java.io.File;
import java.net.MalformedURLException;

/**
 * source and copy-destination of file
 */
public class FileSource {

	public FileSource(String path) {
		setSource(path, null);
	}

	public FileSource(String path, syEG ftpSession) {
		setSource(path, ftpSession);
	}

	public syEG ftpSession = null;

	public StorageKind sourceType;
	public File localFile;
	public File ftpFile;
	public n27S smbFile;

	public final void setSource(String path, syEG ftpSession) {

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
			try {
				// On a malformed URL smbFile stays null, so exists returns false and getPath
				// returns "".
				this.smbFile = new n27S(path);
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
				// Lists the session's current entries and matches an entry whose spr is 0 by name.
				// Any exception yields false.
				QbsJ[] fles = ftpSession.jQL();
				for (QbsJ f : fles)
					// if file
					if (f.spr == 0 && f.RWE.equals(ftpFile.getName()))
						return true;
			} catch (Exception e) {
			}
			return false;

		case LAN:
			try {
				if (smbFile != null)
					return smbFile.OS9();
			} catch (RdS4 e) {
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
	 * Returns only the local file name, not the full path. FTP sources return "".
	 */
	public String getPath() {
		if (this.localFile != null)
			return this.localFile.getName();

		else if (this.smbFile != null)
			return this.smbFile.PHg();

		else
			return "";
	}
}
