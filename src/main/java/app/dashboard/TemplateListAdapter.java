/*
 * Shows card templates by name and reports the tapped row's position through
 * TemplateSelectListener. The constructor sorts the given list, and each bind writes the row
 * position into the root layout's tag, which the click handler reads back.
 */
package app.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Card;

import io.id123.unionid.R;

import java.util.ArrayList;
import java.util.Collections;

public class TemplateListAdapter extends RecyclerView.Adapter<TemplateListAdapter.TemplateViewHolder> {
    private ArrayList<Card> templates;
    private Context context;
    private LayoutInflater inflater;
    private TemplateSelectListener selectListener;

    public interface TemplateSelectListener {

        void onTemplateSelected(int i);
    }

    public class TemplateViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private RelativeLayout rootLayout;

        public TemplateViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tv_card_name);
            rootLayout = view.findViewById(R.id.root_layout);
        }
    }

    public TemplateListAdapter(Context context2, ArrayList<Card> arrayList, TemplateSelectListener templateSelectListener) {
        templates = arrayList;
        // Sorts the caller's list in place because templates is the same object; positions
        // reported later refer to this sorted order.
        Collections.sort(arrayList);
        context = context2;
        inflater = LayoutInflater.from(context2);
        selectListener = templateSelectListener;
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder templateViewHolder, int i) {
        templateViewHolder.nameText.setText(templates.get(i).getCardName());
        // The tag is rewritten on every bind, so a recycled row reports its current position: row
        // 3 stores "3", and a tap calls onTemplateSelected(3).
        templateViewHolder.rootLayout.setTag("" + i);
        templateViewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parses the decimal string stored at bind time back into an int.
                selectListener.onTemplateSelected(Integer.parseInt((String) view.getTag()));
            }
        });
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new TemplateViewHolder(inflater.inflate(R.layout.adapter_card_templet_list, null, false));
    }
}
