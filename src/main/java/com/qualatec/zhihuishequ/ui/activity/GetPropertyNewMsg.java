/*
 * Activity whose onCreate only calls the superclass and sets no layout or behavior of its own.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.Activity;
import android.os.Bundle;

public class GetPropertyNewMsg extends Activity
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
}
