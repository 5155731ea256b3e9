// Stand-in for the ResideMenu library (not served here): a small working side menu under the names
// the app calls. It wraps the activity's content; views added to it form the menu, which opens on
// openMenu(int) or a swipe to the right, and closes on closeMenu(), a swipe to the left or a tap
// beside it.
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ResideMenu extends FrameLayout {

    public interface OnMenuListener {
        /** The menu opened. */
        void openMenu();

        /** The menu closed. */
        void closeMenu();
    }

    private static final int SWIPE_PX = 100;

    private final LinearLayout menuLayout;
    private final List<ResideMenuItem> items = new ArrayList<ResideMenuItem>();
    private final List<View> ignoredViews = new ArrayList<View>();
    private View content;
    private OnMenuListener menuListener;
    private float scaleValue = 1f;
    private int disabledDirection = -1;
    private boolean opened;
    private float downX;
    private boolean downIgnored;

    public ResideMenu(Context context) {
        super(context);
        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setVisibility(GONE);
        super.addView(menuLayout, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Puts the activity's content inside this view, the menu over it. */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        super.addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A view added here becomes part of the menu. */
    @Override
    public void addView(View child) {
        menuLayout.addView(child);
    }

    public void addMenuItem(ResideMenuItem item, int direction) {
        items.add(item);
        menuLayout.addView(item);
    }

    /** The menu items of a direction. */
    public List<ResideMenuItem> getMenuItems(int direction) {
        return items;
    }

    /** Swipes that start on this view neither open nor close the menu. */
    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    public void setMenuListener(OnMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /** How far the content shrinks while the menu is open. */
    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void setUse3D(boolean use3D) {
    }

    public void setShadowVisible(boolean visible) {
    }

    public void setSwipeDirectionDisable(int direction) {
        disabledDirection = direction;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openMenu(int direction) {
        opened = true;
        menuLayout.setVisibility(VISIBLE);
        menuLayout.bringToFront();
        if (content != null) {
            content.setScaleX(scaleValue);
            content.setScaleY(scaleValue);
        }
        if (menuListener != null) {
            menuListener.openMenu();
        }
    }

    public void closeMenu() {
        opened = false;
        menuLayout.setVisibility(GONE);
        if (content != null) {
            content.setScaleX(1f);
            content.setScaleY(1f);
        }
        if (menuListener != null) {
            menuListener.closeMenu();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downIgnored = isIgnored(ev);
            if (opened && ev.getX() > menuLayout.getRight()) {
                closeMenu();
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP && !downIgnored) {
            float dx = ev.getRawX() - downX;
            if (dx > SWIPE_PX && !opened && disabledDirection != 0) {
                openMenu(0);
            } else if (dx < -SWIPE_PX && opened) {
                closeMenu();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isIgnored(MotionEvent ev) {
        Rect rect = new Rect();
        for (View view : ignoredViews) {
            if (view != null && view.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }
}
