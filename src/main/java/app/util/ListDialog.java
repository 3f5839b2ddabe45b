/*
 * Shows a title-less dialog whose only content is a ListView built in onCreate, filled from the
 * supplied adapter, with taps passed to the supplied listener.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import io.id123.unionid.R;

import app.dashboard.PickerAdapter;

public class ListDialog extends Dialog {
    public Activity activity;
    private ListView listView;
    private PickerAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;

    public ListDialog(Activity activity, PickerAdapter adapter, AdapterView.OnItemClickListener itemClickListener) {
        super(activity);
        // Requesting the no-title feature in the constructor places it before setContentView in
        // onCreate, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity = activity;
        this.adapter = adapter;
        this.itemClickListener = itemClickListener;
    }

    /**
     * listView is created only in onCreate, so this must not be called before the dialog has been
     * created.
     */
    public void clearItemClickListener() {
        listView.setOnItemClickListener(null);
    }
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        listView = new ListView(activity);
        listView.setBackgroundColor(activity.getResources().getColor(R.color.white_invert_gray));
        listView.setPadding(10, 10, 10, 10);
        listView.setDivider(null);
        setContentView(listView);
        try {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
        } catch (Exception e) { }
    }

}
