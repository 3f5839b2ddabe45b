/*
 * Lists the user's registered devices with model, platform icon, registration date and a "current"
 * label. The current device is found by matching this device's id. A long press puts the row into
 * delete mode, shown as highlighted, and opens a confirmation dialog. Confirming hands the device
 * id to the MessageCallback and logs an analytics event; cancelling only clears the highlight.
 * deleteMode and selectedPosition are shared by all rows, so only one row can be highlighted at a
 * time.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import account.MessageCallback;

import app.account.DeviceInfo;

import app.model.Organization;

import app.util.MessageDialog;
import app.util.DateUtils;
import app.util.DeviceIdProvider;
import app.util.UpdateDialogCallback;

import io.id123.unionid.R;

import java.text.ParseException;
import java.util.ArrayList;

import app.analytics.Analytics;

import app.util.ErrorLogger;

public class DeviceListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    private final MessageCallback deviceActions;
    private ArrayList<DeviceInfo> devices;
    /**
     * Only read while deleteMode is true. A long press sets it to the pressed row.
     */
    private int selectedPosition;
    private boolean deleteMode = false;

    public DeviceListAdapter(Context context, ArrayList<DeviceInfo> briefDevices, MessageCallback action) {
        this.context = context;
        devices = briefDevices;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        deviceActions = action;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int index) {
        return devices.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every call inflates a new view and ignores convertView. The holder is stored as the tag
        // and read straight back.
        DeviceHolder holder = new DeviceHolder();
        convertView = inflater.inflate(R.layout.list_item_my_device, parent, false);
        holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.device_linear_parent);
        holder.selectedOverlay = convertView.findViewById(R.id.view_bg);
        holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
        holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
        holder.currentLabel = (TextView) convertView.findViewById(R.id.current_device);
        holder.registeredText = (TextView) convertView.findViewById(R.id.device_on_registered);

        convertView.setTag(holder);
        DeviceHolder deviceHolder = (DeviceHolder) convertView.getTag();
        DeviceIdProvider tempProvider = new DeviceIdProvider();
        // Compares this device's id with the row's id, ignoring case. A match shows the "current"
        // label, and both branches set the model name.
        if (tempProvider.getDeviceId(context).equalsIgnoreCase(devices.get(position).getDeviceId())) {
            deviceHolder.deviceName.setText(devices.get(position).getModel());
            deviceHolder.currentLabel.setVisibility(View.VISIBLE);
        } else {
            deviceHolder.deviceName.setText(devices.get(position).getModel());
            deviceHolder.currentLabel.setVisibility(View.GONE);
        }
        // A null type leaves the icon from the layout. Any type other than "android" (compared
        // ignoring case) gets the Apple icon.
        if (devices.get(position).getType() != null) {
            if (devices.get(position).getType().equalsIgnoreCase("android")) {
                deviceHolder.deviceIcon.setImageDrawable(VectorDrawableCompat.create(this.context.getResources(), R.drawable.ic_android_svg, null));
            } else {
                deviceHolder.deviceIcon.setImageDrawable(VectorDrawableCompat.create(this.context.getResources(), R.drawable.ic_apple_svg, null));
            }
        }

        try {
            // If formatDate throws ParseException, it is logged and the registered text keeps its
            // layout default.
            String registered = this.context.getResources().getString(R.string.registered) + " " + new DateUtils().formatDate(devices.get(position).getRegistered());
            deviceHolder.registeredText.setText(registered);

        } catch (ParseException e) {
            ErrorLogger.log(e);
        }

        deviceHolder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Both fields are set before notifyDataSetChanged, so the redraw highlights this
                // row through the check below.
                deleteMode = true;
                selectedPosition = position;
                notifyDataSetChanged();
                new MessageDialog(context, context.getResources().getString(R.string.confirmed_required_revoke),
                        context.getResources().getString(R.string.are_you_sure_you_want_to_link),
                        context.getResources().getString(R.string.yes_continue),
                        context.getResources().getString(android.R.string.cancel), new UpdateDialogCallback() {

                    @Override
                    public void onTextInput(final CharSequence str) {

                    }

                    @Override
                    public void onResult(final int code, final String rcode, final String message, final Organization item) {

                    }

                    @Override
                    public void onConfirm() {
                        try {
                            // Clears delete mode before passing the row's id to the callback. Any
                            // exception in this block is logged and not rethrown.
                            deleteMode = false;
                            notifyDataSetChanged();
                            deviceActions.onMessage(devices.get(position).getDeviceId());
                            // The event carries the id DeviceIdProvider gives for this context,
                            // not the id of the row passed to the callback.
                            Analytics.logEvent(Analytics.REVOKE_DEVICE_EVENT, "device-id", (new DeviceIdProvider()).getDeviceId(context));
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }

                    @Override
                    public void onCancel() {
                        deleteMode = false;
                        notifyDataSetChanged();
                    }
                });
                // Returning true consumes the long press.
                return true;
            }
        });

        // The highlight needs both delete mode and a matching position. Every other row is painted
        // white with the overlay hidden.
        if (deleteMode && position == selectedPosition) {
            deviceHolder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.sky_cyn_blue));

            deviceHolder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            deviceHolder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            deviceHolder.selectedOverlay.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class DeviceHolder {

        View selectedOverlay;
        ImageView deviceIcon;
        LinearLayout rowLayout;

        TextView deviceName;
        TextView registeredText;
        TextView currentLabel;

    }
}
