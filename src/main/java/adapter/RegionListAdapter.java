package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import api.regions.Region;
import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import app.util.AppUtils;
import io.id123.unionid.R;

/**
 * The regions the user can switch to, by name. A tap on a region whose account is stored here makes it the active
 * region (its tokens become the session's) before the tap is reported by position.
 */
public class RegionListAdapter extends RecyclerView.Adapter<RegionListAdapter.RegionViewHolder> {

    public interface RegionClickListener {
        void onRegionClicked(int position);
    }

    private final Context context;
    private final ArrayList<Region> regions;
    private final RegionClickListener listener;
    private final IdeeDatabaseHelper databaseHelper;
    private final SharedPreferenceData preferences;

    public RegionListAdapter(Context context, ArrayList<Region> regions, RegionClickListener listener,
                             IdeeDatabaseHelper databaseHelper, SharedPreferenceData sharedPreferenceData) {
        this.context = context;
        this.regions = regions;
        this.listener = listener;
        this.databaseHelper = databaseHelper;
        this.preferences = sharedPreferenceData;
    }

    static final class RegionViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        RegionViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_card_name);
        }
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RegionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_region, parent, false));
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position) {
        holder.name.setText(regions.get(position).getName());
        holder.itemView.setOnClickListener(view -> {
            String abbr = regions.get(holder.getAdapterPosition()).getAbbr();
            // A region whose account is stored here becomes the active one at once; the screen then syncs it.
            if (databaseHelper.hasRecord("iDeeDashboardUserInfo", "region", abbr)) {
                AppUtils.switchRegion(context, preferences, abbr);
            }
            listener.onRegionClicked(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }
}
