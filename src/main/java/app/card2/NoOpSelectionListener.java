/*
 * Dialog callback that ignores every event. Its only behavior is non-null checks on the message
 * text and on onResult's selection strings and organization, which fail when given null.
 */
package app.card2;

import app.model.Organization;
import app.util.UpdateDialogCallback;

import kotlin.jvm.internal.Intrinsics;

public final class NoOpSelectionListener implements UpdateDialogCallback {

    NoOpSelectionListener() {
    }

    @Override
    public void onMessage(CharSequence cs) {
        Intrinsics.checkNotNullParameter(cs, "input");
    }


    @Override
    public void onNegative() {
    }

    @Override
    public void onResult(int index, String selectData, String selectDataUrl, Organization organization) {
        Intrinsics.checkNotNullParameter(selectData, "selectData");
        Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
        Intrinsics.checkNotNullParameter(organization, "organization");

    }

	@Override
	public void onPositive() {

	}
}
