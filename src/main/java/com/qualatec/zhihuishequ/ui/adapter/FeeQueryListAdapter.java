/*
 * Provides a fixed two-row list of payment entries, water first and then electric, drawn with the
 * same group-row layout as the expandable fee list. getView reuses rows through a tagged holder.
 * updateItem then sets each row's label and icon, always showing the closed arrow and hiding the
 * amount view that the layout contains.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;

public class FeeQueryListAdapter extends BaseAdapter {

    private Context mContext;

    public FeeQueryListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // Always two rows, matching the two cases in updateItem.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        public ImageView mIcon;
        public TextView mFeeName;
        public ImageView mMore;
        private TextView mFeeAmount;

        public ViewHolder(View view){
            this.mIcon = (ImageView) view.findViewById(R.id.fee_icon);
            this.mFeeName = (TextView) view.findViewById(R.id.fee_name);
            this.mMore = (ImageView) view.findViewById(R.id.fee_more);
            this.mFeeAmount = (TextView) view.findViewById(R.id.fee_amount);
        }
    }


    /**
     * A position of -1 leaves the row untouched. Any position other than 0 or 1 keeps its previous
     * label and icon, but still gets the closed arrow and the hidden amount.
     */
    private void updateItem(ViewHolder holder, int position) {
        if (position == -1) {
            return;
        }

        switch (position) {
            case 0:
                holder.mFeeName.setText("缴水费(限太原地区)");
                holder.mIcon.setImageResource(R.drawable.feequery_water_icon1);
                break;
            case 1:
                holder.mFeeName.setText("缴电费");
                holder.mIcon.setImageResource(R.drawable.feequery_electricity_icon1);
                break;
        }
        holder.mMore.setImageResource(R.drawable.expandable_close_icon);
        holder.mFeeAmount.setVisibility(View.GONE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is created only for a new row; updateItem fully relabels recycled rows.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.feequery_list_group_item, null);

            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        updateItem(holder, position);

        return convertView;
    }
}
