package com.pritarel.ebalance.custom;

import android.view.View;

/**
 * Notified when an item view is shown or hidden, with an int action code.
 */
public interface ItemActionListener {
	/**
     * 显示Item
     */
    void onItemShow(View view,int action);

    /**
     * 隐藏Item
     */
    void onItemHide(View view,int action);
}
