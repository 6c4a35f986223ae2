package com.sytalia.android.callback;

import com.sytalia.android.object.DrawerItem;

/**
 * Callback for a tap on a navigation drawer entry; it receives the tapped item.
 */
public interface OnDrawerItemClickListener {
	void OnClick(DrawerItem item);
}
