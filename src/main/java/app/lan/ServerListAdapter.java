/*
 * Lists LAN computers as one "..." header row followed by each entry of the static servers list.
 * The constructor merges computers loaded from LanDatabase into that list. An address match marks
 * the existing entry saved and copies the name onto it. A name match only counts as found and
 * leaves the entry unchanged. Loaded computers with no match are appended. Saved rows show at full
 * opacity with an edit icon that opens LanServerDialog, and the other rows are dimmed.
 */
package app.lan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.filebrowser.FileListAdapter;
import app.filebrowser.SessionStore;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

public class ServerListAdapter extends FileListAdapter implements View.OnClickListener {
    /**
     * Offsets list positions into servers; getView and getItemViewType still test position 0
     * directly as the header.
     */
    public int headerCount = 1;
    public Context context;

    /**
     * Static and shared with LanServerDialog and FileBrowserAdapter, so changes made there show
     * here. Entries with saved set render as saved; the rest are dimmed.
     */
    public static ArrayList<SessionStore.CacheKey> servers = new ArrayList<SessionStore.CacheKey>();
    public EmptyMessageListener listener;

    public View parentView;

    public ServerListAdapter(Context context) {
        this.context = context;
        if (servers == null)
            servers = new ArrayList<SessionStore.CacheKey>();

        //  load list of saved servers
        ArrayList<SessionStore.CacheKey> saved = LanDatabase.getInstance(this.context).loadComputers();
        for (SessionStore.CacheKey server : saved) {
            boolean found = false;
            for (SessionStore.CacheKey existing : servers) {
                // Saved computers with an address are matched by address; those with only a name
                // are matched by name.
                if (server.address != null && server.address.length() > 0) {
                    //  network address
                    if (server.address.equals(existing.address)) {
                        existing.saved = true;
                        existing.name = server.name;
                        found = true;
                        break;
                    }
                } else if (server.name != null && server.name.length() > 0) {
                    //  network name
                    if (server.name.equals(existing.name)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found)
                servers.add(server);
        }
        try {
            // Stays null when the context does not implement EmptyMessageListener, because the
            // failed cast is swallowed.
            this.listener = (EmptyMessageListener)context;
        } catch (Exception e) {}
    }

    @Override
    public int getCount() {
        return servers.size() + headerCount;
    }

    @Override
    public Object getItem(int i) {
        // Server rows return an empty string and the header returns "...".
        if (i > headerCount - 1)
            return "";
        return "...";
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    // The header and the server rows inflate different layouts, so each kind recycles only its own views.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        // Type 0 is the header, built from the platform's simple_list_item_1; type 1 is a server
        // row.
        return i == 0 ? 0 : 1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        boolean isHeader = (i == 0);
        int resourceId = isHeader ? android.R.layout.simple_list_item_1 : R.layout.smb_server_item;
        parentView = viewGroup;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resourceId, null);
        }

        if (i == 0) {
            TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
            textView1.setText("...");
        } else {
            int index = i - headerCount;
            SessionStore.CacheKey server = servers.get(index);
            TextView serverName = (TextView)view.findViewById(R.id.fileBrowserItemName);
            serverName.setText(server.getAlternateName());
            ImageView icon = (ImageView)view.findViewById(R.id.fileBrowserItemIcon);
            icon.setImageResource(R.drawable.lan_computer);
            TextView serverAddress = (TextView)view.findViewById(R.id.fileBrowserItemInfo);
            // The address appears as a second line only when the row also has a name, so it is not
            // shown twice.
            if (server.address.length() > 0 && server.name.length() > 0) {
                serverAddress.setVisibility(View.VISIBLE);
                serverAddress.setText(server.address);
            } else {
                serverAddress.setVisibility(View.GONE);
            }
            View editIcon = view.findViewById(R.id.fileBrowserServerEdit);

            if (server.saved) {
                editIcon.setVisibility(View.VISIBLE);
                // The tag is the index into servers, not the list position; onClick reads it back
                // through toString.
                editIcon.setTag(index);
                editIcon.setOnClickListener(this);
                view.setAlpha(1.0f);  //  saved server
            } else {
                editIcon.setVisibility(View.GONE);
                view.setAlpha(0.4f);  //  unsaved server
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fileBrowserServerEdit:
                Object tag = v.getTag();
                if (tag != null) {
                    int index = Integer.parseInt(tag.toString());
                    SessionStore.CacheKey server = servers.get(index);
                    LanServerDialog dialog = new LanServerDialog(context, server);
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public void toggleSelection(int i) {
    }

    @Override
    public ArrayList<String> getSelectedPaths() {
        // Server rows cannot be selected, so no paths are returned.
        return null;
    }

    public interface EmptyMessageListener {
        void showEmptyMessage(String message);
    }
}
