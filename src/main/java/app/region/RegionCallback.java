/*
 * A row reports its position, a key/value pair and its checked state; submitting also passes the
 * row's view holder.
 */
package app.region;

import app.dashboard.InvitationAdapter;

public interface RegionCallback {
    void submitRegistration(int position, String key, String value, boolean checked, InvitationAdapter.ViewHolder viewHolder);

    void validateRegistration(int position, String key, String value, boolean checked);
}
