/*
 * All instances share one static array, so initList changes every bar at once; before it is
 * called, a bar has no letters.
 */
package com.qualatec.zhihuishequ.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 小区列表右侧的字母条，字母由 initList 统一设定
 */
public class AlphabetView extends QualatecLetterListView {

	private static String[] sLetters = new String[0];

	public AlphabetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 设定所有字母条显示的字母 */
	public static void initList(String[] letters) {
		sLetters = letters;
	}

	@Override
	protected String[] getLetters() {
		return sLetters;
	}
}
