/*
 * Shows one row per configured locale and puts a check on the locale LocaleHelper has saved. A tap
 * saves the chosen locale, finishes the hosting activity, and starts the dashboard activity with
 * CLEAR_TOP so the new language applies. The names array and the values array are paired by index.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import app.util.LocaleHelper;

import io.id123.unionid.R;

import app.account.SharedPreferenceData;

/**
 * <h>LanguageAdapter.java</h>
 * <p>
 * Displays list of languages with a check icon on the selected one.
 * <p>
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageHolder> {

    private final Context context;
    /**
     * Index i here names the locale whose code is at localeValues[i]. The item count comes from
     * this array, so a shorter values array would throw on bind or click.
     */
    private final String[] localeNames;
    private final String[] localeValues;
    private final SharedPreferenceData localeManager;
    private boolean ready = false;
    private int position = 0;

    static class LanguageHolder extends RecyclerView.ViewHolder {
        final LinearLayout cardLayout;
        final TextView nameText;
        final ImageView checkIcon;

        LanguageHolder(View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.linear_card_name);
            nameText = itemView.findViewById(R.id.card_name);
            checkIcon = itemView.findViewById(R.id.icon_right);
        }
    }

    public LanguageAdapter(Context c) {
        context = c;
        localeManager = new SharedPreferenceData();

        try {
            // Any exception from init is ignored, and construction goes on to read the arrays.
            localeManager.init(context);
        } catch (Exception e) {
            // No action needed
        }

        localeNames = context.getResources().getStringArray(R.array.locale_names);
        localeValues = context.getResources().getStringArray(R.array.locale_values);
    }

    /**
     * The context must be an Activity, or the cast throws. The current activity is finished before
     * the dashboard is started, and CLEAR_TOP removes activities above an existing dashboard in
     * the task.
     */
    private void setLocaleAndRestart(int position, View v) {
        LocaleHelper.setLocale(context, localeValues[position]);

        Activity activity = (Activity) context;
        activity.finish();

        Intent intent = new Intent(context, DashboardNativeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return localeNames.length;
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final LanguageHolder holder, final int position) {
        holder.cardLayout.setContentDescription(localeNames[position]);
        holder.nameText.setText(localeNames[position]);

        // Captures the bind-time position, which indexes localeValues when the row is tapped.
        holder.cardLayout.setOnClickListener(v -> setLocaleAndRestart(position, v));

        // Read on every bind. equals is an exact, case-sensitive match, so the saved value must
        // equal the array entry exactly.
        String current = LocaleHelper.getSavedLocale(context);
        boolean isCurrent = current.equals(localeValues[position]);
        holder.checkIcon.setVisibility(isCurrent ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public LanguageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layoutView = inflater.inflate(R.layout.item_language, parent, false);
        return new LanguageHolder(layoutView);
    }
}
