/*
 * Flattens the players of several teams into one list of group members. Each member is shown as a
 * row with head image, name, position text, height, weight and a captain mark. The flattening
 * happens once in the constructor, so later changes to the teams are not reflected. Players whose
 * playerId is 0 are left out. Row views are cached in a ViewHolder kept in each row's tag.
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
import cn.selsalio.entity.Team;
import cn.selsalio.manager.ImageManager;

import java.util.ArrayList;

public class GroupMemberAdpater extends BaseAdapter {

	/**
	 * Filled only by the constructor, in team order and then in each team's player order.
	 */
	private ArrayList<Player> data = new ArrayList<Player>();
	private Context context;

	public GroupMemberAdpater(Context context, ArrayList<Team> data) {
		this.context = context;
		for(Team t : data) {
			for(Player p : t.players) {
				// Players with playerId 0 are skipped; two teams of 5, where one slot has id 0,
				// yield 9 rows.
				if(p.playerId != 0) {
					this.data.add(p);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_group_player_, null);
			holder.head = (ImageView) convertView.findViewById(R.id.comm_player_head_iv);
			holder.start = (ImageView) convertView.findViewById(R.id.comm_player_start_iv);
			holder.name = (TextView) convertView.findViewById(R.id.comm_player_name_tv);
			holder.post = (TextView) convertView.findViewById(R.id.comm_player_post_tv);
			holder.height = (TextView) convertView.findViewById(R.id.comm_player_height_tv);
			holder.weight = (TextView) convertView.findViewById(R.id.comm_player_weight_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Player p = (Player) getItem(position);
		ImageManager.getInstance().displayImage(p.playerHead, holder.head, ImageManager.getUserHeadOptions());
		holder.name.setText(p.playerName);
		holder.post.setText(p.playerPost);
		// The captain mark is shown or hidden on every bind, so a recycled row never keeps a
		// previous player's mark.
		if (p.captain) {
			holder.start.setVisibility(View.VISIBLE);
		} else {
			holder.start.setVisibility(View.GONE);
		}
		holder.height.setText(p.playerHeight);
		holder.weight.setText(p.playerWeight);

		return convertView;
	}

	private static class ViewHolder {
		ImageView head;
		ImageView start;
		TextView name;
		TextView post;
		TextView height;
		TextView weight;
	}
}
