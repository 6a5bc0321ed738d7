/*
 * Backs a checkbox list of contacts for picking individual people, keeping each contact's
 * selection in its own isSelect field, so the state lives in the list handed in rather than in the
 * adapter. Bulk methods flip every flag and refresh the list, while a tapped checkbox toggles just
 * the contact whose position was stored in its tag. isSelectAll is a cached summary that
 * selectAll, clearSelect and setList recompute or set, and reset only clears.
 */
package com.qualatec.zhihuishequ.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.Contact;
import com.qualatec.zhihuishequ.ui.activity.SelectContactActivity;

import java.util.ArrayList;

public class SelectIndividualContactAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<Contact> list = new ArrayList<Contact>();
    /**
     * Cached summary flag; only selectAll, clearSelect, setList and reset write it.
     */
    private boolean isSelectAll = false;
    public final static int DELETE = 1;
    public final static int SELECT = 2;

    public SelectIndividualContactAdapter(Context context, ArrayList<Contact> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Counts by scanning every contact on each call, so the result always matches the current
     * flags, including toggles made through onClick.
     */
    public int getSelectcount() {
        int count = 0;
        for (Contact c : list) {
            if (c.isSelect) {
                count++;
            }
        }
        return count;

    }

    /**
     * Clears only the cached flag; the contacts' isSelect values and the displayed checkboxes stay
     * as they are.
     */
    public void reset() {
        isSelectAll = false;
    }

    public void selectAll() {
        for (Contact c : list) {
            c.isSelect = true;
        }
        isSelectAll = true;
        notifyDataSetChanged();
    }

    public void clearSelect() {
        for (Contact c : list) {
            c.isSelect = false;
        }
        this.isSelectAll = false;
        notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        return isSelectAll;
    }

    /**
     * A null list is replaced by an empty one, so getCount and getView never see null. The flag
     * starts true and drops to false at the first unselected contact, so an empty list reports all
     * selected, while flags true, true, false end as false.
     */
    public void setList(ArrayList<Contact> list) {
        if (list == null) {
            this.list = new ArrayList<Contact>();
        } else {
            this.list = list;
        }
        isSelectAll = true;
        for (Contact c : this.list) {
            if (!c.isSelect) {
                isSelectAll = false;
            }
        }
        // Invalidates rather than just notifying a change, telling the view the old data set no
        // longer applies after the swap.
        this.notifyDataSetInvalidated();
    }

    public ArrayList<Contact> getList() {
        return list == null ? new ArrayList<Contact>() : list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        try {
            Holder holder;
            if (view == null) {
                holder = new Holder();
                view = (LinearLayout) View.inflate(context, R.layout.individual_select_item, null);
                holder.alpha = (TextView) view.findViewById(R.id.alpha);
                holder.name = (TextView) view.findViewById(R.id.tv_name);
                holder.image = (ImageView) view.findViewById(R.id.iv_image);
                holder.tel = (TextView) view.findViewById(R.id.tv_contact_tel);
                holder.check = (CheckBox) view.findViewById(R.id.checkbox);
                holder.check.setOnClickListener(this);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // The position is stored on the checkbox at every bind, not only on inflate, because
            // recycled rows move to new positions and onClick reads this tag to find its contact.
            holder.check.setTag(Integer.valueOf(pos));
            holder.name.setText(list.get(pos).getName());
            holder.tel.setText(list.get(pos).getPhone());
            holder.check.setChecked(list.get(pos).isSelect);
            // A letter header shows only when this row's alpha differs from the previous row's,
            // and row 0 compares against a single space. With alphas A, A, B the header appears on
            // rows 0 and 2 and is hidden on row 1.
            String curStr = SelectContactActivity.getAlpha(list.get(pos).getPy());
            String preStr = (pos - 1) >= 0 ? SelectContactActivity.getAlpha(list.get(pos - 1).getPy()) : " ";
            if (!preStr.equals(curStr)) {
                holder.alpha.setVisibility(View.VISIBLE);
                holder.alpha.setText(curStr);
            } else {
                holder.alpha.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private boolean checkSelectAll(ArrayList<Contact> contacts) {
        boolean selectAll = true;
        for (Contact contact : contacts) {
            if (!contact.isSelect) {
                selectAll = false;
            }
        }
        return selectAll;
    }

    @Override
    public void onClick(View v) {
        // Toggles the contact behind the tapped checkbox; the checkbox already shows its new
        // state, so no refresh is requested here.
        int pos = (Integer) v.getTag();
        if (list.get(pos).isSelect) {
            list.get(pos).isSelect = false;
        } else {
            list.get(pos).isSelect = true;
        }

    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private static class Holder {
        private TextView name;
        private ImageView image;
        private TextView tel;
        private TextView alpha;
        private CheckBox check;
    }

}
