/*
 * Changes properties of a target object when the action fires. A non-widget target just takes the
 * evaluated properties. A widget with no animation-duration, or with no view, takes them and the
 * view is laid out again. Otherwise animate sets them at once but shows the change over the
 * duration: frames through property animator sets from RFAnimation, alpha through a view
 * animation, and background color through a transition drawable.
 */
package com.dalrilio.viz.actions;

import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.Animation;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.RFWidget;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Handles the "modify" action: sets its other properties on the target, then lays the view out
 * again. With animation-duration (ms) the change of frame, alpha and background color is animated.
 */
public class RFModifyAction extends RFAction {

    public RFModifyAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "modify";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }
        RFObject target = findTarget(rfObject, sandbox);
        // target and animation-duration control the action itself, so they are left out of the
        // properties set on the target.
        List<TagValue> tagValues = evaluateTagValues(rfObject, sandbox, "target", "animation-duration");
        // Read through the properties because it was dropped from tagValues. It is in
        // milliseconds, e.g. 300 animates over 300 ms.
        String duration = getProperties().getStringProperty("animation-duration", rfObject, null, sandbox);

        if (!(target instanceof RFWidget)) {
            target.setProperties(tagValues, sandbox);
        } else if (duration == null || !((RFWidget) target).hasView()) {
            RFWidget widget = (RFWidget) target;
            widget.setProperties(tagValues, sandbox);
            widget.setLayoutFlag(true);
            widget.getLoadView().layout(widget.getActivity());
        } else {
            animate((RFWidget) target, tagValues, Long.parseLong(duration), sandbox);
        }
        return true;
    }

    /**
     * The start alpha and color are read before the properties change; the new frames come from a
     * layout of the whole view, animated from the frames saved before it.
     */
    private void animate(final RFWidget widget, List<TagValue> tagValues, long duration, final RFSandbox sandbox) {
        View view = widget.getView();
        final TagValue alphaEnd = TagValue.find("alpha", tagValues);
        // Called before the properties change, so the widget still has its current alpha. A null
        // result means alpha is not animated this way.
        Animation alphaAnimation = RFAnimation.createAlphaAnimation(widget, alphaEnd);
        TransitionDrawable transition = null;
        // A transition is made when background-color changes, or when alpha changes and no alpha
        // animation could be made.
        if (TagValue.find("background-color", tagValues) != null || (alphaEnd != null && alphaAnimation == null)) {
            transition = RFAnimation.backgroundColorTransitionDrawable(widget.getActivity(), widget, tagValues);
        }

        // A copy, so removing alpha leaves tagValues and alphaEnd intact for the end listener.
        List<TagValue> newValues = new ArrayList<TagValue>(tagValues);
        if (alphaAnimation != null) {
            // the view keeps its alpha until the animation ends, so the two do not multiply
            newValues.remove(alphaEnd);
        }
        // Set before the animators are built, so createAnimationSet works from the new values.
        widget.setProperties(newValues, sandbox);

        // The root widget is passed, so the animation sets are built over the whole view, not just
        // the target.
        RFWidget root = widget.getLoadView().getMainWidget();
        List<AnimatorSet> animators = RFAnimation.createAnimationSet(root, widget, newValues, sandbox);
        // With no set to animate, the new layout is applied at once.
        if (animators.isEmpty()) {
            widget.getLoadView().layout(widget.getActivity());
        }
        // the views keep their old layout, scaled from their top left corner and moved, until the
        // new layout is applied at the end
        for (AnimatorSet animator : new LinkedHashSet<AnimatorSet>(animators)) {
            // The LinkedHashSet above drops repeated sets while keeping their order, so no set is
            // started twice or gets two end listeners.
            final List<View> views = new ArrayList<View>();
            for (Animator child : animator.getChildAnimations()) {
                // Each child is expected to be an ObjectAnimator targeting a View; the casts rely
                // on that.
                View childView = (View) ((ObjectAnimator) child).getTarget();
                childView.setPivotX(0);
                childView.setPivotY(0);
                views.add(childView);
            }
            // The duration set on the AnimatorSet applies to each of its child animations.
            animator.setDuration(duration);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The scale and translation are reset before the layout, so the new frames are
                    // not scaled or moved a second time.
                    for (View animated : views) {
                        animated.setScaleX(1);
                        animated.setScaleY(1);
                        animated.setTranslationX(0);
                        animated.setTranslationY(0);
                    }
                    // Each set lays out the whole view when it ends, so several sets lead to
                    // several layouts.
                    widget.getLoadView().layout(widget.getActivity());
                }
            });
            animator.start();
        }

        if (alphaAnimation != null) {
            alphaAnimation.setDuration(duration);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only alpha is set now; the other properties were already set before the
                    // animations started.
                    List<TagValue> alphaList = new ArrayList<TagValue>(1);
                    alphaList.add(alphaEnd);
                    widget.setProperties(alphaList, sandbox);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(alphaAnimation);
        }
        if (transition != null) {
            // The transition replaces the background. startTransition takes int milliseconds, so
            // the long duration is narrowed.
            view.setBackgroundDrawable(transition);
            transition.startTransition((int) duration);
        }
    }
}
