/*
 * Dialog callback for the not-editable card notice that CardDetailFragment builds while the
 * reminder flag is set. Either button clears that flag in AppState, so later view creation skips
 * the notice and the next menu item stays enabled. The message and result callbacks only reject
 * null arguments and otherwise do nothing.
 */
package app.card2;

import com.dorbedex.dorbedex.AppState;

import kotlin.jvm.internal.Intrinsics;

import app.model.Organization;

import app.util.UpdateDialogCallback;

public final class ResultCallback implements UpdateDialogCallback {
    ResultCallback() {
    }

    @Override // app.util.UpdateDialogCallback
    public void onMessage(CharSequence charSequence) {
        Intrinsics.checkNotNullParameter(charSequence, "input");
    }

    @Override // app.util.UpdateDialogCallback
    public void onNegative() {
        AppState instance = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(instance);
        instance.setReminderEnabled(false);
    }

    @Override // app.util.UpdateDialogCallback
    public void onPositive() {
        AppState instance = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(instance);
        instance.setReminderEnabled(false);
    }

    @Override // app.util.UpdateDialogCallback
    public void onResult(int i, String str, String str2, Organization organization) {
        Intrinsics.checkNotNullParameter(str, "selectData");
        Intrinsics.checkNotNullParameter(str2, "selectDataUrl");
        Intrinsics.checkNotNullParameter(organization, "organization");
    }
}
