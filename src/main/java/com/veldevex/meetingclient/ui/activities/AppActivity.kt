/*
 * Base class for the app's activities. It plays a slide transition when an activity opens and
 * again when it finishes, and it supplies the app's own ProgressDialog wherever the base class
 * asks for a custom progress dialog. Subclasses choose the animation set through
 * transitionAnimations, or return null to keep the system transitions. T is the subclass itself,
 * passed up to the base class.
 */
package com.veldevex.meetingclient.ui.activities

import android.app.Dialog
import android.os.Bundle
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.ui.dialogs.ProgressDialog
import com.telvovia.commonlib.kotlin.ui.activities.BaseDelegatableActivity

abstract class AppActivity<T : AppActivity<T>> : BaseDelegatableActivity<T>() {

    companion object {
        val HORIZONTAL_SLIDE_ANIMATION = TransitionAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
        )
        /**
         * With this set, the new screen slides up from the bottom while the previous one fades
         * out, and the reverse happens on finish.
         */
        val VERTICAL_SLIDE_ANIMATION = TransitionAnimations(
                R.anim.slide_in_bottom,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.slide_out_bottom
        )
    }

    /**
     * The appearance pair is used when this activity opens: enter is for this activity and exit is
     * for the one below it. The disappearance pair is used on finish: enter is for the activity
     * that returns and exit is for this one.
     */
    data class TransitionAnimations(
            val appearanceEnterAnimationResId: Int,
            val appearanceExitAnimationResId: Int,
            val disappearanceEnterAnimationResId: Int,
            val disappearanceExitAnimationResId: Int)

    protected open val transitionAnimations: TransitionAnimations?
        get() = HORIZONTAL_SLIDE_ANIMATION

    protected open fun isAppConfigurationValidationEnabled(): Boolean{
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overrideAppearanceTransitionAnimations(transitionAnimations)
    }

    @Suppress("deprecation")
    override fun finish() {
        super.finish()
        // This must come after super.finish(), because a pending transition override only applies
        // to the transition that was just started or finished.
        overrideDisappearanceTransitionAnimations(transitionAnimations)
    }

    override fun createCustomProgressDialog(text: CharSequence?): Dialog? {
        val result = ProgressDialog(this)
        result.setMessageText(text)
        return result
    }

    @Suppress("deprecation")
    protected open fun overrideAppearanceTransitionAnimations(transitionAnimations: TransitionAnimations?){
        if(transitionAnimations != null) {
            overridePendingTransition(
                    transitionAnimations.appearanceEnterAnimationResId,
                    transitionAnimations.appearanceExitAnimationResId)
        }
    }

    @Suppress("deprecation")
    protected open fun overrideDisappearanceTransitionAnimations(transitionAnimations: TransitionAnimations?){
        if(transitionAnimations != null) {
            overridePendingTransition(
                    transitionAnimations.disappearanceEnterAnimationResId,
                    transitionAnimations.disappearanceExitAnimationResId)
        }
    }
}
