/*
 * Lists saved FTP servers from the ftp_servers table as rows of a file-browser list, with one
 * fixed "..." header row at position 0. The constructor loads the servers once through
 * getServerList, which decrypts each stored password. getView, getCount and getItem then work on
 * that in-memory list, shifted by headerItems. Each row's edit button carries its server index as
 * a tag, and onClick uses it to open FtpSetupDialog for that server. When the list is empty, the
 * host is told to show a message.
 */
package app.filebrowser;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.database.FtpDatabase;
import app.main.XmpUtils;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

public class FtpServerAdapter extends FileListAdapter implements
		View.OnClickListener{

	public static class FtpServer{
		public String name = "";
		public String host = "";
		public int port = 21;
		public String username = "anonymous";
		public String password = "";
	}
	
	public FtpServerAdapter(Context context, FileBrowserHost host) {
		this.context = context;
		servers = getServerList(context);
		// show message if no FTP servers found
		try{
			// Both host calls sit inside the try, so a failure in either is ignored and the
			// adapter is still built.
			if (servers.size() == 0 && host != null) {
				host.showEmptyMessage("No ftp servers found.");
				host.uiHandler.sendEmptyMessage(2);
			}
		}catch(Exception e){}
	}

	private static ArrayList<FtpServer> getServerList(Context context) {
		// read list of servers from database

		ArrayList<FtpServer> result = new ArrayList<FtpServer>();
		Cursor c = null;
	
		SQLiteOpenHelper db = FtpDatabase.getInstance(context);
		
		try {
			SQLiteDatabase dbr = db.getReadableDatabase(); 		
			// Columns are read by position (0 name, 1 host, 2 port, 3 username, 4 encrypted
			// password blob), so the table's column order must match this.
			c = dbr.rawQuery("SELECT * FROM ftp_servers", null);	  			

			if(c.moveToFirst()){
				do {
					//FTP servers
					FtpServer s = new FtpServer();
					s.name = c.getString(0);
					s.host = c.getString(1);
					s.port = c.getInt(2);
					s.username = c.getString(3);
					byte[] pass_enc = c.getBlob(4); 
					//password decryption
					if(pass_enc.length > 0){
						try{
							s.password = XmpUtils.aesDecrypt(aes_pass_phrase, pass_enc);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					result.add(s);
				} while (c.moveToNext());
			}

		} catch (SQLException e) {
			// database error: keep the servers read so far
		} finally {
			if (c != null) {
				// close cursor when finished
				c.close();
			}
		}  

		return result;
	}

	private static final String aes_pass_phrase = "PortfolioFtpKey1";
	
	public View parentView;
	public int headerItems = 1;
	public ArrayList<FtpServer> servers = new ArrayList<FtpServer>();
	public Context context;

	// The header and the server rows inflate different layouts, so each kind recycles only its own views.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the header (type 0) and every later position is a server row (type 1).
		return position > 0 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.parentView = parent;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled convertView is reused as is. This relies on the view-type split, so a
			// header view never reaches a server position.
			convertView = inflater.inflate(
					position > 0 ? R.layout.smb_server_item
							: android.R.layout.simple_list_item_1, null);
		}

		if (position == 0) {
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText("...");
		} else {
			final TextView tv = (TextView) convertView
					.findViewById(R.id.fileBrowserItemName);

			ImageView iv = (ImageView) convertView
					.findViewById(R.id.fileBrowserItemIcon);

			TextView tvi = (TextView) convertView
					.findViewById(R.id.fileBrowserItemInfo);

			// edit button
			ImageButton edit = (ImageButton) convertView
					.findViewById(R.id.fileBrowserServerEdit);
			edit.setVisibility(View.VISIBLE);
			// The tag holds the list index, not the adapter position: position 1 gives tag 0, the
			// first server.
			edit.setTag(Integer.valueOf(position - headerItems));
			edit.setOnClickListener(this);

			// show FTP server
			FtpServer s = servers.get(position - headerItems);
			tv.setText(s.name);
			iv.setImageResource(R.drawable.ftp_computer);
			tvi.setText(s.host);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fileBrowserServerEdit:
			Object tag = v.getTag();
			if (tag != null) {
				// The tag is an Integer, so parsing its string gives back the server index set in
				// getView.
				int pos = Integer.parseInt(tag.toString());
				FtpServer s = servers.get(pos);
				(new FtpSetupDialog(context, s)).show();
			}
			break;
		}
	}

	@Override
	public int getCount() {
		return servers.size() + headerItems;
	}

	@Override
	public Object getItem(int position) {
		String s = "...";
		// With headerItems 1, position 0 returns "..." and every server position returns an empty
		// string.
		if (position > headerItems - 1) {
			s = "";
			return s;
		} else {
			return s;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}



	@Override
	public void toggleSelection(int position) {
	}



	@Override
	public ArrayList<String> getSelectedPaths() {
		return null;
	}

}
