/*
 * Pairs an icon and a title resource with the click action for one grid cell.
 */
package model;

import android.view.View;

/** One cell of Home's menu grid; a title of 0 marks an empty filler cell. */
public class MenuItem {
    public int iconResId;
    public int titleResId;
    public View.OnClickListener onClickListener;
}
