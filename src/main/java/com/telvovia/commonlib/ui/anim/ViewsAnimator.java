/*
 * Fades views in and out through sequences that share one running AnimatorSet. A Sequence records
 * steps; startAnimation ends whatever set is running, runs each step against the views' current
 * visibility and alpha, and plays together the animators those steps chose. Ending a set jumps its
 * animators to their final values and fires their end listeners, so a new sequence always starts
 * from settled views.
 */
package com.telvovia.commonlib.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows and hides views with a fade. A started sequence first brings the previous one to its end,
 * so the views never keep a half-faded state.
 */
public class ViewsAnimator {

    /**
     * The set currently playing, shared by every Sequence of this animator; null when none is.
     */
    private AnimatorSet mAnimatorSet;

    /**
     * Its steps run together, each after its own delay. A step with no delay and no duration is
     * applied at once.
     */
    public class Sequence {
        /**
         * Steps decide at start time, not when added, so they read each view as it stands after
         * the previous set was ended.
         */
        private final ArrayList<Runnable> mSteps = new ArrayList<>();
        private final ArrayList<Animator> mAnimators = new ArrayList<>();

        public Sequence animateVisibility(final View view, final int visibility, long delay, long duration) {
            // Example: delay 0 and duration 0 make the view fully opaque and apply the visibility
            // at once, with no animator.
            if ((delay <= 0) && (duration <= 0)) {
                mSteps.add(() -> {
                    view.setAlpha(1f);
                    view.setVisibility(visibility);
                });
            } else if (visibility == View.VISIBLE) {
                final ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
                animator.setStartDelay(delay);
                animator.setDuration(duration);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The view becomes visible when the fade actually begins, after its delay,
                        // not when the sequence starts.
                        view.setVisibility(View.VISIBLE);
                    }
                });
                mSteps.add(() -> {
                    // A view already shown stays as it is
                    if ((view.getVisibility() == View.VISIBLE) && (view.getAlpha() == 1f)) {
                        return;
                    }
                    // A visible but partly faded view continues from its current alpha, a hidden
                    // one from 0. Example: visible at alpha 0.4 animates from 0.4 to 1.
                    animator.setFloatValues((view.getVisibility() == View.VISIBLE) ? view.getAlpha() : 0f, 1f);
                    mAnimators.add(animator);
                });
            } else {
                final ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
                animator.setStartDelay(delay);
                animator.setDuration(duration);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Alpha goes back to 1 once the view is hidden, so a later instant show or
                        // plain visibility change shows it opaque.
                        view.setVisibility(visibility);
                        view.setAlpha(1f);
                    }
                });
                mSteps.add(() -> {
                    // Only a shown view fades out; between GONE and INVISIBLE nothing is seen
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(visibility);
                        return;
                    }
                    animator.setFloatValues(view.getAlpha(), 0f);
                    mAnimators.add(animator);
                });
            }
            return this;
        }

        public void startAnimation() {
            // Ending first runs the previous set's end listeners before the steps read the views'
            // state.
            endAnimation();
            for (Runnable step : mSteps) {
                step.run();
            }
            // When every step was instant or skipped, no set is created and mAnimatorSet stays
            // null.
            if (!mAnimators.isEmpty()) {
                final AnimatorSet set = new AnimatorSet();
                set.playTogether(mAnimators);
                mAnimatorSet = set;
                set.start();
            }
        }
    }

    /**
     * Brings the running sequence to its end at once.
     */
    public void endAnimation() {
        final AnimatorSet set = mAnimatorSet;
        // Cleared before end(), so code run from the end listeners sees no running set.
        mAnimatorSet = null;
        if (set != null) {
            set.end();
        }
    }
}
