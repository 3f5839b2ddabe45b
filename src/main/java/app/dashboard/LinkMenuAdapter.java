/*
 * Lists custom links as rows of item_menu_list. Each row's text is the link's title, and
 * AppUtils.setClickableContactText makes it clickable for the link and its type, in black. Rows
 * are bound by position straight from the list given to the constructor.
 */
package app.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.CustomLink;

import app.util.AppUtils;

import io.id123.unionid.R;

import java.util.List;

public final class LinkMenuAdapter extends RecyclerView.Adapter<LinkMenuAdapter.LinkViewHolder> {

    /**
     * Kept as passed in, so getItemCount follows its current size; changes need a notify call for
     * the list to redraw.
     */
    private final List<CustomLink> links;

    private Context context;

    public LinkMenuAdapter(Context mContext, List<CustomLink> mLinks) {
        links = mLinks;
        context = mContext;
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    @Override
    public void onBindViewHolder(LinkViewHolder mHolder, int position) {
        // The title is set before the helper runs, and the helper is given the title again
        // together with the target link and its type.
        mHolder.getLinkView().setText(links.get(position).getTitle());
        // The colour is always black, parsed from "#000000" on each bind.
        AppUtils.setClickableContactText(context,mHolder.getLinkView(), links.get(position).getTitle(), links.get(position).getLink(), links.get(position).getType(), Color.parseColor("#000000"));
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_list, parent, false);
        return new LinkViewHolder(contactView);
    }

    /**
     * Holds the single TextView found under R.id.tv_link, cast once when the row is inflated.
     */
    public final class LinkViewHolder extends RecyclerView.ViewHolder {
        private final TextView linkView;

        public LinkViewHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.tv_link);
            linkView = (TextView) findViewById;
        }

        public final TextView getLinkView() {
            return linkView;
        }
    }
}
