/*
 * Feeds an AdapterView from a raw list of DiscoveredDevice objects, inflating one row layout per
 * device and filling its title and address text views. The list is held as given and can be
 * swapped later; a null list counts as empty.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornevan.tcg.R;

import java.util.List;

import model.DiscoveredDevice;

/**
 * Lists the PCs found by the cast-screen search: the PC name and its address.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Untyped list: getView casts each element to DiscoveredDevice, so any other element type
     * fails with a ClassCastException when its row is drawn.
     */
    private List devices;

    public DeviceListAdapter(Context context, List devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    /**
     * Only replaces the reference; nothing here tells attached views to redraw.
     */
    public void updateDevices(List devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so no row is requested from it.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions and change when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused as they are; only new rows are inflated, with attachToRoot
        // false because the parent attaches them itself.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_ip_address_item, parent, false);
        }
        DiscoveredDevice device = (DiscoveredDevice) devices.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(device.getName());
        ((TextView) view.findViewById(R.id.ip_address)).setText(device.getIpAddress());
        return view;
    }
}
