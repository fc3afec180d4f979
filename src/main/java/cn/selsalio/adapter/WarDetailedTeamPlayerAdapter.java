/*
 * Binds each player of a team to a row with head, name, position text and a send-message button.
 * The list is held by reference. A tap on the button opens ChattingActivity through
 * UIManager.switcher, handing over a chat made by Chat.skipChatting together with the player.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.entity.Chat;
import cn.selsalio.entity.Player;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.ChattingActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The challenging team's players on the war detail screen: head, name, position, and a button that
 * opens a chat with the player. Open slots (playerId 0) and the user's own row have no button.
 */
public class WarDetailedTeamPlayerAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Player> players;

	public WarDetailedTeamPlayerAdapter(Context context, ArrayList<Player> players) {
		this.context = context;
		this.players = players;
	}

	@Override
	public int getCount() {
		return players == null ? 0 : players.size();
	}

	@Override
	public Object getItem(int position) {
		return players.get(position);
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
			convertView = View.inflate(context, R.layout.item_war_detailed_player, null);
			holder.head = (ImageView) convertView.findViewById(R.id.rese_detailed_player_head_iv);
			holder.name = (TextView) convertView.findViewById(R.id.rese_detailed_player_name_tv);
			holder.type = (TextView) convertView.findViewById(R.id.rese_detailed_player_type_tv);
			holder.sendMsg = (TextView) convertView.findViewById(R.id.rese_detailed_player_send_msg_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Player p = players.get(position);
		ImageManager.getInstance().displayImage(p.playerHead, holder.head, ImageManager.getUserHeadOptions());
		holder.name.setText(p.playerName);
		holder.type.setText(p.playerPost);

		// The user id is read per row; when logged out, the blank user's id is used.
		int userId = ((App) context.getApplicationContext()).getUserOrBlank().userId;
		// Both the button and its listener are reset, because rows are recycled and a reused one
		// may carry another player's listener.
		if (p.playerId == 0 || p.playerId == userId) {
			holder.sendMsg.setVisibility(View.GONE);
			holder.sendMsg.setOnClickListener(null);
		} else {
			holder.sendMsg.setVisibility(View.VISIBLE);
			// The listener captures this row's player, so each rebinding of a recycled row
			// attaches a listener for its new player.
			holder.sendMsg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("chat", Chat.skipChatting(p));
					map.put("player", p);
					UIManager.switcher(context, ChattingActivity.class, map);
				}
			});
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView head;
		TextView name;
		TextView type;
		TextView sendMsg;
	}
}
