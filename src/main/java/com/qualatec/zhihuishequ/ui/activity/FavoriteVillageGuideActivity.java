/*
 * Shows a guide screen whose OK button opens SelectCountryActivity with ADD_FAV_VILLAGE set to
 * true and then finishes. Because of finish, going back from the next screen does not return to
 * the guide.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.support.utils.UIManagementModule;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class FavoriteVillageGuideActivity extends BaseActivity {

    /**
     * This is the bundle key under which the OK handler stores true before starting
     * SelectCountryActivity.
     */
    public static final String ADD_FAV_VILLAGE = "add_fav_village";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_favorite_village_guide);
        init();
    }

    private void init() {
        findViewById(R.id.favorite_village_guide_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(ADD_FAV_VILLAGE, true);
                UIManagementModule.startActivity(FavoriteVillageGuideActivity.this, SelectCountryActivity.class, bundle);
                finish();
            }
        });
    }
}
