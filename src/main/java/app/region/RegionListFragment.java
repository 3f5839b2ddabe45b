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
import database.DatabaseHelperDashBoardInfo;
import app.util.AppHelpers;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.LoginEmailPhoneActivity;

import io.id123.unionid.R;

import prefs.SharedPreferenceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Lists regions from the local dashboard database; picking one saves its abbreviation under
 * CURRENT_REGION.
 */
public final class RegionListFragment extends BaseFragment implements RegionAdapter.OnItemClickListener {
    public static final Companion companion = new Companion();
    public static String TAG = "RegionList";

    private RegionAdapter adapter;
    private final HashMap<String, Object> cache = new HashMap<>();
    private Bundle extras;
    private DatabaseHelperDashBoardInfo databaseHelperDashBoardInfo;
    private boolean isRegion;
    private Context mContext;
    private LinearLayout mRegionHeader;
    private RecyclerView mRecyclerView;
    private ArrayList<Region> regionList;
    private LinearLayout mRegionLogo;
    private ArrayList<String> regions;
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private RegionSelectListener mListener;

    public interface RegionSelectListener {
        void onRegionSelected(Region region);
    }

    public RegionListFragment(RegionSelectListener listener) {
        mListener = listener;
    }

    /**
     * Built this way there is no listener; selecting still saves the region, just without a
     * callback.
     */
    public RegionListFragment() {
        this(null);
    }

    private void parseArguments() {
        // Both keys are optional. A present ARGS_REGION holding null throws instead of falling
        // back to all regions.
        if (e0() != null && e0().containsKey("ARGS_REGION")) {
            regions = Objects.requireNonNull(e0().getStringArrayList("ARGS_REGION"));
        }
        if (e0() != null && e0().containsKey("ARGS_IS_REGION")) {
            isRegion = e0().getBoolean("ARGS_IS_REGION");
        }
    }

    private void initRegionData() {
        databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(g0());
        // Only the regions passed as arguments, otherwise all stored regions
        if (regions != null) {
            regionList = databaseHelperDashBoardInfo.getRegionList(regions);
        } else {
            regionList = databaseHelperDashBoardInfo.getRegionList();
        }
        adapter = new RegionAdapter(mContext, regionList, this);
    }

    private void setupRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        ((AppCompatActivity) a0()).D0().v(true);
        ((AppCompatActivity) a0()).D0().x(true);
        ((AppCompatActivity) a0()).D0().F(a0().getResources().getString(R.string.region));
    }

    @Override
    public void onViewCreated(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRegionLogo = view.findViewById(R.id.layout_id123_logo);
        mRegionHeader = view.findViewById(R.id.linear_select_institute_name);
        // Focus goes to the header so screen readers start at the "Heading" description set below.
        mRegionHeader.requestFocus();
        mRegionHeader.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        AppHelpers.setAccessibilityDescription(mRegionHeader, G0(R.string.select_your_region) + " Heading");
    }

    @Override
    public void C1(View view, Bundle savedInstanceState) {
        super.C1(view, savedInstanceState);
        // Arguments first: isRegion drives the logo just below, and regions picks which list
        // initRegionData loads.
        parseArguments();
        // mRegionLogo is only bound by onViewCreated, called from createContentView; that must run
        // first.
        mRegionLogo.setVisibility(isRegion ? View.VISIBLE : View.GONE);
        initRegionData();
        // The adapter exists only after initRegionData, so attaching it must come second.
        setupRecyclerView();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region_list, container, false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        onViewCreated(view);
        extras = new Bundle();
        setupToolbar();
        o2(true);
        return view;
    }

    @Override
    public void onItemSelected(int position) {
        // The preference is written before the listener runs, so the listener already sees the new
        // region.
        sharedPreferenceData.putString(g0(), "CURRENT_REGION", regionList.get(position).getAbbr());
        if (mListener != null) {
            mListener.onRegionSelected(regionList.get(position));
        }
        // Only outside region mode is d1 called; a null activity or manager just skips it.
        if (!isRegion) {
            FragmentActivity activity = a0();
            if (activity != null) {
                FragmentManager fragmentManager = activity.r0();
                if (fragmentManager != null) {
                    fragmentManager.d1();
                }
            }
        }
    }

    @Override
    public void a1(Context context) {
        super.a1(context);
        mContext = context;
    }

    @Override
    public void g1(Menu menu, MenuInflater inflater) {
        // Clearing before super leaves only what super adds, dropping any earlier items.
        menu.clear();
        super.g1(menu, inflater);
    }

    @Override
    public void k1() {
        super.k1();
        // Login and dashboard hosts get the log-in title; any other host gets the register title.
        if (a0() instanceof LoginEmailPhoneActivity || a0() instanceof DashboardNativeActivity) {
            ((AppCompatActivity) a0()).D0().F(d2().getResources().getString(R.string.log_in));
        } else {
            ((AppCompatActivity) a0()).D0().F(d2().getResources().getString(R.string.register));
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
