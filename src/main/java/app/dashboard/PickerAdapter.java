/*
 * Fills a picker list with app entries, each showing an icon and a name. The entry whose name
 * matches the localized remove-photo text is drawn in dark pink. Each row's accessibility text is
 * the entry name followed by the localized "button" word.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AppEntry;

import io.id123.unionid.R;

import java.util.ArrayList;

public class PickerAdapter extends ArrayAdapter<AppEntry> {
    /**
     * The same list given to the superclass. getItem and getCount read it directly.
     */
    private ArrayList<AppEntry> items;

    public PickerAdapter(Context context, ArrayList<AppEntry> items) {
        super(context, 0, items);
        this.items = items;
    }

    @Override
    public AppEntry getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        LayoutInflater pickerInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Always inflate a fresh view instead of reusing convertView
        convertView = pickerInflater.inflate(R.layout.item_select_picker, null);
        // Any exception while filling the row is swallowed, and the partly filled view is still
        // returned.
        try {
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView imageName = (TextView) convertView.findViewById(R.id.name);
            RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.root_layout);
            icon.setImageDrawable(items.get(index).getIcon());
            imageName.setText(items.get(index).getName());
            // Compares the shown name with the localized remove-photo string, ignoring case.
            if (imageName.getText().toString().equalsIgnoreCase(convertView.getResources().getString(R.string.remove_profile_photo)))
                imageName.setTextColor(convertView.getResources().getColor(R.color.dark_pink));
            layout.setContentDescription(items.get(index).getName() + getContext().getString(R.string.button));
        } catch (Exception ex) {
        }
        return convertView;
    }


}
