/*
 * Wraps the individual_select_item layout in a checkable row whose stored flag is copied onto the
 * CheckBox found in it whenever it is set or toggled.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.qualatec.zhihuishequ.R;

public class MyCheckableView extends LinearLayout implements Checkable{
	private boolean mChecked;
	private CheckBox check;
	public MyCheckableView(Context context ) {
		super(context);
		View individualView = LayoutInflater.from(context).inflate(R.layout.individual_select_item, null);
		addView(individualView);
		// The lookup runs after addView because findViewById only searches views already attached
		// under this layout.
		check = (CheckBox)findViewById(R.id.checkbox);
	}

	public void setChecked(boolean checked) {
		// isChecked reports this field, not the CheckBox's own state.
		mChecked = checked;
		check.setChecked(mChecked);
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void toggle() {
		setChecked( !mChecked );
	}

}
