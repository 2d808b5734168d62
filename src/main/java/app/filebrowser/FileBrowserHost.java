/*
 * Drives a file-browser panel in which the user picks a source (this device, the local network or
 * an FTP server), then a volume, host or server, then folders, and copies files to or from it. The
 * fields sourceType, localVolume, selectedHost, ftpServer and currentPath hold the position in
 * that hierarchy, and a null selection means the list of choices at that level is shown.
 * navigateTo resets the toolbar views, builds the matching adapter on a background thread and
 * posts message 0 to uiHandler, which installs the adapter on the list and clears the loading
 * flag. Clicks on items descend through onItemClick or climb through navigateUp, and both end in
 * navigateTo. The view fields are not set by the constructor, so they must be assigned before
 * navigateTo or updateTransferButton is called.
 */
package app.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.filetask.FileCopyTask;
import app.lan.HostResolver;
import app.lan.LanDatabase;
import app.lan.ServerListAdapter;
import app.lan.LanServerDialog;
import app.lan.LoginDialog;
import app.lan.SubnetScanner;
import app.main.XmpUtils;
import app.util.AppUtils;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;

// Lets the user browse this device, the local network or an FTP server and copy files between them.
public class FileBrowserHost implements AdapterView.OnItemClickListener, View.OnClickListener,
		LanServerDialog.ServerChangeListener, ServerListAdapter.EmptyMessageListener,
		app.lan.FileBrowserAdapter.FileBrowserListener, LoginDialog.LoginListener, FtpSetupDialog.OnServerSavedListener {

	/**
	 * IMPORT_FILES copies the rows selected in the browsed source into destinationPath, and
	 * EXPORT_FILES copies selectedPaths into the folder being browsed. The new-folder button is
	 * only offered in IMPORT_FILES.
	 */
	public enum TransferMode {
		EXPORT_FILES,
		IMPORT_FILES
	}
	
	public TransferMode mode = TransferMode.IMPORT_FILES;
	public Context context;
	public ArrayList<String> selectedPaths; // paths to selected files
	/**
	 * Passed unchanged to FileCopyTask and CopyMoveTask.
	 */
	public boolean cut = false; // the selection came from Cut: the export moves it
	public BaseAdapter adapter;

	/**
	 * Created in the constructor, so it runs on the constructing thread's looper. The background
	 * loader uses it to reach the views: what 0 installs the adapter, what 1 shows the text stored
	 * under "nothingMessage", and what 2 shows errorView.
	 */
	public Handler uiHandler;

	public ListView listView;
	public View errorView;
	public View progressView;
	public ImageView sourceIcon;
	public TextView titleView;
	public TextView pathLabel;
	public View pathBar;
	public View newFolderButton;  
	public ImageButton transferButton;
	public View noHostHint;
	public View lanPanel;
	public TextView emptyText;

	public String title = "";

	public String destinationPath = ""; // destination folder for imported files
	public String localVolume; // the selected local volume, or null
	public String currentPath; // the path shown in the browser
	public SessionStore.CacheKey selectedHost; // the machine within the LAN where the files are being fetched from.
	public FtpServerAdapter.FtpServer ftpServer = null; //  where the files are being fetched from (if FTP)
	public FTPClient ftpClient = new FTPClient(); // the object that will communicate with the FTP server.

	/**
	 * Set by navigateTo before the loader thread starts and cleared by message 0, so onItemClick
	 * ignores taps while the list is being rebuilt.
	 */
	public boolean loading = false; // true when the list is being loaded
	public Tracker analyticsTracker;

	public enum StorageKind {
		local,  // access to the local storage
		LAN,    // access to the local network
		FTP; 	// access to a remote FTP server
		
		/**
		 * The default label sits on the local case, so any unmatched value reads as "This device".
		 */
		public String getLabel() {
			switch (this) {
			default:
			case local: return "This device";
			case LAN: return "Local network";
			case FTP: return "FTP server";
			}
		}
		
		public int getIconResource() {
			switch (this) {
			default:
			case local: return R.drawable.file_browser_device;
			case LAN: return R.drawable.file_browser_network;
			case FTP: return R.drawable.file_browser_ftp;
			}
		}
	}
	
	public StorageKind sourceType = null;
	
	/**
	 * The redraw is skipped only when both the path and the mode are unchanged. For example,
	 * calling it with the current path while in EXPORT_FILES still switches the mode, updates the
	 * button and reloads the list, because the new-folder button's visibility depends on the mode.
	 */
	public void setDestinationPath(String path) {
		boolean pathChanged = true;
		if (destinationPath.equals(path) && this.mode == TransferMode.IMPORT_FILES) pathChanged = false;
		destinationPath = path;
		this.mode = TransferMode.IMPORT_FILES;
		if (pathChanged) {
			updateTransferButton();
			navigateTo(this.currentPath);
		}
	}
	
	public FileBrowserHost(Context context) {

		this.context = context;
		this.mode = TransferMode.IMPORT_FILES;

		uiHandler = new Handler() {
			@Override
	        public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0: {
						listView.setAdapter(adapter);
								
						if (adapter instanceof ServerListAdapter) {
							new HostResolver((ServerListAdapter)adapter, progressView).start();
						}
						else
							progressView.setVisibility(View.GONE);
							
						loading = false;
						break;
					}
					case 1: {
						Bundle b = msg.getData();
						String emptyMessage = b.getString("nothingMessage");
						FileBrowserHost.this.emptyText.setText(emptyMessage);  
						FileBrowserHost.this.emptyText.setVisibility(View.VISIBLE);  
						break;
					}
					case 2: {						
						errorView.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		};
	}
	
	public final void updateTransferButton() {
		switch (mode) {
		case EXPORT_FILES:
			title = context.getString(R.string.file_browser_action_title_copy);
			transferButton.setImageResource(R.drawable.export_button_small);
			break;
			
		case IMPORT_FILES:
			title = context.getString(R.string.file_browser_action_title_import);
			transferButton.setImageResource(R.drawable.import_button_small);
			break;
		}
	}

	/**
	 * Reconnects only when the client is not connected, then logs in with the saved server
	 * settings and returns to currentPath. Any failure propagates to the caller.
	 */
	public final void ensureFtpConnected() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		if (!ftpClient.isConnected()) {
			ftpClient.connect(ftpServer.host, ftpServer.port);
			ftpClient.login(ftpServer.username, ftpServer.password);
			ftpClient.changeDirectory(currentPath);
		}
	}
	
	@Override
	public void showEmptyMessage(final String nothingMessage) {
		Bundle b = new Bundle();
		b.putString("nothingMessage", nothingMessage);
		Message msg = new Message();
		msg.setData(b);
		msg.what = 1;
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Local and LAN copies go through FileCopyTask. An FTP transfer first makes sure the client is
	 * connected, then passes the sizes of the selected rows and a flag telling CopyMoveTask
	 * whether it is importing.
	 */
	public final void transferFiles(ArrayList<String> sourcePaths, String destinationPath) {
		if (sourceType == null) return;
		
		switch (sourceType) {
		case local:
		case LAN:
			if (sourcePaths == null || sourcePaths.size() <= 0 || destinationPath == null) return;
			new FileCopyTask(cut, destinationPath, context).execute(sourcePaths);
			break;
		
		case FTP:
			try {
				ensureFtpConnected();
				ArrayList<Long> sizes = ((FileBrowserAdapter)adapter).getSelectedSizes();
				new CopyMoveTask(
						cut, 
						ftpClient, 
						destinationPath, 
						mode == TransferMode.IMPORT_FILES, 
						context, 
						sizes).execute(sourcePaths);
			} catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException e) {
				e.printStackTrace();
				Toast.makeText(context, "Can't connect to the FTP server. Revise your settings and try again.", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
	
	/** "smb://" plus the computer's credentials (this session's, else the saved ones), as the LAN listing builds its URLs. */
	public final String smbPrefix() {
		SessionStore.SessionEntry login = selectedHost == null ? null : app.lan.FileBrowserAdapter.findCredentials(selectedHost, context);
		return login == null ? "smb://" : XmpUtils.smbPrefix(login.user, login.password);
	}

	public final void showNoFilesSelected() {
		Toast.makeText(context, context.getString(R.string.file_browser_no_files_selected), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Refreshes the toolbar at once, while the adapter is built off the UI thread. currentPath and
	 * the path label are set before the loader finishes, and the FTP branch may later replace
	 * currentPath with the resolved server path, or with "" on failure. It always returns true.
	 */
	public final boolean navigateTo(final String path) {
		
		emptyText.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);

		// With no source chosen, only the title is shown above the list of source types.
		if (sourceType == null) {
			sourceIcon.setVisibility(View.GONE);
			titleView.setText(title.toUpperCase());
			pathBar.setVisibility(View.GONE);
			newFolderButton.setVisibility(View.GONE);
			transferButton.setVisibility(View.GONE);
			noHostHint.setVisibility(View.GONE);
			lanPanel.setVisibility(View.GONE);
		}
		else {
			pathBar.setVisibility(View.GONE);
			newFolderButton.setVisibility(View.GONE);
			transferButton.setVisibility(View.GONE);
			noHostHint.setVisibility(View.GONE);
			lanPanel.setVisibility(View.GONE);
			sourceIcon.setVisibility(View.VISIBLE);
			// For each source the path bar and transfer button appear only once a volume, host or
			// server is chosen. Until then, LAN and FTP show lanPanel over the server list.
			if (sourceType == StorageKind.local) {
				pathBar.setVisibility(localVolume != null ? View.VISIBLE : View.GONE);
				newFolderButton.setVisibility(localVolume != null && this.mode == TransferMode.IMPORT_FILES ? View.VISIBLE : View.GONE);
				transferButton.setVisibility(localVolume != null ? View.VISIBLE : View.GONE);
				noHostHint.setVisibility(View.GONE);
				lanPanel.setVisibility(View.GONE);
			} else if (sourceType == StorageKind.LAN) {
				pathBar.setVisibility(selectedHost != null ? View.VISIBLE : View.GONE);
				newFolderButton.setVisibility(selectedHost != null && this.mode == TransferMode.IMPORT_FILES ? View.VISIBLE : View.GONE);
				transferButton.setVisibility(selectedHost != null ? View.VISIBLE : View.GONE);
				noHostHint.setVisibility(selectedHost == null ? View.VISIBLE : View.GONE);
				lanPanel.setVisibility(selectedHost == null ? View.VISIBLE : View.GONE);
			} else if (sourceType == StorageKind.FTP) {
				pathBar.setVisibility(ftpServer != null ? View.VISIBLE : View.GONE);
				newFolderButton.setVisibility(ftpServer != null && this.mode == TransferMode.IMPORT_FILES ? View.VISIBLE : View.GONE);
				transferButton.setVisibility(ftpServer != null ? View.VISIBLE : View.GONE);
				noHostHint.setVisibility(View.GONE);
				lanPanel.setVisibility(ftpServer == null ? View.VISIBLE : View.GONE);
			}
			this.sourceIcon.setImageResource(sourceType.getIconResource());
			titleView.setText(sourceType.getLabel());
		}

        // Empties the list so stale rows are not shown while the new adapter loads.
        listView.setAdapter(null);

		loading = true;
		
		// Stops the outgoing device list from refreshing itself once it is replaced.
		if (this.adapter != null && this.adapter instanceof DeviceListAdapter) 
			((DeviceListAdapter)this.adapter).autoRefresh = false;
		
		final FileBrowserHost self = this;
		
		// load the list in the background
		Thread t = new Thread() {
			@Override
	        public void run() {

				if (sourceType == null) {
					adapter = new SourceTypeAdapter(context);
				}
				else
					switch (sourceType) {
					case local:
						// The device list is built on the UI thread. Its runnable is posted before
						// message 0 is sent at the end of run().
						if (localVolume == null) {
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter = new DeviceListAdapter(context);
								}
							});
						}
						else
							adapter = new LocalFileAdapter(context, localVolume, path, mode, self);
						break;
				
					case FTP:

						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressView.setVisibility(View.VISIBLE);
							}
						});

						if (ftpServer == null) {
							adapter = new FtpServerAdapter(context, self);
						} else {

							try {
								String targetPath = path;
								// A root path means a fresh session: any old connection is
								// dropped, the client logs in again and the server's starting
								// directory becomes the real path. For example, a start directory
								// of "/home/u" becomes "/home/u/", and names picked later are
								// appended to it.
								if (targetPath.equals("/")) {
									if (ftpClient.isConnected()) ftpClient.disconnect(true);
									ftpClient.connect(ftpServer.host, ftpServer.port);
									ftpClient.login(ftpServer.username, ftpServer.password);
									targetPath = AppUtils.ensureSuffix(ftpClient.getCurrentPath(), "/");
								} else 
									ensureFtpConnected();
								ftpClient.changeDirectory(targetPath);
								adapter = new FileBrowserAdapter(context, ftpClient, mode, self); 
								currentPath = targetPath;								
							} catch (Exception e) {
								// On any failure the browser falls back to the FTP server list.
								currentPath = ""; // navigate back to the top
								ftpServer = null;
								((Activity)context).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(context, "Can't connect to the FTP server. Revise your settings and try again.",
												Toast.LENGTH_LONG).show();										
									}
								});
								e.printStackTrace();
							}

						}
						break;
				
					case LAN:

						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressView.setVisibility(View.VISIBLE);
							}
						});

						if (selectedHost == null)
							adapter = new ServerListAdapter(context);
						else {
                            adapter = new app.lan.FileBrowserAdapter(context, selectedHost, path, mode, self);
                            app.lan.FileBrowserAdapter fba = (app.lan.FileBrowserAdapter)adapter;
							// An empty listing with hasError set is reported as "Access denied"
							// rather than as an empty folder.
							if (fba.filePaths.size() == 0	&& fba.folderNames.size() == 0 && fba.hasError) {
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showEmptyMessage("Access denied");
									}
								});
                            }
                        }
						break;
					}

				// Sent on every branch, including failures, so loading is always cleared and the
				// list is reinstalled.
				uiHandler.sendEmptyMessage(0);
			}
					
		};
						
		t.start();

		// Top-level pick lists use an empty path, so no path label is shown for them.
		if (path == null || path.length() == 0) 
			pathLabel.setVisibility(View.GONE);
		else {
			pathLabel.setVisibility(View.VISIBLE);
			pathLabel.setText(path);
		}
		
		this.currentPath = path;
		return true;
	}

	@Override
	public void onClick(View v) {

		if (sourceType == null) {
			showNoFilesSelected();
			return;
		}
		
		// For LAN the export target becomes an SMB URL built from smbPrefix and the current path.
		String fullPath = currentPath;
		if (sourceType == StorageKind.LAN)
			fullPath = AppUtils.concat(smbPrefix(), fullPath);
		
		switch (v.getId()) {
		
		case R.id.folderCreate:
			AlertDialog.Builder builder = null;
			
			final EditText editText = new EditText(context);
			builder = new AlertDialog.Builder(context).
					setTitle(context.getResources().getString(R.string.menu_new_folder)).
					setView(editText).
					setPositiveButton(context.getResources().getString(R.string.dialog_ok_button), new CreateFolderListener(this, editText)).
					setNegativeButton(context.getResources().getString(R.string.dialog_cancel_button), new IgnoreClickListener(this));
				
			builder.show();
			break;

		// Reloads the saved servers from LanDatabase into the shared static list, resolves them,
		// and scans the subnet. Only the scanner is given progressView.
		case R.id.folderScanNetwork:
			if (!(this.adapter instanceof ServerListAdapter)) return;
			progressView.setVisibility(View.VISIBLE);
			ServerListAdapter lanAdapter = (ServerListAdapter)this.adapter;
			ServerListAdapter.servers = new ArrayList<>();
			ServerListAdapter.servers = LanDatabase.getInstance(lanAdapter.context).getServers();
			new HostResolver(lanAdapter, null).start();
			new SubnetScanner(lanAdapter, progressView).start();
			break;
			
		case R.id.folderAddButton:
			if (this.adapter instanceof ServerListAdapter) {
				new LanServerDialog(context, null).show();
			}
			else
			if (this.adapter instanceof FtpServerAdapter) {
				new FtpSetupDialog(context, null).show();
			}
			break;

			
		case R.id.folderSelectAll:

			final FileBrowserHost self = this;
			((Activity)context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FileListAdapter lfa = (FileListAdapter)self.adapter;

					// "All selected" is judged by count only, by comparing the number of selected
					// rows with the number of file rows.
					boolean allSelected = lfa.selectedPositions.size() == lfa.filePaths.size();
					if (!allSelected) {
						lfa.selectedPositions.clear();
						// File rows come after the header rows and the folder rows. With
						// headerCount 1, 2 folders and 3 files, positions 3 to 5 are selected.
						for (int i = lfa.headerCount + lfa.folderNames.size(); i < lfa.headerCount + lfa.folderNames.size() + lfa.filePaths.size() ; i++) 
							lfa.selectedPositions.add(i);
						lfa.notifyDataSetChanged();
					}
					else { 
						lfa.selectedPositions.clear();
						lfa.notifyDataSetChanged();
					}
				}
				
			});
			break;
			
		case R.id.folderTransferActionButton:
			// Records the source, with " (free)" added in the free version, and the direction, for
			// example action "FTP (free)" with label "Import".
			if (analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("File transfer")
		    .setAction((sourceType == StorageKind.LAN ? "LAN" : (sourceType == StorageKind.FTP ? "FTP" : "Local")) 
		    		+ (PortfolioMain.freeVersion ? " (free)" : ""))
		    .setLabel(this.mode == TransferMode.EXPORT_FILES ? "Export" : "Import")
		    .build());

			// The free version may only transfer from local storage. LAN and FTP open the upgrade
			// dialog instead.
			if (sourceType != null && sourceType != StorageKind.local && PortfolioMain.freeVersion) {
				FreeVersionDialog.launch(context, sourceType == StorageKind.LAN ? "LAN" : (sourceType == StorageKind.FTP ? "FTP" : "Local"));
				break;
			}

			switch (this.mode) {
				// The selection comes from the adapter. If the current adapter is not a
				// FileListAdapter, the cast fails and the user sees the no-files message.
				case IMPORT_FILES:
					try {
						ArrayList<String> selectedPaths = ((FileListAdapter)adapter).getSelectedPaths();
						if (selectedPaths.size() > 0)
							transferFiles(selectedPaths, destinationPath);
						else
							showNoFilesSelected();
					} catch (Exception e) {
						showNoFilesSelected();
					}
					break;

				// Uses the selectedPaths field filled in by the caller. If it is null, the
				// exception is caught and the no-files message is shown.
				case EXPORT_FILES:
					try {
						if (selectedPaths.size() > 0) 
							transferFiles(selectedPaths, fullPath);
						else
							showNoFilesSelected();
					} catch (Exception e) {
						showNoFilesSelected();
					}
					break;
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (this.loading) return;
		
		try {
			String selectedName = (String)parent.getAdapter().getItem(position);
			if (selectedName == null) 
				((FileListAdapter)parent.getAdapter()).toggleSelection(position);
			else
			if (selectedName.equals("...")) 
				navigateUp();
			else {
				if (sourceType == null) {
					sourceType = ((SourceTypeAdapter)parent.getAdapter()).sourceTypes[position];
					localVolume = null;
					selectedHost = null;
					ftpServer = null;
					navigateTo("");
				} else {				
					switch (sourceType) {
						case local:
							// The volume name is stored whole, and its last character is dropped
							// before navigateTo appends "/". navigateUp recognises the volume root
							// by localVolume being equal to currentPath.
							if (localVolume == null) {
								localVolume = selectedName;
								selectedName = selectedName.substring(0, selectedName.length() - 1);
							}
							break;

						case FTP:
							if (ftpServer == null) {
								FtpServerAdapter lsa = (FtpServerAdapter)parent.getAdapter();
								// Rows below headerItems are headers. A header row leaves
								// ftpServer null, so the server list is shown again.
								ftpServer = (position > lsa.headerItems - 1) ? lsa.servers.get(position - lsa.headerItems) : null;
							}
							break;
							
						case LAN:
							if (selectedHost == null) {
								ServerListAdapter lsa = (ServerListAdapter)parent.getAdapter();
								// Rows before headerCount are headers, so only later positions
								// map to saved servers, offset by the header count.
								selectedHost = (position > lsa.headerCount - 1) ? ServerListAdapter.servers.get(position - lsa.headerCount) : null;
								selectedName = selectedHost.getDisplayName();
							}
							break;
					}
					
					// Child paths are built by appending, for example currentPath "docs/" and name
					// "img" give "docs/img/".
					navigateTo(currentPath + selectedName + "/");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An empty or null currentPath returns to the source-type list. Otherwise the parent is found
	 * by cutting at the last two slashes: "/a/b/" becomes "/a/b", whose last slash at index 2
	 * gives "/a/".
	 */
	public final void navigateUp() {
		
		String targetPath = "";
		try {
			if (currentPath.length() == 0) {
				sourceType = null;
				navigateTo("");
				return;
			}
		} catch (NullPointerException e) {
			sourceType = null;
			navigateTo("");
			return;
		}
		
		String parentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
		parentPath = currentPath.substring(0, parentPath.lastIndexOf('/') + 1);
		
		switch (sourceType) {
		default:
		case local:
			// At the volume root the volume is cleared and targetPath stays "", so the device list
			// is shown.
			if (localVolume.equals(currentPath)) 
				localVolume = null;
			else 
				targetPath = parentPath;
			break;
			
		case LAN:
			// A LAN host root is the host's display name plus "/", which matches the path built
			// when the host was picked in onItemClick.
			if ((selectedHost.getDisplayName() + "/").equals(currentPath)) 
				selectedHost = null;
			else 
				targetPath = parentPath;
			break;
			
		case FTP:
			// Leaving the FTP root returns to the server list. The disconnect runs on its own
			// thread because it does network I/O.
			if (currentPath.equals("/")) { // FTP: top level
				ftpServer = null;
				
				Thread t = new Thread() {
					
					@Override
			        public void run() {
						try {
							ftpClient.disconnect(true);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (FTPIllegalReplyException e) {
							e.printStackTrace();
						} catch (FTPException e) {
							e.printStackTrace();
						}
					}
				};
				t.start();
			}
			else 
				targetPath = parentPath;
			break;
			
		}
		
		navigateTo(targetPath);
	}

	@Override
	public void onServerSaved() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				navigateTo(currentPath);
			}
		});
	}
}
