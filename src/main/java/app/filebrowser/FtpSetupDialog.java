/*
 * Dialog to add, edit or delete one FTP server row in the ftp_servers table, keyed by host.
 * onCreate must run first because it binds the fields that onClick reads. With a given server it
 * prefills those fields, locks the host field and shows the delete button. OK encrypts the
 * password and inserts or updates the row, while Delete asks for confirmation and removes the row
 * with that host. Both paths notify an OnServerSavedListener, taken from the context when the
 * context implements it, and then dismiss the dialog.
 */
package app.filebrowser;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.database.FtpDatabase;
import app.filebrowser.FtpServerAdapter.FtpServer;
import app.main.XmpUtils;
import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.Tracker;

public class FtpSetupDialog extends Dialog implements View.OnClickListener {

	/**
	 * Must match the pass phrase FtpServerAdapter decrypts with, or saved passwords cannot be read
	 * back.
	 */
	private static final String aes_pass_phrase = "PortfolioFtpKey1";
	
	public FtpServer server;

	public OnServerSavedListener savedListener;

	public interface OnServerSavedListener {
		public void onServerSaved();
	}

	public FtpSetupDialog(Context context, FtpServer server) {
		super(context);
		this.context = context;
		this.server = server;

		try {
			// The cast fails when the context does not implement the listener. The exception is
			// swallowed and savedListener stays null, so saving just skips the callback.
			this.savedListener = (OnServerSavedListener) context;
		} catch (Exception e) {
		}

	}

	public Context context;
	public TextView nameField, hostField, portField, usernameField,
			passwordField;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ftpOk:
			// GA: new FTP server
			Tracker tracker = PortfolioApplication.tracker;
			if (tracker != null) {
				AppUtils.sendEvent("File transfer", "FTP", "New FTP server",
						tracker);
			}

			// save values to sql
			String name = nameField.getText().toString();
			String host = hostField.getText().toString();
			// An empty or unreadable port keeps FtpServer's default port.
			int port = new FtpServer().port;
			// Example: "2121" gives 2121, while "" or "abc" keeps 21.
			try { port = Integer.parseInt(portField.getText().toString()); } catch (NumberFormatException e) {}
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();

			SQLiteOpenHelper db = FtpDatabase.getInstance(context);
			
			// FTP entry
			String find = "host=?";
			String[] findArgs = new String[] { host };
			try{
				SQLiteDatabase dbr = db.getReadableDatabase(); 
				// Counts rows with this host: zero means a new server is inserted, otherwise the
				// existing row is updated. Host therefore acts as the unique key, and saving a
				// second server on the same host replaces the first.
				long count = DatabaseUtils.queryNumEntries(dbr,
							"ftp_servers", find, findArgs);

				// password encryption
				byte[] pass_enc = new byte[] {(byte) 0 };
				if(password.length() > 0){
					pass_enc	= XmpUtils.aesEncrypt(aes_pass_phrase, password);
				}
				
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				cv.put("host", host);
				cv.put("port", port);
				cv.put("username", username);
				cv.put("password", pass_enc);
				
				if (count == 0) {
					db.getWritableDatabase().insert("ftp_servers", null, cv);
				} else {
					db.getWritableDatabase().update("ftp_servers", cv, find, findArgs);
				}
			}catch(Exception e){}

			// call listener
			if (savedListener != null) {
				// The listener fires even when the database write failed, since that exception is
				// caught above.
				savedListener.onServerSaved();
			}

			this.dismiss();
			break;

		case R.id.ftpDelete:
			// confirm delete
			new AlertDialog.Builder(context)
					.setMessage(
							"Do you really want to remove the FTP server?")
					.setPositiveButton(
							context.getResources().getString(
									R.string.dialog_yes_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// remove values from sql
									String name = nameField.getText().toString();
									String host = hostField.getText().toString();
									int port = new FtpServer().port;
									try { port = Integer.parseInt(portField
											.getText().toString()); } catch (NumberFormatException e) {}
									String username = usernameField.getText()
											.toString();
									String password = passwordField.getText()
											.toString();

									SQLiteOpenHelper db = FtpDatabase
											.getInstance(context);
									
									// Deletes every row with the field's host. Because the host
									// field is locked when editing, this is the host the dialog
									// was opened for.
									try{
										// FTP entry
										db.getWritableDatabase().execSQL(
														"DELETE FROM ftp_servers WHERE host=?;",
														new Object[] { host });

									}catch(Exception e){}

									// call listener
									if (savedListener != null) {
										savedListener.onServerSaved();
									}

									// Dismisses the setup dialog itself, not only the
									// confirmation.
									dismiss();
								}
							})
					.setNegativeButton(
							context.getResources().getString(
									R.string.dialog_no_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ftp_setup_dialog);

		this.nameField = (TextView) findViewById(R.id.ftpName);
		this.hostField = (TextView) findViewById(R.id.ftpHost);
		this.passwordField = (TextView) findViewById(R.id.ftpPassword);
		this.portField = (TextView) findViewById(R.id.ftpPort);
		this.usernameField = (TextView) findViewById(R.id.ftpUsername);
		this.passwordField = (TextView) findViewById(R.id.ftpPassword);

		View delButton = findViewById(R.id.ftpDelete);

		// ok-button
		Button okButton = (Button) findViewById(R.id.ftpOk);
		okButton.setOnClickListener(this);

		if (server != null) {
			// prefill for entry
			nameField.setText(server.name);
			hostField.setText(server.host);
			// Locking the host keeps edits on the same row, because saving and deleting both match
			// rows by host.
			hostField.setEnabled(false);
			portField.setText(Integer.toString(server.port));
			usernameField.setText(server.username);
			passwordField.setText(server.password);

			delButton.setVisibility(View.VISIBLE);
			delButton.setOnClickListener(this);
			okButton.setText(context.getString(R.string.dialog_ok_button));

		} else {
			// A new server has nothing to delete, so the button is hidden, but INVISIBLE keeps its
			// layout space.
			delButton.setVisibility(View.INVISIBLE);
		}
	}

}
