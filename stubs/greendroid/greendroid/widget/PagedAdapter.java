/*
 * Stand-in for GreenDroid's PagedAdapter (GreenDroid is served by no registry): the abstract
 * adapter that PhotoSwipeAdapter extends.
 */
package greendroid.widget;

import android.widget.BaseAdapter;

public abstract class PagedAdapter extends BaseAdapter {
}
