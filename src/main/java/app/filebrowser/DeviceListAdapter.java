/*
 * Lists storage devices below headerCount "..." header rows, shifting each position by headerCount
 * before reaching the base adapter's device list. Header rows use the platform's one-line list
 * item. Device rows show the name, size, type icon and used-space bar, plus a note for read-only
 * or writable KitKat space.
 */
package app.filebrowser;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.storage.DeviceListAdapter.StorageDevice;
import app.storage.DeviceListAdapter.StorageType;

import com.ZaltaZa.slingShotPortfolio.R;

public class DeviceListAdapter extends app.storage.DeviceListAdapter {
    /**
     * Number of "..." rows placed before the devices; every position below this is a header.
     */
    public int headerCount = 1;

    @Override
    public int getCount() {
        return super.getCount() + headerCount;
    }

    @Override
    public Object getItem(final int position) {
        // Example: with headerCount 1, position 0 returns "..." and position 3 returns device 2 of
        // the base list.
        return position > headerCount - 1 ? super.getItem(position - headerCount) : "...";
    }

    // Header and device rows inflate different layouts, so each kind recycles only its own views.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        return position > headerCount - 1 ? 1 : 0;
    }

    public DeviceListAdapter(final Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final boolean isDevice = position > headerCount - 1;
        this.parentGroup = parent;
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view always has the right layout, because getItemViewType keeps header
            // and device rows apart.
            view = inflater.inflate(isDevice ? R.layout.file_browser_device_item : android.R.layout.simple_list_item_1, null);
        }

        if (!isDevice) {
            final TextView t = (TextView) view.findViewById(android.R.id.text1);
            t.setText("...");
            return view;
        }

        final StorageDevice device = devices.get(position - headerCount);
        final TextView deviceName = (TextView) view.findViewById(R.id.device_name);
        final TextView deviceNameAttribute = (TextView) view.findViewById(R.id.device_name_attr);

        // readOnly is checked first, so a read-only device shows the red note whatever its type.
        if (device.readOnly) {
            deviceNameAttribute.setVisibility(View.VISIBLE);
            deviceNameAttribute.setText(context.getString(R.string.devices_kitkat_readonly_space));
            deviceNameAttribute.setTextColor(Color.RED);
        } else if (device.type == StorageType.KitKatSandbox) {
            deviceNameAttribute.setVisibility(View.VISIBLE);
            deviceNameAttribute.setText(context.getString(R.string.devices_kitkat_writable_space));
            deviceNameAttribute.setTextColor(Color.GREEN);
        } else {
            // INVISIBLE keeps the note's space in the row and hides text left on a recycled view.
            deviceNameAttribute.setVisibility(View.INVISIBLE);
        }

        deviceName.setText(device.name);
        ((TextView) view.findViewById(R.id.device_size)).setText(device.sizeLabel);
        ((ImageView) view.findViewById(R.id.device_type_icon)).setImageResource(device.iconRes);
        ((ProgressBar) view.findViewById(R.id.device_storage)).setProgress(device.usedPercent);

        return view;
    }
}
