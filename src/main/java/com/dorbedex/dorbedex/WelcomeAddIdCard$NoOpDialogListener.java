/*
 * Dialog callback that ignores every event, used for dialogs that need no response, such as the
 * rooted-device warning shown by the welcome screen.
 */
package com.dorbedex.dorbedex;

import kotlin.jvm.internal.Intrinsics;

import app.model.Organization;

import app.util.UpdateDialogCallback;

public final class WelcomeAddIdCard$NoOpDialogListener
implements UpdateDialogCallback {
    WelcomeAddIdCard$NoOpDialogListener() {
    }

    @Override
    public void onMessage(CharSequence charSequence) {
        Intrinsics.checkNotNullParameter(charSequence, "input");
    }

    @Override
    public void onResult(int n, String string, String string2, Organization organization) {
        // Only the Kotlin non-null checks run here: a null argument throws, and any other input
        // does nothing.
        Intrinsics.checkNotNullParameter(string, "selectData");
        Intrinsics.checkNotNullParameter(string2, "selectDataUrl");
        Intrinsics.checkNotNullParameter(organization, "organization");
    }

    @Override
    public void onPositive() {
    }

    @Override
    public void onNegative() {
    }
}
