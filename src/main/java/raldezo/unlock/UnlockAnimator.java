/*
 * Plays an exit animation on the locker's view and tells the service to unlock once the animation
 * finishes. onUnlockView builds an animator from locker.getUnlockAnimationName(), targets the
 * view, listens to it and starts it. If no name matches, it sends the unlock at once. When the
 * animation ends normally, onAnimationEnd sends the unlock. If onUnlock cancels it first,
 * onAnimationCancel rewinds the view's properties and reports the cancel to the locker. The
 * animator field is what lets the end callback tell these two outcomes apart.
 */
package raldezo.unlock;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import raldezo.common.LockerBase;
import raldezo.common.LockerService;
import raldezo.common.LockerOverlayService;

public final class UnlockAnimator extends LockerOverlayService.UnlockAnimator
        implements Animator.AnimatorListener {

    /**
     * Non-null from onUnlockView until the animation finishes or is cancelled.
     */
    private Animator animator;

    public UnlockAnimator(LockerBase locker) {
        super(locker);
    }

    /**
     * Setting the play time to 0 applies the animator's first values, restoring the view's alpha,
     * rotation, scale or translation. Animators that are not ValueAnimator instances are left
     * unchanged.
     */
    private static void rewind(Animator animator) {
        if (animator instanceof ValueAnimator) {
            ((ValueAnimator)animator).setCurrentPlayTime(0);
        }
    }

    @Override
    public void onUnlock() {
        // Cancelling a running animator triggers onAnimationCancel and then onAnimationEnd through
        // the listener added in onUnlockView.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onUnlockView(View view) {
        Context context = view.getContext();
        animator = createUnlockAnimation(context, locker.getUnlockAnimationName());
        if (animator != null) {
            // setTarget on an AnimatorSet passes the view to its children, so the property names
            // set in createUnlockAnimation apply to this view.
            animator.setTarget(view);
            animator.addListener(this);
            animator.start();
            locker.onUnlockAnimationStart();
        } else {
            // Without an animation, the unlock goes out immediately and onUnlockAnimationStart is
            // not called.
            LockerService.sendUnlock(view.getContext(), unlockReason);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // An AnimatorSet is not a ValueAnimator, so each child of a cancelled set is rewound
        // separately.
        if (this.animator instanceof AnimatorSet) {
            for (Animator a : ((AnimatorSet) this.animator).getChildAnimations()) {
                rewind(a);
            }
        } else {
            rewind(this.animator);
        }
        // Clearing the field here stops the onAnimationEnd call that follows a cancel from sending
        // the unlock.
        this.animator = null;
        locker.onUnlockAnimationCancel();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (this.animator != null) {
            LockerService.sendUnlock(locker.getContext(), unlockReason);
            this.animator = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    /**
     * Returns null for a null or unknown name. Names must match exactly, including case.
     */
    private Animator createUnlockAnimation(Context context, String name) {
        if (name != null) {
            if (name.equals("Fade out")) {
                ObjectAnimator animator = new ObjectAnimator();
                animator.setPropertyName("alpha");
                animator.setFloatValues(1, 0);
                animator.setDuration(400);
                animator.setInterpolator(new AccelerateInterpolator());
                return animator;
            }
            // All four parts run together for 400 ms, spinning one full turn while shrinking to
            // 20% and fading to 10% alpha.
            if (name.equals("Windmill")) {
                LinearInterpolator interpolator = new LinearInterpolator();
                ObjectAnimator rotation = new ObjectAnimator();
                rotation.setPropertyName("rotation");
                rotation.setFloatValues(0, 360);
                rotation.setDuration(400);
                rotation.setInterpolator(interpolator);
                ObjectAnimator scaleX = new ObjectAnimator();
                scaleX.setPropertyName("scaleX");
                scaleX.setFloatValues(1, 0.2f);
                scaleX.setDuration(400);
                scaleX.setInterpolator(interpolator);
                ObjectAnimator scaleY = new ObjectAnimator();
                scaleY.setPropertyName("scaleY");
                scaleY.setFloatValues(1, 0.2f);
                scaleY.setDuration(400);
                scaleY.setInterpolator(interpolator);
                ObjectAnimator alpha = new ObjectAnimator();
                alpha.setPropertyName("alpha");
                alpha.setFloatValues(1, 0.1f);
                alpha.setDuration(400);
                alpha.setInterpolator(interpolator);
                AnimatorSet animator = new AnimatorSet();
                animator.playTogether(rotation, scaleX, scaleY, alpha);
                return animator;
            }
            if (name.equals("Drift")) {
                LinearInterpolator interpolator = new LinearInterpolator();
                ObjectAnimator scaleX = new ObjectAnimator();
                scaleX.setPropertyName("scaleX");
                scaleX.setFloatValues(1, 0.5f);
                scaleX.setDuration(600);
                scaleX.setInterpolator(interpolator);
                ObjectAnimator scaleY = new ObjectAnimator();
                scaleY.setPropertyName("scaleY");
                scaleY.setFloatValues(1, 0.5f);
                scaleY.setDuration(600);
                scaleY.setInterpolator(interpolator);
                // Uses the default display width in pixels. translationX moves right by 75% of
                // that width, back to the start, then a full width to the left. Each of the three
                // legs takes an equal third of the 600 ms.
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                int screenWidth = wm.getDefaultDisplay().getWidth();
                ObjectAnimator translationX = new ObjectAnimator();
                translationX.setPropertyName("translationX");
                translationX.setFloatValues(0, screenWidth * 0.75f, 0, -screenWidth);
                translationX.setDuration(600);
                translationX.setInterpolator(interpolator);
                ObjectAnimator alpha = new ObjectAnimator();
                alpha.setPropertyName("alpha");
                // The alpha keyframes use the same even spacing, so alpha reaches 0.4 just as
                // translationX reaches minus the screen width.
                alpha.setFloatValues(1, 0.9f, 0.7f, 0.4f);
                alpha.setDuration(600);
                alpha.setInterpolator(interpolator);
                AnimatorSet animator = new AnimatorSet();
                animator.playTogether(scaleX, scaleY, translationX, alpha);
                return animator;
            }
        }

        // A null result makes onUnlockView send the unlock without animating.
        return null;
    }
}
