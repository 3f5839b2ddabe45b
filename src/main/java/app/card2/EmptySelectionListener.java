/*
 * Implements UpdateDialogCallback with no behaviour, for dialogs that need a callback but take no
 * follow-up action.
 */
package app.card2;

import app.model.Organization;

import app.util.UpdateDialogCallback;

import kotlin.jvm.internal.Intrinsics;

public final class EmptySelectionListener implements UpdateDialogCallback {
  EmptySelectionListener() {
  }

  @Override
  public void onMessage(CharSequence input) {
    // Only the non-null checks run here and in onResult: a null argument throws, anything else is
    // ignored.
    Intrinsics.checkNotNullParameter(input, "input");
  }

  @Override
  public void onResult(int index, String selectData, String selectDataUrl, Organization organization) {
    Intrinsics.checkNotNullParameter(selectData, "selectData");
    Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
    Intrinsics.checkNotNullParameter(organization, "organization");
  }

  @Override
  public void onNegative() {

  }

  @Override
  public void onPositive() {

  }
}
