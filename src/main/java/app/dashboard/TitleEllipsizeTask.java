package app.dashboard;

import android.text.TextUtils;

import app.util.AppUtils;

// Auto-sizes the title text view if it has 4 or more lines, and ellipsizes it if it still exceeds 4 lines
class TitleEllipsizeTask implements Runnable {
    final CardPagerAdapter2 helper;
    final CardPagerAdapter2.CardViewHolder holder;

    TitleEllipsizeTask(CardPagerAdapter2 helper, CardPagerAdapter2.CardViewHolder holder) {
        this.helper = helper;
        this.holder = holder;
    }

    @Override
    public void run() {
        // Exactly 4 lines triggers auto-sizing but not the ellipsis. The line count is checked
        // again in a posted runnable, because it changes only after the next layout.
        if (holder.titleView.getLineCount() >= 4) { //Check if card title text has 4 or more lines, then set ellipsize if it still has more than 4 lines
            // Auto-sizes between 12 and 22 dp, converted to pixels for this context.
            CardPagerAdapter2.setAutoSizeTextUniform(holder.titleView, AppUtils.dpToPxTyped(helper.context, 12.0f), AppUtils.dpToPxTyped(helper.context, 22.0f), 1, 1);
            final CardPagerAdapter2.CardViewHolder cardViewHolder = holder;
            holder.titleView.post(new Runnable() {

                @Override
                public void run() {
                    // Ellipsizes at the end only if auto-sizing still left more than 4 lines.
                    if (cardViewHolder.titleView.getLineCount() > 4) {
                        CardPagerAdapter2.setAutoSizeTextUniform(holder.titleView, AppUtils.dpToPxTyped(helper.context, 12.0f), AppUtils.dpToPxTyped(helper.context, 22.0f), 1, 1);
                        holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
            });
        }
    }
}
