/*
 * Feeds a banner view with pictures named after each message's smallImgUrl and loaded from local
 * storage. It repeats the message list without end by wrapping positions. A click on a row or on
 * its image goes to the hosting activity's onImgClick, so the context given to the constructor
 * must be a MainActivity.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.ui.activity.MainActivity;

import java.util.List;

public class BannerAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private Integer[] imgIds = {
            R.drawable.banner_img1, R.drawable.banner_img2,
            R.drawable.banner_img3, R.drawable.banner_img4,
    };
    List<CommonMsg> mMsgList;

    private OnImgClickListener mImgClickListener;

    public interface OnImgClickListener {
        void onImgClick(View v);
    }

    public void setOnImgClickListener(OnImgClickListener listener) {
        this.mImgClickListener = listener;
    }

    public BannerAdapter(Context c, List<CommonMsg> msgList) {
        this.context = c;
        this.mMsgList = msgList;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE lets the view scroll almost without end. An empty list reports 0.
        return mMsgList == null || mMsgList.isEmpty() ? 0:Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The click listener is set once per newly inflated row, and recycled views keep it. The file
     * name is the text after the last slash, so ".../img/a.png" gives "a.png", which is looked up
     * through FileManager. If the URL has no slash or no local path is found, a recycled row keeps
     * its old image.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.banner_image_item, null);
            convertView.setOnClickListener(this);
        }
        ImageView img = (ImageView) convertView.findViewById(R.id.banner_img);
        // Positions wrap by the list size, so with five messages position 7 shows item 2.
        CommonMsg msg = mMsgList.get(position % mMsgList.size());

        if (msg.smallImgUrl != null) {
            int index = msg.smallImgUrl.lastIndexOf("/"); //截取最后一个“/”的位置
            if (-1 != index) {
                String picName = msg.smallImgUrl.substring(index + 1, msg.smallImgUrl.length()); //获取从“/”后面的字符串，即为文件名称
                String path = FileManager.getFilePath(picName);
                if(path != null) {
                    img.setOnClickListener(this);
                    img.setImageURI(Uri.parse(path));
                }else {
                    AppLogger.e("没有挂载sdcard");
                }
            }
        }
        return convertView;
    }

    /**
     * The cast throws ClassCastException if the adapter was built with any other kind of context.
     */
    @Override
    public void onClick(View v) {
        ((MainActivity)context).onImgClick(v);
    }
}
