package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the android-wheel library's adapter type, written from the app's calls alone
 * (FeeQueryDateArrayAdapter, FeeQueryDateNumericAdapter): what WheelView.setViewAdapter takes.
 */
public interface WheelViewAdapter {
	/** 项目个数 */
	int getItemsCount();

	/** 第 index 项的视图 */
	View getItem(int index, View convertView, ViewGroup parent);
}
