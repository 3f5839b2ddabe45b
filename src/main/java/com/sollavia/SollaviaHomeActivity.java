/*
 * Runs a slide-to-unlock screen. A MotionLayout swipe away from the locked state starts a
 * ten-second countdown, shown as a number and a shrinking progress bar. Reaching the locked state,
 * or the end of the countdown, puts the views back to their locked look. The binding, the
 * CountDownTimer and the timerActive flag are shared by the activity and its anonymous listeners,
 * which reach them through the static helpers. onCreate must store the binding before setupViews,
 * since every step reads it. The back button, the system back and onDestroy all cancel a running
 * timer, and the help link opens SollaviaHelpActivity.
 */
package com.sollavia;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.MotionLayout;

import io.id123.unionid.databinding.HomeBinding;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SollaviaHomeActivity extends AppCompatActivity implements View.OnClickListener {
    public static final Companion companion = new Companion(null);
    /**
     * Assigned in onCreate. It is read by every setup step and by the timer callbacks through
     * bindingOf.
     */
    private HomeBinding binding;
    /**
     * Null until the first unlock. Each startTimer call replaces it with a new timer.
     */
    private CountDownTimer timer;
    /**
     * True from startTimer until the countdown finishes or is reset. beginUnlock checks it so that
     * a repeated completed transition does not start a second timer.
     */
    private boolean timerActive;

    /**
     * Static helpers like this one let the anonymous back callback, the transition listener and
     * the timer reach private members of the activity.
     */
    public static final void exitFromCallback(SollaviaHomeActivity this$0) {
        this$0.cancelAndExit();
    }

    public static final HomeBinding bindingOf(SollaviaHomeActivity this$0) {
        return this$0.binding;
    }

    public static final void resetCountdownFromListener(SollaviaHomeActivity this$0) {
        this$0.resetCountdown();
    }

    public static final void setTimerActive(SollaviaHomeActivity this$0, boolean active) {
        this$0.timerActive = active;
    }

    public static final void beginUnlockFromListener(SollaviaHomeActivity this$0) {
        this$0.beginUnlock();
    }

    /**
     * Cancels the countdown first so no tick or finish callback runs after the activity starts
     * finishing. With no timer yet it simply finishes.
     */
    private final void cancelAndExit() {
        if (timer != null) {
            CountDownTimer countDownTimer = timer;
            if (countDownTimer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timer");
                countDownTimer = null;
            }
            countDownTimer.cancel();
        }
        finish();
    }

    private final void setupViews() {
        HomeBinding iVar = binding;
        HomeBinding last = null;
        if (iVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            iVar = null;
        }
        // Both the back button and the help link are sorted by view id in onClick.
        iVar.backButton.setOnClickListener(this);

        HomeBinding iVar2 = binding;
        if (iVar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            last = iVar2;
        }
        last.helpLink.setOnClickListener(this);
        // Puts the views into their locked look before the motion listener is attached, so the
        // screen starts locked with no timer running.
        resetCountdown();
        setupMotionListener();
        setupDisclaimer();
        setupHelpLink();
        registerBackCallback();
    }

    private final void setupHelpLink() {
        SpannableString spannableString = new SpannableString("Need Assistance?");
        // The underline covers the whole text, from index 0 to its length.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 33);

        HomeBinding equals2 = binding;
        if (equals2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            equals2 = null;
        }
        equals2.helpLink.setText(spannableString);
    }

    /**
     * API 33 and up registers on OnBackInvokedDispatcher at priority 0. Older versions use an
     * enabled OnBackPressedCallback tied to this activity. Both routes lead to cancelAndExit.
     */
    private final void registerBackCallback() {
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, () -> exitFromBackDispatcher(this));
        } else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    SollaviaHomeActivity.exitFromCallback(SollaviaHomeActivity.this);
                }
            });
        }
    }
    /**
     * Target of the API 33 lambda. It fails fast on a null activity, then cancels the timer and
     * exits.
     */
    private static final void exitFromBackDispatcher(SollaviaHomeActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.cancelAndExit();
    }



    private final void setupDisclaimer() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString spannableString = new SpannableString("contact your card issuer");
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 33);
        // StyleSpan takes Typeface styles: 3 is bold italic, 2 is italic and 0 is normal. The
        // label and the underlined link come out bold italic, the body italic and the closing
        // period plain.
        spannableStringBuilder.append("Disclaimer: ", new StyleSpan(3), 33);
        spannableStringBuilder.append("This application stores and transmits\n credentials only. For support regarding door permissions or malfunctioning hardware \n", new StyleSpan(2), 33);
        spannableStringBuilder.append(spannableString, new StyleSpan(3), 33);
        spannableStringBuilder.append(".", new StyleSpan(0), 33);

        HomeBinding aVar = binding;
        if (aVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            aVar = null;
        }
        aVar.disclaimerText.setText(spannableStringBuilder);
    }

    private final void resetCountdown() {
        HomeBinding fVar = binding;
        if (fVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fVar = null;
        }
        // Locked look: a fixed tint on the bar and a full bar at 100. The locked label takes the
        // resource colour and the unlocked label black. The locked view is shown and the countdown
        // number hidden.
        fVar.progressBar.setProgressTintList(ColorStateList.valueOf(-65536));
        fVar = binding;
        if (fVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fVar = null;
        }
        fVar.countdownText.setText("0");
        fVar = binding;
        if (fVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fVar = null;
        }
        fVar.progressBar.setProgress(100);
        fVar = binding;
        if (fVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fVar = null;
        }
        fVar.lockedLabel.setTextColor(getApplicationContext().getColor(io.id123.unionid.R.color.track_border_sollavia_lock));
        fVar = binding;
        if (fVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fVar = null;
        }
        fVar.unlockedLabel.setTextColor(Color.parseColor("#000000"));
        fVar = binding;
        if (fVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fVar = null;
        }
        fVar.lockedView.setVisibility(View.VISIBLE);
        fVar = binding;
        if (fVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fVar = null;
        }
        fVar.countdownText.setVisibility(View.GONE);

        // Cancelling here stops a countdown that is still running when the slider returns to the
        // locked state. Clearing timerActive lets the next unlock start a fresh timer.
        if (timer != null) {
            CountDownTimer it = null;
            if (timer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timer");
            } else {
                it = timer;
            }
            it.cancel();
            this.timerActive = false;
        }
    }

    private final void setupMotionListener() {
        HomeBinding c = binding;
        if (c == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            c = null;
        }
        // Only completion matters; the other three callbacks are left empty.
        c.motionLayout.setTransitionListener(new MotionLayout.TransitionListener() {
            @Override
            public void onTransitionChange(MotionLayout motionLayout, int i, int i2, float f) {
            }

            @Override
            public void onTransitionStarted(MotionLayout motionLayout, int i, int i2) {
            }

            @Override
            public void onTransitionTrigger(MotionLayout motionLayout, int i, boolean z, float f) {
            }

            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int i) {
                // Finishing on the locked state resets the screen. Finishing on any other state
                // starts the unlock countdown.
                if (i == io.id123.unionid.R.id.locked) {
                    resetCountdownFromListener(SollaviaHomeActivity.this);
                } else {
                    beginUnlockFromListener(SollaviaHomeActivity.this);
                }
            }
        });
    }

    private final void beginUnlock() {
        // Runs only when no timer exists yet or the last one is no longer active. A second
        // completion during a countdown is ignored, and the running timer keeps its time.
        if (timer == null || !this.timerActive) {
            HomeBinding cVar13 = binding;
            if (cVar13 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                cVar13 = null;
            }
            // Unlocked look, the mirror of resetCountdown: the label colours are swapped, the
            // locked view is hidden, the countdown number is shown and the bar gets a different
            // tint.
            cVar13.lockedLabel.setTextColor(Color.parseColor("#000000"));

            cVar13 = binding;
            if (cVar13 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                cVar13 = null;
            }
            cVar13.unlockedLabel.setTextColor(getApplicationContext().getColor(io.id123.unionid.R.color.track_border_sollavia_lock));

            cVar13 = binding;
            if (cVar13 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                cVar13 = null;
            }
            cVar13.lockedView.setVisibility(View.GONE);

            cVar13 = binding;
            if (cVar13 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                cVar13 = null;
            }
            cVar13.countdownText.setVisibility(View.VISIBLE);

            cVar13 = binding;
            if (cVar13 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                cVar13 = null;
            }
            cVar13.progressBar.setProgressTintList(ColorStateList.valueOf(-16711936));

            // The countdown lasts 10 seconds.
            startTimer(10);
        }
    }

    private final void startTimer(int seconds) {
        // Set before the timer exists so that beginUnlock sees the flag even before the first
        // tick.
        this.timerActive = true;
        // Total time is seconds times 1000 ms, with a tick requested every millisecond. For 10
        // seconds that is 10000 ms.
        this.timer = new CountDownTimer(((long) seconds) * 1000, 1) {
            @Override
            public void onFinish() {
                HomeBinding cVar7 = bindingOf(SollaviaHomeActivity.this);
                if (cVar7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    cVar7 = null;
                }
                // On finish, the number and the bar take their end values before resetCountdown
                // restores the full locked look.
                cVar7.countdownText.setText("0");

                cVar7 = bindingOf(SollaviaHomeActivity.this);
                if (cVar7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    cVar7 = null;
                }
                cVar7.progressBar.setProgress(100);

                cVar7 = bindingOf(SollaviaHomeActivity.this);
                if (cVar7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    cVar7 = null;
                }
                cVar7.progressBar.setProgressTintList(ColorStateList.valueOf(-65536));

                // resetCountdown also cancels this already-finished timer and clears timerActive.
                resetCountdownFromListener(SollaviaHomeActivity.this);

                cVar7 = bindingOf(SollaviaHomeActivity.this);
                if (cVar7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    cVar7 = null;
                }
                // Sends the slider back to its start so the view matches the locked state again.
                cVar7.motionLayout.transitionToStart();

                setTimerActive(SollaviaHomeActivity.this, false);
            }

            @Override
            public void onTick(long j) {
                // j is the number of milliseconds left. The shown number rounds up to whole
                // seconds: 9500 ms gives 9 + 1 = 10 and 500 ms gives 0 + 1 = 1, so the display
                // reads 0 only once onFinish sets it.
                int i = (int) j;
                String valueOf = String.valueOf((i / 1000) + 1);
                HomeBinding cVar8 = bindingOf(SollaviaHomeActivity.this);
                if (cVar8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    cVar8 = null;
                }
                cVar8.countdownText.setText(valueOf);

                cVar8 = bindingOf(SollaviaHomeActivity.this);
                if (cVar8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    cVar8 = null;
                }
                // Progress is the milliseconds left divided by 100. For the 10 s countdown used by
                // beginUnlock, 10000 ms gives 100 and 5000 ms gives 50. A 20 s duration would
                // start at 200.
                cVar8.progressBar.setProgress(i / 100);
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        HomeBinding lastBinding = null;
        Integer clickedId;
        if (view != null) {
            clickedId = view.getId();
        } else {
            clickedId = null;
        }
        HomeBinding iVar = binding;
        if (iVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            iVar = null;
        }
        int backId = iVar.backButton.getId();
        // A null view yields a null id, which matches neither the back button nor the help link.
        if (clickedId == null || clickedId.intValue() != backId) {
            HomeBinding iVar2 = binding;
            if (iVar2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
            } else {
                lastBinding = iVar2;
            }
            int helpId = lastBinding.helpLink.getId();
            if (clickedId != null && clickedId.intValue() == helpId) {
                // The help screen is started from the application context.
                startActivity(new Intent(getApplicationContext(), SollaviaHelpActivity.class));
            }
        } else {
            // A back-button tap cancels the timer and finishes directly, without going through the
            // back dispatcher.
            cancelAndExit();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its callbacks do not update views after the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        HomeBinding inflate = HomeBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        // Stored before setContentView and setupViews, which both read the field.
        binding = inflate;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            inflate = null;
        }
        setContentView(inflate.getRoot());
        setupViews();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
