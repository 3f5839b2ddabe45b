/*
 * Fills a list of countries that have sticky letter headers. Each row shows the name, code, dial
 * code and a flag image read from assets. Headers are grouped by the first character of each
 * country's sort letter. A tap on a row, or on its ripple overlay, sends that country's fields
 * back to the hosting activity as a string-list result under "KEY_ARRAY_DATA". setCountries swaps
 * the list and redraws.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.AppUtils;

import app.model.Country;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import com.utilities.RobotoRippleTextView;

import io.id123.unionid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.util.ErrorLogger;

public class CountryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Each click clears the list, then appends code, dial code, details and name in that order, so
     * it always holds the last clicked country's four entries.
     */
    private final ArrayList<String> selectedCodes = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context context;
    private final Activity activity;
    private ArrayList<Country> countries;

    public CountryAdapter(Context context, ArrayList<Country> countries2) {
        this.context = context;
        countries = countries2;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must be an Activity, or this cast throws. The selection result is set on
        // this activity.
        activity = (Activity) context;
    }

    /**
     * Reads "flags/<name>.png" from assets. An IOException is logged and the method returns null,
     * which leaves the ImageView empty. The finally block closes the stream whether or not
     * decoding succeeded.
     */
    private Drawable loadFlag(Context context, String infoArray) {
        AssetManager mngr = context.getAssets();
        Drawable drawable = null;
        InputStream in = null;
        try {
            in = mngr.open("flags/" + infoArray + ".png");
            drawable = Drawable.createFromStream(in, null);
        } catch (final IOException e) {
            ErrorLogger.log(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return drawable;
    }

    /**
     * This and onHeaderClick build the same four-entry list and post the same result. The view
     * argument is not read.
     */
    private void onRowClick(int position, View v) {

        selectedCodes.clear();
        selectedCodes.add(countries.get(position).getCode());
        selectedCodes.add(countries.get(position).getDialCode());
        selectedCodes.add(countries.get(position).getMinDigits());
        selectedCodes.add(countries.get(position).getName());

        AppUtils.setResultWithStringList(activity, "KEY_ARRAY_DATA", selectedCodes);

    }

    /**
     * Despite its name, this is wired to each row's ripple overlay in getView, not to the sticky
     * header view.
     */
    private void onHeaderClick(int position, View v) {

        selectedCodes.clear();
        selectedCodes.add(countries.get(position).getCode());
        selectedCodes.add(countries.get(position).getDialCode());
        selectedCodes.add(countries.get(position).getMinDigits());
        selectedCodes.add(countries.get(position).getName());

        AppUtils.setResultWithStringList(activity, "KEY_ARRAY_DATA", selectedCodes);
    }

    @Override
    public long getHeaderId(int position) {
        // The id is the character code of the first char, so every row whose sort letter starts
        // with the same char shares one header. For example, 'A' gives 65. There is no uppercasing
        // here, so 'a' and 'A' form separate groups. An empty sort letter throws.
        return countries.get(position).getSortLetter().charAt(0);
    }

    /**
     * A linear scan that returns the index of the first row whose uppercased first sort char
     * equals the given code, or -1 if none does. For example, 66 ('B') finds the first row whose
     * sort letter starts with 'b' or 'B'.
     */
    public int getPositionForSection(int headerPosition) {
        for (int i = 0; i < getCount(); i++) {

            char temp = countries.get(i).getSortLetter().toUpperCase().charAt(0);
            if (temp == headerPosition) {
                return i;
            }
        }
        return -1;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView != null) {
            holder = (HeaderHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with no parent, so the root's layout params from XML are not applied.
            convertView = inflater.inflate(R.layout.item_selectcountry_layout, null);
            holder = new HeaderHolder(convertView);
            convertView.setTag(holder);
        }

        char firstCharacter = countries.get(position).getSortLetter().charAt(0);
        String header = firstCharacter + "";
        holder.headerText.setText(header);
        return convertView;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CountryRowHolder holder;

        if (convertView == null) {
            holder = new CountryRowHolder();
            convertView = inflater.inflate(R.layout.list_item_select_country, parent, false);
            holder.rowLayout = (ConstraintLayout) convertView.findViewById(R.id.linearLayout);
            holder.rippleOverlay = (RobotoRippleTextView) convertView.findViewById(R.id.tv_ripple_overlay);
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            holder.countryFlag = (ImageView) convertView.findViewById(R.id.country_flag);
            holder.countryCode = (TextView) convertView.findViewById(R.id.country_code);
            holder.dialCode = (TextView) convertView.findViewById(R.id.country_dial_code);
            convertView.setTag(holder);
        } else {
            holder = (CountryRowHolder) convertView.getTag();
        }
        // Resets the overlay radius on every bind, so a recycled row does not keep the previous
        // row's value.
        holder.rippleOverlay.setRadius(0f);

        holder.countryName.setText(countries.get(position).getName());
        holder.countryCode.setText(countries.get(position).getCode());
        holder.dialCode.setText(countries.get(position).getDialCode());
        // The flag asset is named by the country code, and it is read from disk on every bind
        // because nothing is cached.
        holder.countryFlag.setImageDrawable(loadFlag(context, countries.get(position).getCode()));
        // The listeners are set again on every bind so that the lambdas capture the current
        // position, not the one a recycled view had.
        holder.rowLayout.setOnClickListener(view -> onRowClick(position, view));
        holder.rippleOverlay.setOnClickListener(view -> onHeaderClick(position, view));
        return convertView;
    }

    static class HeaderHolder {
        TextView headerText;

        HeaderHolder(View view) {
            headerText = (TextView) view.findViewById(R.id.headText);
        }
    }

    private class CountryRowHolder {

        ConstraintLayout rowLayout;
        RobotoRippleTextView rippleOverlay;
        TextView countryName;
        ImageView countryFlag;
        TextView countryCode;
        TextView dialCode;

    }

    /**
     * Stores the given list reference as-is and redraws every row.
     */
    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }
}
