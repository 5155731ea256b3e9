package com.pritarel.ebalance.custom;

import android.view.View;

/**
 * Notified when an item view is shown or hidden, with the position of its item.
 */
public interface ItemActionListener {
	/**
     * 显示Item
     */
    void onItemShow(View view,int position);

    /**
     * 隐藏Item
     */
    void onItemHide(View view,int position);
}
