/*
 * Binds Golfer rows for the golfer list, taking each row's section from the first character of
 * sortLetters. Each row gets an optional letter header, an avatar and a name. A header appears
 * only on the first row of its letter, so rows must be grouped by letter, as PinyinComparator
 * orders them. getPositionForSection turns a SideBar letter into the row to jump to.
 */
package cn.selsalio.view.index;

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
import java.util.List;

/**
 * My golfers, sorted by section letter (Golfer.sortLetters). The first row of each letter shows the
 * letter as a catalog title. Rows with golferId 0 stand for a group and show the group's head.
 */
public class SortAdapter extends BaseAdapter {

	private Context context;

	private List<Golfer> list = new ArrayList<Golfer>();

	public SortAdapter(Context context) {
		this.context = context;
	}

	public List<Golfer> getList() {
		return list;
	}

	public void setList(List<Golfer> list) {
		// A null list becomes an empty one, so getCount never fails. The given list is kept by
		// reference, so later edits to it appear after the caller notifies the adapter.
		this.list = list == null ? new ArrayList<Golfer>() : list;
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
		// The position doubles as the id, so ids shift when rows are inserted or removed.
		return position;
	}

	/** The first position whose section letter is section, or -1. */
	public int getPositionForSection(int section) {
		// A linear scan from the top, so each call costs O(n); getView calls it once for every row
		// it binds.
		for (int i = 0; i < list.size(); i++) {
			if (getSectionForPosition(i) == section) {
				return i;
			}
		}
		return -1;
	}

	/** The section letter (as a char value) of a position. */
	public int getSectionForPosition(int position) {
		String letters = list.get(position).sortLetters;
		if (letters == null || letters.length() == 0) {
			// Rows with no letters count as '#', matching the last entry of SideBar.LETTERS.
			return '#';
		}
		// Upper-casing merges "a" and "A" into one section; for example "z" gives 'Z', which is
		// 90.
		return Character.toUpperCase(letters.charAt(0));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: the holder is made once per inflated view, and every field below is
		// rebound, including the catalog's visibility, so a reused row never keeps an old header.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_mygolfers, null);
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			holder.head = (ImageView) convertView.findViewById(R.id.img_head);
			holder.name = (TextView) convertView.findViewById(R.id.tv_team_member_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Golfer gf = list.get(position);
		int section = getSectionForPosition(position);
		// the letter title is shown on the first row of its section only
		if (position == getPositionForSection(section)) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(String.valueOf((char) section));
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		// A row with golferId 0 and a group shows the group head with the team image options;
		// every other row shows the golfer's own head.
		if (gf.golferId == 0 && gf.group != null) {
			ImageManager.getInstance().displayImage(gf.group.groupHead, holder.head, ImageManager.getTeamHeadOptions());
		} else {
			ImageManager.getInstance().displayImage(gf.golferHead, holder.head, ImageManager.getUserHeadOptions());
		}
		// An empty or null golfer name falls back to the group name when there is a group, so
		// group rows still get a label.
		if ((gf.goferName == null || gf.goferName.length() == 0) && gf.group != null) {
			holder.name.setText(gf.group.groupName);
		} else {
			holder.name.setText(gf.goferName);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView catalog;
		ImageView head;
		TextView name;
	}
}
