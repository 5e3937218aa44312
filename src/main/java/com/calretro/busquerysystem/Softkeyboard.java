/*
 * A LinearLayout that infers soft keyboard visibility from its own measured height and tells
 * registered listeners when that inference changes. Each onMeasure compares the new height with
 * the tallest height seen so far and fires show or hide callbacks only when the state flips.
 */
package com.calretro.busquerysystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Softkeyboard extends LinearLayout {

    // 限定判定软键盘弹出或隐藏的程度
    private static final float DETECT_ON_SIZE_PERCENT = 0.8f;

    // 键盘是否显示
    private boolean isKeyboardShown = false;

    /**
     * Listeners are called in registration order during onMeasure; a listener added twice is
     * called twice, and remove drops one occurrence.
     */
    private List<SoftKeyboardLsner> lsners = new ArrayList<SoftKeyboardLsner>();

    // 用于记录窗口的最大高度
    private float layoutMaxH = 0;

    public Softkeyboard(Context context) {
        super(context);
    }

    public Softkeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
	public Softkeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 获取实际高度
        int newH = View.MeasureSpec.getSize(heightMeasureSpec);
        // 记录下最大的高度
        if (newH > layoutMaxH) {
        	// The tallest height is never lowered, so every later ratio is relative to the largest
        	// height ever measured.
        	layoutMaxH = newH;
        }
        // The maximum is still 0 only if every height measured so far was 0, which would make the
        // ratio a division by zero.
        if (layoutMaxH != 0) {
            // 变更后的高度与老的高度的百分比，用于判定下是键盘弹出还是隐藏
            float sizePercent = (float) newH / layoutMaxH;
            // Example: with a tallest height of 1000, a height of 800 (ratio 0.8) counts as shown,
            // and only a height above 800 counts as hidden again; the flag stops the same change
            // from firing twice.
            if (!isKeyboardShown && sizePercent <= DETECT_ON_SIZE_PERCENT) {
                // 弹出键盘
                isKeyboardShown = true;
                for (SoftKeyboardLsner lsner : lsners) {
                    lsner.onSoftKeyboardShow();
                }
            } else if (isKeyboardShown
                    && sizePercent > DETECT_ON_SIZE_PERCENT) {
                // 隐藏键盘
                isKeyboardShown = false;
                for (SoftKeyboardLsner lsner : lsners) {
                    lsner.onSoftKeyboardHide();
                }
            }
        }
        // Detection leaves the measure specs untouched, so the children are measured as usual.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void addSoftKeyboardLsner(SoftKeyboardLsner lsner) {
        lsners.add(lsner);
    }

    public void removeSoftKeyboardLsner(SoftKeyboardLsner lsner) {
        lsners.remove(lsner);
    }

    public interface SoftKeyboardLsner {
        public void onSoftKeyboardShow();

        public void onSoftKeyboardHide();
    }

}
