/*
 * Shows regions from the local database and records the one the user taps. The list holds either
 * the regions whose abbreviations arrive in "ARGS_REGION" or every stored region.
 * createContentView inflates the layout, binds the views through the one-argument onViewCreated
 * and sets up the toolbar. Next, the two-argument onViewCreated reads the arguments, loads the
 * list and attaches the adapter. A tap saves the region's abbreviation under "CURRENT_REGION",
 * notifies the listener and, outside region mode, pops the back stack. onDestroyView resets the
 * action bar title according to the host activity.
 */
package app.region;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.regions.Region;

import app.card2.BaseFragment;
import app.database.IdeeDatabaseHelper;
import app.util.AppUtils;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.LoginEmailPhoneActivity;

import io.id123.unionid.R;

import app.account.SharedPreferenceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class RegionListFragment extends BaseFragment implements RegionAdapter.OnItemClickListener {
    public static final Companion companion = new Companion();
    public static String TAG = "RegionList";

    private RegionAdapter adapter;
    private final HashMap<String, Object> cache = new HashMap<>();
    private Bundle extras;
    private IdeeDatabaseHelper databaseHelperDashBoardInfo;
    private boolean isRegion;
    private Context mContext;
    private LinearLayout mRegionHeader;
    private RecyclerView mRecyclerView;
    /**
     * Adapter positions index straight into this list, so it must remain the same list that was
     * handed to RegionAdapter.
     */
    private ArrayList<Region> regionList;
    private LinearLayout mRegionLogo;
    /**
     * Stays null unless the arguments carry ARGS_REGION; null selects the unfiltered query in
     * initRegionData.
     */
    private ArrayList<String> regions;
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private RegionSelectListener mListener;

    public interface RegionSelectListener {
        void onRegionSelected(Region region);
    }

    /**
     * When the system recreates a fragment it uses the no-argument constructor, so mListener is
     * then null and a tap only updates preferences and navigation.
     */
    public RegionListFragment(RegionSelectListener listener) {
        mListener = listener;
    }

    public RegionListFragment() {
        this(null);
    }

    /**
     * requireNonNull throws if ARGS_REGION is present but mapped to null; isRegion stays false
     * when its key is missing.
     */
    private void parseArguments() {
        if (getArguments() != null && getArguments().containsKey("ARGS_REGION")) {
            regions = Objects.requireNonNull(getArguments().getStringArrayList("ARGS_REGION"));
        }
        if (getArguments() != null && getArguments().containsKey("ARGS_IS_REGION")) {
            isRegion = getArguments().getBoolean("ARGS_IS_REGION");
        }
    }

    /**
     * Must run after parseArguments so the regions filter is already known; it also relies on
     * mContext having been set in onAttach.
     */
    private void initRegionData() {
        databaseHelperDashBoardInfo = IdeeDatabaseHelper.getInstance(getContext());
        // Only the regions passed as arguments, otherwise all stored regions
        if (regions != null) {
            regionList = databaseHelperDashBoardInfo.getRegionsByAbbrs(regions);
        } else {
            regionList = databaseHelperDashBoardInfo.getRegions();
        }
        adapter = new RegionAdapter(mContext, regionList, this);
    }

    private void setupRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Assumes the host is an AppCompatActivity whose support action bar is present.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.region));
    }

    @Override
    public void onViewCreated(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRegionLogo = view.findViewById(R.id.layout_id123_logo);
        mRegionHeader = view.findViewById(R.id.linear_select_institute_name);
        mRegionHeader.requestFocus();
        mRegionHeader.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        AppUtils.setAccessibilityDescription(mRegionHeader, getString(R.string.select_your_region) + " Heading");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        parseArguments();
        // The logo is shown only in region mode.
        mRegionLogo.setVisibility(isRegion ? View.VISIBLE : View.GONE);
        initRegionData();
        setupRecyclerView();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region_list, container, false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Views are bound here, before the view is returned, so they are non-null by the time the
        // two-argument onViewCreated runs.
        onViewCreated(view);
        extras = new Bundle();
        setupToolbar();
        // Needed so that onCreateOptionsMenu is called and can clear the host's menu items.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onItemSelected(int position) {
        // The preference is written before the listener is called, so a listener that reads
        // CURRENT_REGION sees the new abbreviation; for example, position 0 saves the first listed
        // region's abbreviation.
        sharedPreferenceData.putString(getContext(), "CURRENT_REGION", regionList.get(position).getAbbr());
        if (mListener != null) {
            mListener.onRegionSelected(regionList.get(position));
        }
        // Outside region mode, a selection closes this list by popping the back stack; in region
        // mode the list stays on screen.
        if (!isRegion) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the host's menu items so none appear while the list is showing.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Login and dashboard hosts get the log-in title back; every other host gets the register
        // title.
        if (getActivity() instanceof LoginEmailPhoneActivity || getActivity() instanceof DashboardNativeActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(requireActivity().getResources().getString(R.string.log_in));
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(requireActivity().getResources().getString(R.string.register));
        }
    }

    /**
     * Holds no members, and its private constructor allows only the single static instance above.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
