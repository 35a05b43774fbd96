/*
 * Callback for a tap on a list item, given the view, its position and whether the press was long.
 */
package com.zenneza.cloudmarkets.Interface;

import android.view.View;

public interface ItemClicklistener
{
    void onClick(View view, int position, boolean isLongClick);
}
