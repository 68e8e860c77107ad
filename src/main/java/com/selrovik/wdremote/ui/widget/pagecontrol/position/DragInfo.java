/*
 * Plain holder for one drag move: the start and target positions, the dragged view and its item.
 */
package com.selrovik.wdremote.ui.widget.pagecontrol.position;

import android.view.View;

import com.selrovik.wdremote.ui.widget.pagecontrol.ApplicationInfo;

public class DragInfo{
    public int from;
    public int to;
    public View view;
    public ApplicationInfo appInfo;
}
