/*
 * Shows a map of requested fields as key and value rows and marks the ones it cannot supply.
 * buildRows copies every key, and its JSON-serialised value with quotes removed, into two parallel
 * lists in map order. When binding, keys containing card., and profile keys outside the fixed
 * profileFields list, are shown in a red contrast colour with N/A. Known profile keys get a
 * readable label and their cleaned value, and any other key is shown with its value as is.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.text.StringCleaner;
import app.util.TextCapitalizer;

import io.id123.unionid.R;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class ProfileDetailsAdapter extends RecyclerView.Adapter<ProfileDetailsAdapter.RowHolder> {
    private final Context context;
    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<String> values = new ArrayList<>();
    private final Map<String, Object> data;
    /**
     * Profile keys this adapter shows a value for; any other profile. key is treated as
     * unavailable.
     */
    private final String[] profileFields = {
            "profile.full_name",
            "profile.first_name",
            "profile.last_name",
            "profile.street",
            "profile.city",
            "profile.state",
            "profile.country",
            "profile.zip",
    };

    public ProfileDetailsAdapter(Context context, Map<String, Object> data) {
        this.context = context;
        this.data = data;
        buildRows(data);
    }

    private void buildRows(Map<String, Object> map) {
        for (Object key : map.keySet()) {
            keys.add(key.toString());
            String v = new Gson().toJson(map.get(key.toString()));
            v = v.replace("\"", "");
            values.add(v);
        }
    }

    @Override
    public int getItemCount() {
        // Equals the size of keys, since buildRows adds one row per map entry.
        return data.size();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The divider line is hidden above the first row only.
        if (position == 0) {
            holder.lineView.setVisibility(View.INVISIBLE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }
        // The default colours saved in the holder are restored first, because a recycled row may
        // still carry the red from an earlier unavailable field.
        holder.keyView.setTextColor(holder.keyColors);
        holder.valueView.setTextColor(holder.valueColors);
        // Checked before profile. and matched with contains, so a key holding both prefixes is
        // handled as a card field. For example, card.Member ID shows as Member ID: with N/A.
        if (keys.get(position).contains("card.")) {
            holder.keyView.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
            String key = keys.get(position).replace("card.", "") + ":";
            holder.keyView.setText(key);
            holder.valueView.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
            holder.valueView.setText("N/A");

        } else if (keys.get(position).contains("profile.")) {
            if (Arrays.asList(profileFields).contains(keys.get(position))) {
                // For example, profile.first_name becomes first name: before it is capitalised.
                String key = keys.get(position).replace("profile.", "").replace("_", " ") + ":";
                key = TextCapitalizer.capitalizeWords(key);
                holder.keyView.setText(key);
                holder.valueView.setText(StringCleaner.clean(values.get(position)));
            } else {
                holder.keyView.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
                String key = keys.get(position).replace("profile.", "") + ":";
                holder.keyView.setText(key);
                holder.valueView.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
                holder.valueView.setText("N/A");
            }
        } else {
            // Other keys such as expires_at become expires at: and show the raw value without
            // cleaning.
            String key = keys.get(position).replace("_", " ") + ":";
            key = TextCapitalizer.capitalizeWords(key);
            holder.keyView.setText(key);
            holder.valueView.setText(values.get(position));
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_request_details, parent, false);
        return new RowHolder(v);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView keyView, valueView;
        final View lineView;
        final ColorStateList keyColors, valueColors;

        RowHolder(View itemView) {
            super(itemView);
            keyView = itemView.findViewById(R.id.text_key_of_request_details);
            valueView = itemView.findViewById(R.id.text_value_of_request_details);
            lineView = itemView.findViewById(R.id.viewLine);
            // The layout's own text colours are captured once so that each bind can reset them.
            keyColors = keyView.getTextColors();
            valueColors = valueView.getTextColors();
        }
    }
};
