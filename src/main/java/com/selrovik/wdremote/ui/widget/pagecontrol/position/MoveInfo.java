/*
 * Carries one view relocation, with its from and to positions, target cell and animation flag, to
 * the UI handler.
 */
package com.selrovik.wdremote.ui.widget.pagecontrol.position;

import android.view.View;

public class MoveInfo {
    public View view;
    public int[] xy;
    public int from;
    public int to;
    public boolean isAnimation;

    @Override
    public String toString() {
        return String.format("[%s][%d][%d]", view.toString(), from, to);
    }
}
