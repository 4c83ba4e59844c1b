/*
 * Builds view animations for widget property changes. createAnimationSet marks a target widget for
 * resize, saves the root's frames and re-lays out the root. It then walks the target's subtree
 * with getAnimations, which turns each widget's change from previous to current frame into scale
 * and position animators through createTranslateScaleAnimation. Separate helpers build an alpha
 * fade that starts from the widget's current alpha, and a two-layer TransitionDrawable for a
 * background color or alpha change. anyContainersBeingResized scans wrapped view Animations for
 * container scaling.
 */
package com.dalrilio.viz.actions;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.widgets.geom.CGPoint;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGRectPool;
import com.dalrilio.viz.widgets.geom.CGSize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pairs a widget with a view Animation so that lists of these pairs can be inspected, as
 * anyContainersBeingResized does.
 */
public class RFAnimation {
	protected static final String TAG = "RFAnimation";

    public RFWidget mRFWidget;
    public Animation mAnimation;

    public RFAnimation(RFWidget rfWidget, Animation animation) {
        mRFWidget = rfWidget;
        mAnimation = animation;
    }

    /**
     * Returns null unless the widget supports direct alpha and an end value is given, so callers
     * must test the result before using it.
     */
    public static Animation createAlphaAnimation(RFWidget rfWidget, TagValue alphaEnd) {
        AlphaAnimation alphaAnimation = null;

        if (rfWidget.supportsDirectAlpha() && alphaEnd != null) {
            // query for the starting alpha
            List<TagValue> tagValueList = new ArrayList<TagValue>(1);
            // getProperties fills the null value of this TagValue with the widget's current alpha
            // string, which is then parsed; for example, a current value of "1.0" and an end of
            // "0.0" give a fade from opaque to transparent.
            TagValue alphaStart = new TagValue("alpha", null);
            tagValueList.add(alphaStart);
            rfWidget.getProperties(tagValueList);

            float startAlpha = Float.parseFloat(alphaStart.mValue);
            float endAlpha = Float.parseFloat(alphaEnd.mValue);

            alphaAnimation = new AlphaAnimation(startAlpha,  endAlpha);
        }
        return alphaAnimation;
    }

    public static List<AnimatorSet> createTranslateScaleAnimation(Context context, RFWidget rfWidget, CGRect startRect,
            CGRect endRect) {
        List<AnimatorSet> animationSets = new ArrayList<AnimatorSet>();
        // One AnimatorSet is shared by the scale step and the move step, so the returned list
        // holds at most one set; the contains check in the move step keeps it from being added
        // twice.
        AnimatorSet animated = new AnimatorSet();

        if (!endRect.size.equals(startRect.size)) {
            // The scale is the ratio of end size to start size in device units; for example, a
            // start width of 100 and an end width of 200 give scaleX 2. The scale animators get
            // only an end value, so they start from the view's current scale.
            float xscale = CGSize.widthToDevice(endRect.size.width) / CGSize.widthToDevice(startRect.size.width);
            float yscale = CGSize.heightToDevice(endRect.size.height) / CGSize.heightToDevice(startRect.size.height);

            animated.playTogether(ObjectAnimator.ofFloat(rfWidget.getView(), "scaleX", xscale),
                    ObjectAnimator.ofFloat(rfWidget.getView(), "scaleY", yscale));
            animationSets.add(animated);
        }

        if (!endRect.origin.equals(startRect.origin)) {
            float xEnd = CGPoint.xToDevice(endRect.origin.x);
            float yEnd = CGPoint.yToDevice(endRect.origin.y);

            float xStart = CGPoint.xToDevice(startRect.origin.x);
            float yStart = CGPoint.yToDevice(startRect.origin.y);

            // The position animators get explicit start and end device coordinates, so the view is
            // placed at the start point before it moves.
            animated.playTogether(ObjectAnimator.ofFloat(rfWidget.getView(), "x", xStart, xEnd),
                    ObjectAnimator.ofFloat(rfWidget.getView(), "y", yStart, yEnd));
            if (!animationSets.contains(animated)) animationSets.add(animated);
        }

        // Null rather than an empty list means neither size nor position changed; getAnimations
        // tests for null.
        if (animationSets.size() == 0) {
            animationSets = null;
        } else if (animationSets.size() == 1) {
        }

        return animationSets;
    }

    /**
     * Works depth first: a widget's own set is appended before the sets of its subwidgets, all
     * into the caller's list. Start frames come from getPreviousFrame, so previous frames must be
     * saved before layout.
     */
    public static void getAnimations(RFWidget widget, List<AnimatorSet> animationSet) {
        List<AnimatorSet> animationSets = RFAnimation.createTranslateScaleAnimation(widget.getActivity(), widget,
                widget.getPreviousFrame(), widget.getFrame());

        if (animationSets != null) {
            animationSet.addAll(animationSets);
        }

        if (widget instanceof RFWidgetContainer) {
            RFWidgetContainer container = (RFWidgetContainer) widget;
            RFWidget[] childList = container.getSubwidgets();

            for (RFWidget child : childList) {
                RFAnimation.getAnimations(child, animationSet);
            }
        }
    }

    /**
     * Only a ScaleAnimation held directly by a container, or one level inside its AnimationSet,
     * counts; widgets that are not containers are skipped. An empty list gives false.
     */
    public static boolean anyContainersBeingResized(List<RFAnimation> layoutAnimationSet) {
        Iterator<RFAnimation> iter = layoutAnimationSet.iterator();
        Animation animation;

        while (iter.hasNext()) {
            RFAnimation rfAnimation = iter.next();
            if (!(rfAnimation.mRFWidget instanceof RFWidgetContainer)) {
                continue;
            }

            if (rfAnimation.mAnimation instanceof ScaleAnimation) {
                return true;
            } else if (rfAnimation.mAnimation instanceof AnimationSet) {
                Iterator<Animation> iterSet = ((AnimationSet) rfAnimation.mAnimation).getAnimations().iterator();
                while (iterSet.hasNext()) {
                    animation = iterSet.next();
                    if (animation instanceof ScaleAnimation) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static List<AnimatorSet> createAnimationSet(RFWidget rootWidget, RFWidget targetWidget,
            List<TagValue> tagValueList, RFSandbox sandbox) {
        CGRectPool rPool = CGRectPool.getInstance();
        CGRect outerLayoutRect = rPool.allocate(rootWidget.getFrame());
        CGRect innerLayoutRect;

        // outerLayoutRect is narrowed in place to the root's internal layout area; innerLayoutRect
        // below is the same object, not a copy.
        RFLayoutWidget.getInternalLayoutRectForWidget(rootWidget, outerLayoutRect);
        targetWidget.setLayoutFlagResize(true, tagValueList);
        // Saving the previous frame before the re-layout is what gives getAnimations its start
        // frames; after layout, getFrame holds the new ones.
        rootWidget.savePreviousFrame();

        // re-layout all subwidgets of the root widget
        rootWidget.setChildLayoutFlag();
        innerLayoutRect = outerLayoutRect;
        rootWidget.layoutWidgetContentsInRect(innerLayoutRect);

        // The pooled rect goes back to the pool only after layout has finished using it.
        rPool.release(outerLayoutRect);

        List<AnimatorSet> animationSet = new ArrayList<AnimatorSet>();
        // Only the target widget's subtree is animated, although the whole root was laid out.
        RFAnimation.getAnimations(targetWidget, animationSet);
        rootWidget.setLayoutFlag(false);

        return animationSet;
    }

    public static TransitionDrawable backgroundColorTransitionDrawable(Context context, RFWidget rfWidget,
            List<TagValue> endValues) {
        // colorEnd is null when only an alpha change is requested.
        TagValue colorEnd = TagValue.find("background-color", endValues);

        List<TagValue> tagValueList = new ArrayList<TagValue>(1);
        TagValue colorStart = new TagValue("background-color", null);
        tagValueList.add(colorStart);

        rfWidget.getProperties(tagValueList);

        int colorStartColor = Utility.getColorHexValue(colorStart.mValue);

        Drawable[] layers = new Drawable[2];
        // Layer 0 holds the widget's current background color, so the transition starts from what
        // is shown now.
        layers[0] = new ColorDrawable(colorStartColor);
        int colorEndColor;

        // Without an end color, the end layer repeats the start color at the requested alpha, so
        // an alpha tag must be present. For example, alpha 0.5 gives 255 * 0.5 = 127.5, which the
        // int cast truncates to 127.
        if (colorEnd == null) {
            TagValue alphaEnd = TagValue.find("alpha", endValues);
            float alpha = Float.parseFloat(alphaEnd.mValue);

            colorEndColor = Utility.getColorHexValue(colorStart.mValue);
            layers[1] = new ColorDrawable(colorEndColor);
            int pixelAlpha = (int) (255 * alpha);
            layers[1].setAlpha(pixelAlpha);
        } else {
            colorEndColor = Utility.getColorHexValue(colorEnd.mValue);
            layers[1] = new ColorDrawable(colorEndColor);
        }

        // A TransitionDrawable does not run by itself; the caller must start its transition.
        return new TransitionDrawable(layers);
    }
}
