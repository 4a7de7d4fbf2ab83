/*
 * Wraps Android view animations behind flag-driven show and hide calls, plus fixed-parameter
 * helpers for fade, scale, slide, composite and XML-loaded effects. hideView and showView switch
 * on an integer flag. Each case either changes visibility directly, builds a TranslateAnimation
 * inline, or hands off to one of the helper methods below. Most helpers start their animation with
 * View.startAnimation, which replaces any animation the view was already running. The single
 * AnimationListener held by the instance should be set through setAnimationListener before a call,
 * and only the fade and animation-set helpers attach it.
 */
package com.brivinor.photoprint.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * @Title: MyAnimationUtil.java
 * @Description:扩展动画工具类
 */
public class MyAnimationUtil extends AnimationUtils {
    /**
     * Shared by every call on this instance and null until setAnimationListener runs; while null,
     * the animations that attach it simply get no listener.
     */
    private Animation.AnimationListener animationListener;

    public MyAnimationUtil() {
    }

    /**
     * @param animationListener
     * @Title: setAnimationListener
     * @Description: 动画唯一监听器
     */
    public void setAnimationListener(Animation.AnimationListener animationListener) {
        // Replaces the previous listener only for animations started from now on; animations
        // already running keep the reference they were given.
        this.animationListener = animationListener;
    }

    /**
     * @param con
     * @param view
     * @param flag 动画效果标志
     * @Title: hideView
     * @Description: 隐藏View的动画
     */
    public void hideView(Context con, View view, int flag) {
        // Flags 0 to 4 and 6 have cases here; 5 and any other value fall through to default and
        // leave the view untouched.
        switch (flag) {
            case 0:
                // Flag 0 hides instantly and, because INVISIBLE differs from GONE, the view keeps
                // its layout space.
                view.setVisibility(View.INVISIBLE);
                break;
            case 1:
                // RELATIVE_TO_SELF with a toY of +1.0 slides the view down by its own height over
                // 500 ms, e.g. 120 px for a 120 px tall view.
                TranslateAnimation mHiddenAction = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, +1.0f);
                mHiddenAction.setDuration(500);
                view.startAnimation(mHiddenAction);
                // Set right after starting the slide; the parent still draws a child whose
                // animation is running, so the slide plays out and the view stays gone afterwards
                // with its space released.
                view.setVisibility(View.GONE);
                break;
            case 2:
                alphaAnimationHideView(view);
                break;
            case 3:
                TranslateAnimation mHiddenAction2 = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
                // Flag 3 slides the view upward by one height (-1.0 relative to self) instead of
                // downward, and takes 3000 ms rather than 500.
                mHiddenAction2.setDuration(3000);
                view.startAnimation(mHiddenAction2);
                view.setVisibility(View.GONE);
                break;
            case 4:
                TranslateAnimation mHiddenAction3 = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, +1.0f);
                TranslateAnimation mHiddenAction4 = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
                break;
            case 6:
                // Flag 6 plays the scale-and-rotate exit built in animationSetHideView, which does
                // not change visibility itself.
                animationSetHideView(view);
                break;
            default:
                break;
        }
    }

    /**
     * @param view
     * @param flag
     * @Title: showView
     * @Description: 显示View的动画
     */
    public void showView(Context con, View view, int flag) {
        // Uses the same flag numbers as hideView, but 5 shares the case-4 branch; values outside 0
        // to 6 do nothing.
        switch (flag) {
            case 0:
                view.setVisibility(View.VISIBLE);
                break;
            case 1:
                animationSetShowView(view);
                break;
            case 2:
                alphaAnimationShowView(view);
                break;
            case 3:
                // This overload takes absolute pixel offsets, not fractions of the view, so the
                // view moves from 0 to 1 px down over 500 ms.
                translateAnimationShowView(view, 0.0f, 0.0f, 0.0f, 1.0f);
                view.setVisibility(View.VISIBLE);
                break;
            case 4:
            case 5: // 往上弹出
                view.setVisibility(View.VISIBLE);
                // Starts one full height below its place (fromY 1.0 relative to self) and rises to
                // its layout position in 300 ms; visibility is set beforehand so the first frame
                // is drawn.
                TranslateAnimation mShowAction = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                mShowAction.setDuration(300);
                view.startAnimation(mShowAction);
                break;
            case 6:
                view.setVisibility(View.VISIBLE);
                // Slides from its place down by one height over 500 ms; with no fill-after, the
                // view returns to its layout position when the animation ends.
                TranslateAnimation mShowAction2 = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
                mShowAction2.setDuration(500);
                view.startAnimation(mShowAction2);
                break;
            default:
                break;
        }
    }

    /**
     * @param view
     * @param fromAlpha 开始进度
     * @param toAlpha   完成进度
     * @param time      动画实现时间
     * @Description 渐变动画
     */
    public void alphaAnimationView(View view, float fromAlpha, float toAlpha, int time) {
        // The duration comes from the int time argument in milliseconds; a negative value makes
        // setDuration throw IllegalArgumentException.
        AlphaAnimation alphaAnimation = new AlphaAnimation(
                fromAlpha, toAlpha);
        alphaAnimation.setDuration(time);
        view.startAnimation(alphaAnimation);
    }

    /**
     * @param view
     * @Description 动态渐变显示view
     */
    public void alphaAnimationShowView(View view) {
        // Fades from 10% opacity rather than full transparency up to opaque, over 500 ms.
        AlphaAnimation alpharAnimation = new AlphaAnimation(0.1f, 1.0f);
        alpharAnimation.setDuration(500);
        view.startAnimation(alpharAnimation);
        // startAnimation only schedules the animation, and both calls take effect on the next
        // draw, so the fade begins with the view already visible.
        view.setVisibility(View.VISIBLE);
        // Attached after startAnimation; the start time is fixed on the first drawn frame, so the
        // listener is in place before its start callback fires.
        alpharAnimation.setAnimationListener(animationListener);
    }


    /**
     * @param view
     * @Description 动态渐变隐藏view
     */
    public void alphaAnimationHideView(View view) {
        // Mirror of the fade-in, going from 100% to 10% over 500 ms; the alpha transform is not
        // kept once the animation finishes.
        AlphaAnimation alpharAnimation = new AlphaAnimation(1.0f, 0.1f);
        alpharAnimation.setDuration(500);
        view.startAnimation(alpharAnimation);
        // The running animation keeps the view drawn until the fade ends; then INVISIBLE hides it
        // while keeping its layout space.
        view.setVisibility(View.INVISIBLE);
        alpharAnimation.setAnimationListener(animationListener);
    }

    /**
     * @param view
     * @param time 实现时间
     * @Description 动态渐变隐藏view
     */
    public void alphaAnimationHideView(View view, long time) {
        // Same fade-out as the fixed 500 ms version, but with a duration in milliseconds chosen by
        // the caller; negative values throw in setDuration.
        AlphaAnimation alpharAnimation = new AlphaAnimation(1.0f, 0.1f);
        alpharAnimation.setDuration(time);
        view.startAnimation(alpharAnimation);
        view.setVisibility(View.INVISIBLE);
        alpharAnimation.setAnimationListener(animationListener);
    }

    public void scaleAnimationView(View view) {
        // Grows from 10% to full size on both axes; with no pivot given, the scale is anchored at
        // the view's top-left corner.
        ScaleAnimation scaleAnimationShow = new ScaleAnimation(
                0.1f, 1.0f, 0.1f, 1.0f);
        scaleAnimationShow.setDuration(500);
        view.startAnimation(scaleAnimationShow);
    }

    /**
     * @param view
     * @Description 平移显示view
     */
    public void translateAnimationShowView(View view) {
        // The arguments are fromX, toX, fromY, toY in pixels, so the view travels from about (0.1,
        // 0.1) to (100, 100), right and down, over 500 ms, then snaps back.
        Animation translateAnimation = new TranslateAnimation(0.1f, 100, 0.1f, 100);
        translateAnimation.setDuration(500);
        view.startAnimation(translateAnimation);
    }

    /**
     * @param view
     * @param x1 起始点x
     * @param x2 结束点x
     * @param y1 起始点y
     * @param y2 结束点y
     * @Description 平移显示view
     */
    public void translateAnimationShowView(View view, float x1, float x2, float y1, float y2) {
        // Argument order matters: x1 and x2 are the start and end X, y1 and y2 the start and end
        // Y, all absolute pixel offsets from the layout position.
        Animation translateAnimation = new TranslateAnimation(x1, x2, y1, y2);
        translateAnimation.setDuration(500);
        view.startAnimation(translateAnimation);
    }

    /**
     * @param view
     * @param x1 起始点x
     * @param x2 结束点x
     * @param y1 起始点y
     * @param y2 结束点y
     * @Description 收缩伸展显示view
     */
    public void translateAnimationShowContractView(View view, float x1, float x2, float y1, float y2) {
        // The Y stops are derived from y1 by halving and quartering, each paired with y2 as start
        // or end; e.g. y1 = 200 gives stops at 100 and 50 px.
        Animation translateAnimation1 = new TranslateAnimation(x1, x2, y2, y1 / 2);
        Animation translateAnimation2 = new TranslateAnimation(x1, x2, y2, y1 / 2);
        Animation translateAnimation3 = new TranslateAnimation(x1, x2, y1 / 2, y2);
        Animation translateAnimation4 = new TranslateAnimation(x1, x2, y2, y1 / 4);
        Animation translateAnimation5 = new TranslateAnimation(x1, x2, y1 / 4, y2);
        translateAnimation1.setDuration(750);
        translateAnimation2.setDuration(550);
        translateAnimation3.setDuration(350);
        translateAnimation4.setDuration(150);
        translateAnimation5.setDuration(100);
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.play(oa);

        view.startAnimation(translateAnimation2);
        view.startAnimation(translateAnimation3);
        view.startAnimation(translateAnimation4);
        view.startAnimation(translateAnimation5);
        // Made visible after the animations are started, so the view appears on the next frame.
        view.setVisibility(View.VISIBLE);
    }

    public void animationSetShowView(View view) {
        Animation translateAnimationShow = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        AlphaAnimation alphaAnimationShow = new AlphaAnimation(0.1f, 1.0f);

        // Pivots are absolute pixels taken from the view's current size with integer division,
        // e.g. a 301 x 200 view pivots at (150, 100); before layout both sizes are 0 and the pivot
        // falls at the top-left.
        Animation scaleAnimationShow = new ScaleAnimation(0.1f, 1.0f, 0.1f,
                1.0f, view.getWidth() / 2, view.getHeight() / 2);
        Animation rotateAnimation = new RotateAnimation(0, 360,
                view.getWidth() / 2, view.getHeight() / 2);

        // Passing true makes the children share the set's interpolator; setDuration on the set
        // then gives each child the same 500 ms, so they all run together.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimationShow);
        animationSet.addAnimation(scaleAnimationShow);
        animationSet.addAnimation(rotateAnimation);
        animationSet.setDuration(500);
        view.startAnimation(animationSet);
        view.setVisibility(View.VISIBLE);
        // The listener goes on the fade child rather than on the set.
        alphaAnimationShow.setAnimationListener(animationListener);
    }

    public void animationSetHideView(View view) {
        Animation translateAnimationHide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

        // The first phase grows the view from half to double size about its center over 1000 ms.
        Animation scaleAnimationHide = new ScaleAnimation(0.5f, 2.0f, 0.5f,
                2.0f, view.getWidth() / 2, view.getHeight() / 2);
        scaleAnimationHide.setDuration(1000);

        // Makes a full 360-degree turn about the same center, also over 1000 ms.
        Animation rotateAnimationHide = new RotateAnimation(0, 360,
                view.getWidth() / 2, view.getHeight() / 2);
        rotateAnimationHide.setDuration(1000);

        // Then collapses the view from double size to zero about the center over 1000 ms.
        Animation scaleAnimationHide2 = new ScaleAnimation(2.0f, 0.0f, 2.0f,
                0.0f, view.getWidth() / 2, view.getHeight() / 2);
        scaleAnimationHide2.setStartTime(5000);
        scaleAnimationHide2.setDuration(1000);

        // No duration is set on this set, so each child keeps its own; the shared interpolator
        // comes from the true argument.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimationHide);
        animationSet.addAnimation(rotateAnimationHide);
        rotateAnimationHide.setStartTime(1000);
        animationSet.addAnimation(rotateAnimationHide);
        animationSet.addAnimation(scaleAnimationHide2);

        view.startAnimation(animationSet);

        // The listener is attached to the set itself, so its callbacks cover the whole composite;
        // visibility is left to the caller.
        animationSet.setAnimationListener(animationListener);
    }

    public void loadAnimationView(Context con, View view) {
    }


    /**
     * Combines animation resources, given by id, into one set using loadAnimation inherited from
     * AnimationUtils; an id that names no animation resource throws Resources.NotFoundException,
     * and an empty array starts an empty set.
     */
    public void loadFormXML(Context con, View view, int[] XMLset) {
        AnimationSet set = new AnimationSet(true);
        for (int i = 0; i < XMLset.length; i++) {
            Animation myAnimation = loadAnimation(con, XMLset[i]);
            set.addAnimation(myAnimation);

        }
        // Overrides each loaded resource's own duration, so every child runs for 1000 ms.
        set.setDuration(1000);
        view.startAnimation(set);
        view.setVisibility(View.VISIBLE);
    }
}
