/*
 * Shows search results as rows of head, name and a status button. The button's state comes from
 * the user's id, the player's relation and the invited set. Pages arrive through setList, as in
 * the other list adapters. A tap on the add button starts the invitation, records the id in
 * invited and redraws, so the row reads as invited before the server answers. The answer, 1008 or
 * 1002, goes only to the handler given by setHandler.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Player;
import cn.selsalio.manager.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Golfers found by a search. Each row has an add button: for a golfer who is not yet a friend it
 * sends a friend invitation (DataService.inviteGolfer, answered on the handler given by
 * setHandler) and then reads as invited; friends read as added; the user's own row has none.
 */
public class SearchGolferAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Player> list;
	private Handler handler;
	/** Player ids invited from this list. */
	private HashSet<Integer> invited = new HashSet<Integer>();

	public SearchGolferAdapter(Context context) {
		this.context = context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The first call keeps the caller's list; later calls append to it (next pages).
	 */
	public void setList(ArrayList<Player> list) {
		if (this.list == null) {
			this.list = list;
		} else {
			this.list.addAll(list);
		}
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
			convertView = View.inflate(context, R.layout.item_search_golfer, null);
			holder.head = (ImageView) convertView.findViewById(R.id.item_search_golfer_head_iv);
			holder.name = (TextView) convertView.findViewById(R.id.item_search_golfer_name_tv);
			holder.status = (TextView) convertView.findViewById(R.id.item_search_golfer_status_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Player p = list.get(position);
		ImageManager.getInstance().displayImage(p.playerHead, holder.head, ImageManager.getUserHeadOptions());
		holder.name.setText(p.playerName);

		final App app = (App) context.getApplicationContext();
		// Read once per row; this is a blank user when logged out.
		final int userId = app.getUserOrBlank().userId;
		// Every branch sets both visibility and listener, since a recycled row may still carry the
		// previous player's add listener.
		if (p.playerId == userId) {
			holder.status.setVisibility(View.GONE);
			holder.status.setOnClickListener(null);
		} else if (p.relation == Player.friend) {
			showStatus(holder.status, R.string.status_yitianjia, false);
		} else if (invited.contains(p.playerId)) {
			showStatus(holder.status, R.string.status_yiyaoqing, false);
		} else {
			showStatus(holder.status, R.string.status_tianjia, true);
			holder.status.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("userId", userId);
					// friendId goes as text and userId as a number. Both are scalars, so makeUrl
					// puts both into the query.
					map.put("friendId", String.valueOf(p.playerId));
					DataService.inviteGolfer(map, context, handler);
					invited.add(p.playerId);
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

	private void showStatus(TextView tv, int textRes, boolean enabled) {
		tv.setVisibility(View.VISIBLE);
		tv.setText(textRes);
		tv.setEnabled(enabled);
		tv.setTextColor(context.getResources().getColor(enabled ? R.color.common : R.color.gray));
		// Disabled states drop the listener and clickability. The enabled path gets clickability
		// back from setOnClickListener, which makes a view clickable.
		if (!enabled) {
			tv.setOnClickListener(null);
			tv.setClickable(false);
		}
	}

	private static class ViewHolder {
		ImageView head;
		TextView name;
		TextView status;
	}
}
