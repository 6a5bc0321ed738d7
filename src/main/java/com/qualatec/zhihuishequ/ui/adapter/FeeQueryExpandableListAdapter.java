/*
 * Backs a five-group expandable fee list with one group and one detail child for each fee kind:
 * electric, water, property, heating and parking. All of them are built from a single list of fee
 * entries. Group and child views both call getFee, which scans that list for the first entry whose
 * expense name matches the kind, so nothing is indexed or cached and each view reads the list as
 * it is at that moment. Group rows show the amount, coloured by paid state. Each child inflates
 * either a detail layout for its kind, filled by the matching update method, or a no-record layout
 * when no entry exists.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.FeeQueryMsg;
import com.qualatec.zhihuishequ.support.utils.Utility;

import java.util.List;

public class FeeQueryExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Used only to inflate layouts and build views.
     */
    private Context mContext;
    /**
     * Held by reference as passed in. When it is null or empty, every group hides its amount and
     * every child shows the no-record layout.
     */
    private List<FeeQueryMsg> mFeeList;

    public FeeQueryExpandableListAdapter(Context c, List<FeeQueryMsg> list) {
        this.mContext = c;
        this.mFeeList = list;
    }

    @Override
    public int getGroupCount() {
        // Fixed at five whatever the list holds. Group positions 0 to 4 map to the fee kinds
        // through the switch statements in getGroupView and getChildView.
        return 5;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child, which is the detail view or the no-record view for its
        // fee kind.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // No group or child data object is exposed; both view methods look up their data through
        // getFee instead.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // The IDs are the positions themselves, and those cannot change because the group and
        // child counts are constant.
        return true;
    }

    /**
     * The constant order matches group positions 0 to 4 in both view methods. However, positions
     * are mapped to constants through explicit switch cases, not through ordinals.
     */
    enum FeeType {
        ELECTRIC_FEE, WATER_FEE, PROPERTY_FEE, HEATING_FEE, PARKING_FEE
    }

    /**
     * Caches the four views of a group row so that a recycled row skips the findViewById lookups.
     */
    class GroupViewHolder {
        TextView mFeeName;
        ImageView mFeeIcon;
        TextView mFeeAmount;
        ImageView mMoreIcon;

        GroupViewHolder(View v) {
            mFeeName = (TextView) v.findViewById(R.id.fee_name);
            mFeeIcon = (ImageView) v.findViewById(R.id.fee_icon);
            mFeeAmount = (TextView) v.findViewById(R.id.fee_amount);
            mMoreIcon = (ImageView) v.findViewById(R.id.fee_more);
        }
    }

    // Finds the fee entry whose expense name matches the given type.
    private FeeQueryMsg getFee(FeeType type) {
        // A null or empty list means no fee of any kind, so callers hide the amount or show the
        // no-record layout.
        if (mFeeList == null || mFeeList.isEmpty()) {
            return null;
        }

        int size = mFeeList.size();
        // Linear scan that returns the first match, so when one kind has duplicate entries the
        // later ones are never shown. Each branch compares against the fixed Chinese name for one
        // kind, and an entry with a null name matches nothing.
        for (int i = 0; i < size; i++) {
            FeeQueryMsg f = mFeeList.get(i);
            if ((FeeType.ELECTRIC_FEE == type && f.expensesName != null && "电费"
                    .equals(f.expensesName))
                    || (FeeType.WATER_FEE == type && f.expensesName != null && "水费"
                    .equals(f.expensesName))
                    || (FeeType.PROPERTY_FEE == type && f.expensesName != null && "物业费"
                    .equals(f.expensesName))
                    || (FeeType.HEATING_FEE == type && f.expensesName != null && "暖气费"
                    .equals(f.expensesName))
                    || (FeeType.PARKING_FEE == type && f.expensesName != null && "停车费"
                    .equals(f.expensesName))) {
                return f;
            }
        }
        return null;
    }

    /**
     * Sets a group row's amount text. The text is hidden when no entry exists. Otherwise it is
     * shown, coloured red only when costsStatusStr is exactly "false" and black for any other
     * value, including null. Visibility is set in both branches because a recycled row may come
     * from a group that hid it.
     */
    private void updateFee(TextView v, FeeType type) {
        FeeQueryMsg f = getFee(type);
        if (f == null) {
            v.setVisibility(View.GONE);
            return;
        }
        v.setVisibility(View.VISIBLE);
        if ("false".equals(f.costsStatusStr)) {
            v.setTextColor(Color.RED);
        } else {
            v.setTextColor(Color.BLACK);
        }
        // The amount text is written only when costs is non-null. The unit is appended before the
        // value passes through Utility.truncFloatNumber.
        if (f.costs != null)
            v.setText(Utility.truncFloatNumber(f.costs + "元"));
    }

    /**
     * Fills the electric detail layout; getChildView calls it only after it has found an entry,
     * and the null check here repeats that guard. Readings and usage are shown in degrees, and one
     * truncated cost string serves both the monthly fee line and the debt line.
     */
    private void updateElectricDetails(View childView) {
        FeeQueryMsg f = getFee(FeeType.ELECTRIC_FEE);
        if (f != null) {
            ((TextView) childView.findViewById(R.id.last_month_electric)).setText("上月读数："
                    + f.lastMonth + "度");
            ((TextView) childView.findViewById(R.id.current_month_electric))
                    .setText("本月读数：" + f.curMonth + "度");
            ((TextView) childView.findViewById(R.id.electric_usage_amount))
                    .setText("使用量：" + f.consumption + "度");
            String costs = Utility.truncFloatNumber(f.costs);
            ((TextView) childView.findViewById(R.id.electric_fee)).setText("本月电费："
                    + costs + "元");
            // Unpaid means costsStatusStr equals "false"; in that case status and debt turn red
            // and the tips view is shown. For any other value, such as "true" or null, the status
            // reads paid and the tips are hidden. The debt view then keeps its layout defaults,
            // because the child is freshly inflated on each call.
            if ("false".equals(f.costsStatusStr)) {
                ((TextView) childView.findViewById(R.id.electric_fee_status))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.electric_fee_status))
                        .setText("未缴费");
                ((TextView) childView.findViewById(R.id.electric_debt))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.electric_debt)).setText("本月欠费："
                        + costs);
                childView.findViewById(R.id.electric_tips).setVisibility(View.VISIBLE);
            } else {
                ((TextView) childView.findViewById(R.id.electric_fee_status))
                        .setText("已缴费");
                childView.findViewById(R.id.electric_tips).setVisibility(View.GONE);
            }
            ((TextView) childView.findViewById(R.id.electric_unitprice)).setText("单价："
                    + f.unitPrice + "/度");
        }
    }

    /**
     * Same pattern as the electric details, but readings and usage are in tons and the view IDs
     * are water-specific.
     */
    private void updateWaterDetails(View childView) {
        FeeQueryMsg f = getFee(FeeType.WATER_FEE);
        if (f != null) {
            ((TextView) childView.findViewById(R.id.last_month_water)).setText("上月读数："
                    + f.lastMonth + "吨");
            ((TextView) childView.findViewById(R.id.current_month_water))
                    .setText("本月读数：" + f.curMonth + "吨");
            ((TextView) childView.findViewById(R.id.water_usage_amount))
                    .setText("使用量：" + f.consumption + "吨");
            String costs = Utility.truncFloatNumber(f.costs);
            ((TextView) childView.findViewById(R.id.water_fee)).setText("本月水费："
                    + costs + "元");
            if ("false".equals(f.costsStatusStr)) {
                ((TextView) childView.findViewById(R.id.water_fee_status))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.water_fee_status)).setText("未缴费");
                ((TextView) childView.findViewById(R.id.water_debt))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.water_debt)).setText("本月欠费："
                        + costs);
                childView.findViewById(R.id.water_tips).setVisibility(View.VISIBLE);
            } else {
                ((TextView) childView.findViewById(R.id.water_fee_status))
                        .setText("已缴费");
                childView.findViewById(R.id.water_tips).setVisibility(View.GONE);
            }
            ((TextView) childView.findViewById(R.id.water_unitprice)).setText("单价："
                    + f.unitPrice + "/吨");
        }
    }

    /**
     * Shows house type and area instead of meter readings. The area text comes from getHouseArea,
     * and the unit price is per square metre.
     */
    private void updatePropertyDetails(View childView) {
        FeeQueryMsg f = getFee(FeeType.PROPERTY_FEE);
        if (f != null) {
            ((TextView) childView.findViewById(R.id.residence_type)).setText("房屋类型："
                    + f.houseTypeStr);
            ((TextView) childView.findViewById(R.id.residence_area)).setText(f.getHouseArea());
            String costs = Utility.truncFloatNumber(f.costs);
            ((TextView) childView.findViewById(R.id.property_fee)).setText("本月物业费："
                    + costs + "元");
            if ("false".equals(f.costsStatusStr)) {
                ((TextView) childView.findViewById(R.id.property_fee_status))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.property_fee_status))
                        .setText("未缴费");
                ((TextView) childView.findViewById(R.id.property_debt))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.property_debt)).setText("本月欠费："
                        + costs + "元");
                childView.findViewById(R.id.property_tips).setVisibility(View.VISIBLE);
            } else {
                ((TextView) childView.findViewById(R.id.property_fee_status))
                        .setText("已缴费");
                childView.findViewById(R.id.property_tips).setVisibility(View.GONE);
            }
            ((TextView) childView.findViewById(R.id.property_unitprice)).setText("单价："
                    + f.unitPrice + "/㎡");
        }
    }

    /**
     * Shares the residence_type and residence_area view IDs with the property layout; otherwise it
     * mirrors the property details using heating-specific IDs.
     */
    private void updateHeatingDetails(View childView) {
        FeeQueryMsg f = getFee(FeeType.HEATING_FEE);
        if (f != null) {
            ((TextView) childView.findViewById(R.id.residence_type)).setText("房屋类型："
                    + f.houseTypeStr);
            ((TextView) childView.findViewById(R.id.residence_area)).setText(f.getHouseArea());
            String costs = Utility.truncFloatNumber(f.costs);
            ((TextView) childView.findViewById(R.id.heating_fee)).setText("本月暖气费："
                    + costs + "元");
            if ("false".equals(f.costsStatusStr)) {
                ((TextView) childView.findViewById(R.id.heating_fee_status))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.heating_fee_status))
                        .setText("未缴费");
                ((TextView) childView.findViewById(R.id.heating_debt))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.heating_debt)).setText("本月欠费："
                        + costs);
                childView.findViewById(R.id.heating_tips).setVisibility(View.VISIBLE);
            } else {
                ((TextView) childView.findViewById(R.id.heating_fee_status))
                        .setText("已缴费");
                childView.findViewById(R.id.heating_tips).setVisibility(View.GONE);
            }
            ((TextView) childView.findViewById(R.id.heating_unitprice)).setText("单价："
                    + f.unitPrice + "/㎡");
        }
    }

    private void updateParkingDetails(View childView) {
        FeeQueryMsg f = getFee(FeeType.PARKING_FEE);
        if (f != null) {
            // When the car number is null, only the label is shown; string concatenation would
            // otherwise append the text "null".
            if (f.carNo != null)
                ((TextView) childView.findViewById(R.id.park_num)).setText("车位号："
                        + f.carNo);
            else
                ((TextView) childView.findViewById(R.id.park_num)).setText("车位号：");
            String costs = Utility.truncFloatNumber(f.costs);
            ((TextView) childView.findViewById(R.id.park_fee)).setText("本月车位费："
                    + costs + "元");
            // Unpaid handling matches the other kinds; here the unit price is per month.
            if ("false".equals(f.costsStatusStr)) {
                ((TextView) childView.findViewById(R.id.park_fee_status))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.park_fee_status)).setText("未缴费");
                ((TextView) childView.findViewById(R.id.park_debt))
                        .setTextColor(Color.RED);
                ((TextView) childView.findViewById(R.id.park_debt)).setText("本月欠费："
                        + costs + "元");
                childView.findViewById(R.id.park_tips).setVisibility(View.VISIBLE);
            } else {
                ((TextView) childView.findViewById(R.id.park_fee_status))
                        .setText("已缴费");
                childView.findViewById(R.id.park_tips).setVisibility(View.GONE);
            }
            ((TextView) childView.findViewById(R.id.park_unitprice)).setText("单价："
                    + f.unitPrice + "/月");
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A holder is inflated and tagged only for a new row. A recycled row reuses its holder, so
        // every field below is reset on each call, since the row may have shown a different group.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.feequery_list_group_item, null);
            GroupViewHolder holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        }

        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();

        // The arrow follows the expanded state that the list passes in.
        if (isExpanded)
            holder.mMoreIcon.setImageResource(R.drawable.expandable_open_icon);
        else
            holder.mMoreIcon
                    .setImageResource(R.drawable.expandable_close_icon);

        // Each case sets the name, icon and amount for one fee kind. A position outside 0 to 4
        // leaves those fields as they were.
        switch (groupPosition) {
            case 0:
                holder.mFeeName.setText(R.string.electric_fee_name);
                holder.mFeeIcon
                        .setImageResource(R.drawable.feequery_electricity_icon);
                updateFee(holder.mFeeAmount, FeeType.ELECTRIC_FEE);
                break;
            case 1:
                holder.mFeeName.setText(R.string.water_fee_name);
                holder.mFeeIcon
                        .setImageResource(R.drawable.feequery_water_icon);
                updateFee(holder.mFeeAmount, FeeType.WATER_FEE);
                break;
            case 2:
                holder.mFeeName.setText(R.string.property_fee_name);
                holder.mFeeIcon
                        .setImageResource(R.drawable.feequery_property_icon);
                updateFee(holder.mFeeAmount, FeeType.PROPERTY_FEE);
                break;
            case 3:
                holder.mFeeName.setText(R.string.heating_fee_name);
                holder.mFeeIcon
                        .setImageResource(R.drawable.feequery_heating_icon);
                updateFee(holder.mFeeAmount, FeeType.HEATING_FEE);
                break;
            case 4:
                holder.mFeeName.setText(R.string.parking_fee_name);
                holder.mFeeIcon
                        .setImageResource(R.drawable.feequery_park_icon);
                updateFee(holder.mFeeAmount, FeeType.PARKING_FEE);
                break;
        }

        return convertView;
    }

    /**
     * Builds a plain TextView 64 pixels high, with 36 pixels of left padding and text centred
     * vertically and aligned left. These are raw pixel values, because the layout params and the
     * padding take pixels.
     */
    public TextView getGenericView() {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 64);
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setPadding(36, 0, 0, 0);

        return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        // convertView is ignored and a new layout is inflated on every call, so the detail methods
        // can rely on layout defaults for any field they do not set. childView stays null for a
        // position outside 0 to 4.
        View childView = null;

        switch (groupPosition) {
            case 0: {
                // A missing entry selects the shared no-record layout; each kind below makes the
                // same choice.
                FeeQueryMsg f = getFee(FeeType.ELECTRIC_FEE);
                if (f == null) {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_norecord_item, null);
                } else {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_electric_item, null);
                    updateElectricDetails(childView);
                }
                break;
            }
            case 1: {
                FeeQueryMsg f = getFee(FeeType.WATER_FEE);
                if (f == null) {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_norecord_item, null);
                } else {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_water_item, null);
                    updateWaterDetails(childView);
                }
                break;
            }

            case 2: {
                FeeQueryMsg f = getFee(FeeType.PROPERTY_FEE);
                if (f == null) {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_norecord_item, null);
                } else {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_property_item, null);
                    updatePropertyDetails(childView);
                }
                break;
            }
            case 3: {
                FeeQueryMsg f = getFee(FeeType.HEATING_FEE);
                if (f == null) {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_norecord_item, null);
                } else {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_heating_item, null);
                    updateHeatingDetails(childView);
                }
                break;
            }
            case 4: {
                FeeQueryMsg f = getFee(FeeType.PARKING_FEE);
                if (f == null) {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_norecord_item, null);
                } else {
                    childView = LayoutInflater.from(mContext).inflate(
                            R.layout.feequery_list_park_item, null);
                    updateParkingDetails(childView);
                }
                break;
            }
        }

        return childView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child accepts selection and clicks.
        return true;
    }
}
