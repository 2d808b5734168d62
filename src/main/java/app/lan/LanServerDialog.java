/*
 * Dialog for adding or editing a saved LAN computer. With no server it starts blank, and OK stores
 * the typed name and address as a new entry. With a server it fills in the fields, locks the
 * identifying field (the address when one exists, otherwise the name), and shows a delete button.
 * Delete asks for confirmation, then removes the entry from the lan table and from
 * ServerListAdapter's shared servers list. Saving and deleting both call onServerSaved when the
 * context implements ServerChangeListener.
 */
package app.lan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.Tracker;

import app.util.AppUtils;
import app.filebrowser.SessionStore;

public class LanServerDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public SessionStore.CacheKey server;
    public TextView nameText;
    public TextView ipText;
    public ServerChangeListener listener;

    public LanServerDialog(Context context, SessionStore.CacheKey server) {
        super(context);
        this.context = context;
        this.server = server;
        try {
            // A failed cast is swallowed and leaves listener null, which is why every call site
            // checks it first.
            this.listener = (ServerChangeListener)context;
        } catch (Exception e) {}
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The analytics event is sent only when a tracker exists. The key is rebuilt from the
            // current field text, so an address-keyed server can be saved under a new name.
            case R.id.lanOk:
                //  track new server
                Tracker t = PortfolioApplication.tracker;
                if (t != null)
                    AppUtils.sendEvent("File transfer", "LAN", "New LAN server", t);
                SessionStore.CacheKey cacheKey = new SessionStore.CacheKey(nameText.getText().toString(), ipText.getText().toString());
                LanDatabase.getInstance(context).saveComputer(cacheKey);
                if (listener != null)
                    listener.onServerSaved();
                this.dismiss();
                break;

            case R.id.lanDelete:
                //  show confirmation dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Are you sure you want to forget this computer?").setPositiveButton(context.getResources().getString(R.string.dialog_yes_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String name = nameText.getText().toString();
                                String ip = ipText.getText().toString();

                                //  forget the saved computer, by address if known, else by name
                                SQLiteOpenHelper database = LanDatabase.getInstance(context);
                                try {
                                    String column;
                                    String value;
                                    // An empty address deletes by name, otherwise by address. For
                                    // example, name "NAS" with no address runs DELETE FROM lan
                                    // WHERE lan_name=? with "NAS" bound. The column always comes
                                    // from one of the two literals, and the value is passed as a
                                    // bind argument.
                                    if (ip.length() == 0) {
                                        column = "lan_name";
                                        value = name;
                                    } else {
                                        column = "lan_ip";
                                        value = ip;
                                    }
                                    database.getWritableDatabase().execSQL("DELETE FROM lan WHERE " + column + "=?;", new Object[]{value});
                                } catch (Exception e) {}

                                // Iterates backwards so that removing index i2 does not shift
                                // entries that have not been visited yet. Only entries whose
                                // address and name both match are removed.
                                for (int i2=ServerListAdapter.servers.size()-1; i2>=0; i2--) {
                                    SessionStore.CacheKey cacheKey = ServerListAdapter.servers.get(i2);
                                    if (cacheKey.address.equals(ip) && cacheKey.name.equals(name))
                                        ServerListAdapter.servers.remove(i2);
                                }
                                // Lets the owning screen refresh its list after the entry has been
                                // removed.
                                if (listener != null)
                                    listener.onServerSaved();

                                dismiss();
                            }
                        }
                ).setNegativeButton(context.getResources().getString(R.string.dialog_no_button),new DialogInterface.OnClickListener() {
                            // Does nothing; the alert closes through the builder's default button
                            // dismissal, and this dialog stays open.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }
                );
                builder.show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.local_network_dialog);

        nameText = (TextView) findViewById(R.id.lanName);
        ipText = (TextView) findViewById(R.id.lanIp);
        View deleteButton = findViewById(R.id.lanDelete);
        Button okButton = (Button) findViewById(R.id.lanOk);
        okButton.setOnClickListener(this);
        View ipLayout = findViewById(R.id.lanIpContainer);
        if (server != null) {
            // A server without an address is identified by its name, so the address row is hidden
            // and the name is locked. Otherwise the address is locked and the name stays editable.
            if (server.address.length() == 0) {
                ipLayout.setVisibility(View.GONE);
                nameText.setEnabled(false);
            } else {
                ipLayout.setVisibility(View.VISIBLE);
                ipText.setText(server.address);
                ipText.setEnabled(false);
            }
            nameText.setText(server.name);

            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);
            okButton.setText(context.getString(R.string.dialog_ok_button));
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    public interface ServerChangeListener {
        void onServerSaved();
    }

}
