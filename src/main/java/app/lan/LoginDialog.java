/*
 * Asks for the username and password of one server. The constructor fills in a stored username
 * when one exists. On OK, the typed pair goes into the in-memory SessionStore.sessions map, and a
 * row in the lan table is inserted or updated with the username and an encrypted password. That
 * password is the empty string when Remember is unchecked. The host passed in is then notified,
 * and the dialog closes.
 */
package app.lan;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import app.main.XmpUtils;
import app.filebrowser.SessionStore;
import app.filebrowser.FileBrowserHost;

import com.ZaltaZa.slingShotPortfolio.R;

public class LoginDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public SessionStore.CacheKey server;
    public LoginListener listener;
    public TextView username;
    public TextView password;
    public CheckBox remember;
    public TextView serverName;
    /**
     * Stays empty when the lookup throws, for instance when getCredentials returns null and
     * reading user fails; that exception is caught.
     */
    public String savedUsername = "";

    public LoginDialog(SessionStore.CacheKey server, Context context, FileBrowserHost host) {
        super(context);
        this.context = context;
        this.server = server;
        try {
            this.savedUsername = LanDatabase.getInstance(context).getCredentials(server).user;
        } catch (Exception e) {}
        try {
            // The host passed in becomes the listener that receives onServerSaved after OK.
            this.listener = host;
        } catch (Exception e) {}
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.loginOK) {
            SessionStore.CacheKey cacheKey = server;
            SessionStore.SessionEntry login = new SessionStore.SessionEntry(username.getText().toString(), password.getText().toString());
            // The session entry always holds the typed password, even with Remember unchecked.
            // findCredentials checks this map first, so it returns this entry before any stored
            // row.
            SessionStore.sessions.put(cacheKey, login);

            String savePassword = remember.isChecked() ? password.getText().toString() : "";

            //  save username and, if remembered, the encrypted password
            LanDatabase database = LanDatabase.getInstance(context);
            try {
                // Counts rows matching the server's where clause. Zero inserts a new row, and any
                // other count updates the matching rows in place.
                String selection = database.getWhereClause(server);
                long count = DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "lan", selection);
                // An unchecked Remember box encrypts the empty string, so an update replaces any
                // previously stored password.
                byte[] encryptedPassword = XmpUtils.aesEncrypt("PortfolioLanKey1", savePassword);
                ContentValues values = new ContentValues();
                values.put("lan_name", server.name);
                values.put("lan_ip", server.address);
                values.put("lan_username", username.getText().toString());
                values.put("lan_password_secure", encryptedPassword);
                if (count == 0L)
                    database.getWritableDatabase().insert("lan", null, values);
                else
                    database.getWritableDatabase().update("lan", values, selection, null);
            } catch (Exception e) {}

            // The listener is the FileBrowserHost passed in. It is notified even when the save threw.
            if (listener != null)
                listener.onServerSaved();
            this.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_dialog);
        serverName = (TextView)findViewById(R.id.loginServerName);
        serverName.setText(server.getAlternateName());
        password = (TextView)findViewById(R.id.loginPassword);

        try {
            username = (TextView)findViewById(R.id.loginUsername);
            username.setText(savedUsername);
            // When a username is already filled in, focus moves straight to the password field.
            if (savedUsername.length() > 0) {
                password.setFocusableInTouchMode(true);
                password.requestFocus();
            }
        } catch (Exception e) {}

        remember = (CheckBox)findViewById(R.id.loginRemember);

        View okButton = findViewById(R.id.loginOK);
        okButton.setOnClickListener(this);
    }

    public interface LoginListener {
        void onServerSaved();
    }
}
