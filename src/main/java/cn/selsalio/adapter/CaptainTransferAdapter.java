/*
 * Lists a team's real players for picking a new captain. The constructor copies them into its own
 * list, so later changes to the caller's list are not shown. getView gives each row the player's
 * name and, for the captain only, a visible mark.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.entity.Player;

import java.util.ArrayList;

/**
 * The team's players for the captain transfer; the player flagged captain shows the captain mark.
 */
public class CaptainTransferAdapter extends BaseAdapter {

	private ArrayList<Player> list;
	private Context context;

	/** The open places (playerId 0) that pad a team's roster are left out. */
	public CaptainTransferAdapter(ArrayList<Player> list, Context context) {
		this.list = new ArrayList<Player>();
		// Example: a 3-a-side roster padded to 8 places, with 5 real players, gives 5 rows.
		for (Player p : list) {
			if (p.playerId != 0) {
				this.list.add(p);
			}
		}
		this.context = context;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_captain_transfer, null);
			holder.name = (TextView) convertView.findViewById(R.id.captain_transfer_tv);
			holder.mark = (ImageView) convertView.findViewById(R.id.captain_transfer_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Player p = list.get(position);
		holder.name.setText(p.playerName);
		// INVISIBLE rather than GONE keeps the mark's space in the row.
		holder.mark.setVisibility(p.captain ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		ImageView mark;
	}
}
