/*
 * Shows the help layout and closes it on any back action. onCreate inflates the binding and stores
 * it before setupViews runs, because setupViews and onClick read the binding field and throw if it
 * is still unset. The back button, the system back gesture and the back key all end in exitScreen,
 * which calls finish.
 */
package com.sollavia;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import io.id123.unionid.databinding.HelpBinding;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SollaviaHelpActivity extends AppCompatActivity implements View.OnClickListener {
    public static final Companion companion = new Companion(null);
    /**
     * Set once in onCreate. Every reader throws an uninitialized-property exception if it is read
     * before then.
     */
    private HelpBinding binding;

    /**
     * Static entry used by the anonymous back callback to reach the private exitScreen.
     */
    public static final void exitFromCallback(SollaviaHelpActivity this$0) {
        this$0.exitScreen();
    }



    private final void exitScreen() {
        finish();
    }

    private final void setupViews() {
        HelpBinding hVar = binding;
        if (hVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            hVar = null;
        }
        // This activity receives the click itself and sorts it by view id in onClick.
        hVar.backButton.setOnClickListener(this);

        registerBackCallback();
    }


    private final void registerBackCallback() {
        // API 33 and up registers with OnBackInvokedDispatcher at priority 0. Older versions
        // register through getOnBackPressedDispatcher() instead. Both routes end in exitScreen.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, () -> exitFromBackDispatcher(this));
        } else {
            // The callback is enabled from the start and tied to this activity's lifecycle, so the
            // dispatcher drops it when the activity is destroyed.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    SollaviaHelpActivity.exitFromCallback(SollaviaHelpActivity.this);
                }
            });
        }
    }

    /**
     * Target of the API 33 lambda. It checks the activity reference before finishing.
     */
    private static final void exitFromBackDispatcher(SollaviaHelpActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.exitScreen();
    }

    @Override
    public void onClick(View view) {
        HelpBinding lastBinding = null;
        Integer clickedId;
        if (view != null) {
            clickedId = view.getId();
        } else {
            clickedId = null;
        }
        HelpBinding hVar = binding;
        if (hVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            hVar = null;
        }
        // Ids are compared as boxed Integer values. A null view gives a null id, which matches no
        // button.
        int backId = hVar.backButton.getId();
        if (clickedId == null || clickedId.intValue() != backId) {
            HelpBinding hVar2 = binding;
            if (hVar2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                hVar2 = null;
            }
            int secondaryId = hVar2.secondaryButton.getId();
            if (clickedId == null || clickedId.intValue() != secondaryId) {
                HelpBinding hVar3 = binding;
                if (hVar3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                } else {
                    lastBinding = hVar3;
                }
                lastBinding.footerView.getId();
                if (clickedId != null) {
                    clickedId.intValue();
                }
            }
        } else {
            // A back-button tap goes to the back-press dispatcher instead of calling finish, so it
            // is handled like a system back press.
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The binding is stored before setContentView and setupViews because both steps below read
        // it from the field.
        HelpBinding c = HelpBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(c, "inflate(layoutInflater)");
        binding = c;
        if (c == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            c = null;
        }
        setContentView(c.getRoot());
        setupViews();
    }

    /**
     * Holds no state or members. The public constructor with a marker argument only forwards to
     * the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
