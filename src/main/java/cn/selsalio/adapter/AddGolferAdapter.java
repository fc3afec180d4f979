/*
 * Feeds a list of Golfer entries into a list view, one row per golfer showing a head image, a name
 * and a marker chosen from the golfer's sel flag. The list is adopted by the first setList call,
 * and each later call appends its batch to it. getCount reads the list directly, so setList must
 * be called before the view asks for rows. Rows are recycled through a ViewHolder kept in each
 * row's tag.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.entity.Golfer;
import cn.selsalio.manager.ImageManager;

import java.util.ArrayList;

public class AddGolferAdapter extends BaseAdapter {

	private ArrayList<Golfer> list;
	private Context context;

	public AddGolferAdapter(Context context) {

		this.context = context;
	}

	public ArrayList<Golfer> getList() {
		return list;
	}

	/**
	 * The first call keeps the passed list object itself, so later batches are appended into that
	 * caller-owned list; a first batch of 10 and then a batch of 5 leaves 15 rows in the original
	 * list.
	 */
	public void setList(ArrayList<Golfer> list) {
		if (this.list == null) {
			this.list = list;
		} else {
			this.list.addAll(list);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means no recycled row is available, so a row is inflated and its
		// child views are looked up once and cached in the tag; recycled rows reuse that holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_add_goler, null);
			holder.head = (ImageView) convertView.findViewById(R.id.add_goler_item_head);
			holder.name = (TextView) convertView.findViewById(R.id.add_goler_item_name);
			holder.sel = (ImageView) convertView.findViewById(R.id.add_goler_item_sel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Golfer g = list.get(position);
		ImageManager.getInstance().displayImage(g.golferHead, holder.head, ImageManager.getUserHeadOptions());
		holder.name.setText(g.goferName);
		// Both branches set an image because a recycled row may still show the previous golfer's
		// marker.
		if (g.sel) {
			holder.sel.setImageResource(R.drawable.add_goler_che);
		} else {
			holder.sel.setImageResource(R.drawable.add_goler_nor);
		}

		return convertView;
	}

	/**
	 * Holds the looked-up child views of one row so that recycling avoids repeated findViewById
	 * calls.
	 */
	private static class ViewHolder {
		ImageView head;
		TextView name;
		ImageView sel;
	}
}
