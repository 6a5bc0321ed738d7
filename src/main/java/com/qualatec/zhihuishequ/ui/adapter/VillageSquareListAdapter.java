/*
 * Supplies a fixed five-row menu for the village square screen with no backing data. getView
 * inflates or reuses a row, and updateItem fills its label and icon purely from the row position.
 * ViewHolder looks up the row's views once per inflated view and is kept in the view's tag for
 * reuse.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;

public class VillageSquareListAdapter extends BaseAdapter{
	private Context mContext;
	public VillageSquareListAdapter(Context context) {
		this.mContext=context;
	}
	@Override
	public int getCount() {
		// Fixed at five, matching positions 0 to 4 handled in updateItem; a larger count would
		// leave extra rows with whatever text and icon the view already held.
		return 5;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	 private void updateItem(ViewHolder holder, int position) {
	        // A position of -1 leaves the row untouched.
	        if (-1 == position) {
	            return;
	        }
	        
	        if(position==0){
	        	holder.mName.setText("上班拼车");
	        	holder.mIcon.setImageResource(R.drawable.village_square_sbpc);
	        }else if(1==position){
	        	holder.mName.setText("商家特惠");
	        	holder.mIcon.setImageResource(R.drawable.village_square_sjth);
	        }else if(2==position){
	        	holder.mName.setText("智能安防");
	        	holder.mIcon.setImageResource(R.drawable.village_square_znaf);
	        }else if(3==position){
	        	holder.mName.setText("亲情通");
	        	holder.mIcon.setImageResource(R.drawable.village_square_qqt);
	        }else if(4==position){
	        	holder.mName.setText("移动专区");
	        	holder.mIcon.setImageResource(R.drawable.village_square_ydgc);
	        }
	       
	        // Runs for every handled position, so each row shows the same trailing icon.
	        holder.mMore.setImageResource(R.drawable.expandable_close_icon);
	    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=View.inflate(mContext, R.layout.village_square_list_item, null);
			ViewHolder holder=new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		// Read back from the tag in both branches, so fresh and recycled views take the same path.
		ViewHolder holder=(ViewHolder) convertView.getTag();
		updateItem(holder,position);
		
		return convertView;
	}
	
	public class ViewHolder{
		public ImageView mIcon;
		public TextView mName;
		public ImageView mMore;
		private TextView mAmount;
		public ViewHolder(View view){
			mIcon=(ImageView)view.findViewById(R.id.fee_icon);
			mName=(TextView) view.findViewById(R.id.fee_name);
			mMore=(ImageView) view.findViewById(R.id.fee_more);
			mAmount=(TextView) view.findViewById(R.id.fee_amount);
		}
	}
}
