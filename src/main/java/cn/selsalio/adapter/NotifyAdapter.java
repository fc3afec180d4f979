/*
 * Lists notifications and lets the user act on them from each row. A row shows the type, time,
 * notifier head and name, and the content with each full-width comma turned into a line break. The
 * type, compared against string resources, decides the head style, whether the status button
 * appears and what a tap on the head opens. Tapping the button while it reads the agree text sends
 * a handle request through DataService. If the network is connected, the row is then marked
 * handled and the list is redrawn. The Handler from setHandler is passed to each DataService call,
 * so it should be set before rows are tapped.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Notify;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.TeamDetailedActivity;

import java.util.HashMap;
import java.util.List;

public class NotifyAdapter extends BaseAdapter {

	private List<Notify> list;
	private Context context;
	private Resources rs;
	private Handler handler;

	public NotifyAdapter(Context context) {
		this.context = context;
		rs = context.getResources();
	}

	/**
	 * Replaces the held list outright, unlike setList, which merges.
	 */
	public void updateNotifyList(List<Notify> list) {
		this.list = list;
	}
	
	 public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The first call adopts the given list; later calls insert the new batch in front of the rows
	 * already held.
	 */
	public void setList(List<Notify> list) {
		if (this.list == null) {
			this.list = list;
		} else {
			this.list.addAll(0, list);
		}
	}
	


	public List<Notify> getList() {
		return list;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_notify, null);
			holder.type = (TextView) convertView.findViewById(R.id.item_notify_type_tv);
			holder.time = (TextView) convertView.findViewById(R.id.item_notify_time_tv);
			holder.head = (ImageView) convertView.findViewById(R.id.item_notify_head_iv);
			holder.title = (TextView) convertView.findViewById(R.id.item_notify_title_tv);
			holder.content = (TextView) convertView.findViewById(R.id.item_notify_content_tv);
			holder.status = (TextView) convertView.findViewById(R.id.item_notify_status_bt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Notify notify = (Notify) getItem(position);
		final String type = notify.notifyType;
		holder.type.setText(type);
		holder.time.setText(notify.notifyTime);
		// System and PK notices use the team head style; all other types use the user head style.
		if (rs.getString(R.string.notify_type_system).equals(type) || rs.getString(R.string.notify_type_pk).equals(type)) {//球队
			ImageManager.getInstance().displayImage(notify.notifierHead, holder.head, ImageManager.getTeamHeadOptions());
		} else {//个人
			ImageManager.getInstance().displayImage(notify.notifierHead, holder.head, ImageManager.getUserHeadOptions());
		}
		holder.title.setText(notify.notifierName);
		// Content such as "a，b" is shown as two lines, a and b.
		holder.content.setText(notify.notifyContent.replaceAll("，", "\n"));
		// The status button is hidden for system and add-friend notices and shown for every other
		// type.
		if (rs.getString(R.string.notify_type_system).equals(type) || rs.getString(R.string.notify_type_add_friend).equals(type)) {
			holder.status.setVisibility(View.GONE);
		} else {
			holder.status.setVisibility(View.VISIBLE);
		}
		// A handled status drops the button background and uses the plain notify text colour; any
		// other status is drawn as a blue button.
		if (rs.getString(R.string.notify_status_hanlded).equals(notify.notifyStatus)) {
			holder.status.setBackgroundDrawable(null);
			holder.status.setTextColor(rs.getColor(R.color.notify_text));
		} else {
			holder.status.setBackgroundResource(R.drawable.selector_bt_blue_transparent);
			holder.status.setTextColor(rs.getColor(R.color.blue));
		}
		holder.status.setText(notify.notifyStatus);
		// A new listener is set on each bind so that it captures this row's notify and type, not
		// those of the notification the recycled row showed before.
		holder.head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// PK and invite-to-join notices pass notifierId as a team id and open that team's
				// page. Other non-system notices request the notifier's player info for the
				// current user, and system notices do nothing.
				if ((rs.getString(R.string.notify_type_pk).equals(type)) || (rs.getString(R.string.notify_type_invite_join).equals(type))) {
					// 点击进球队主页
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("teamId", notify.notifierId);
					UIManager.switcher(context, TeamDetailedActivity.class, map);
				} else {
					if(!rs.getString(R.string.notify_type_system).equals(type)) {
						// 点击进个人主页
						HashMap<String, Object> map = new HashMap<String, Object>();
						App app = (App) context.getApplicationContext();
						map.put("userId", app.getUserOrBlank().userId);
						map.put("friendId", notify.notifierId);
						DataService.getPlayerInfo(map, context, handler);
					}
				}
			}
		});

		// The anonymous listener needs a final reference to the holder so that it can read the
		// button's current text when tapped.
		final ViewHolder finalHolder = holder;
		holder.status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check reads the text on screen, not notify.notifyStatus, so only a button
				// currently showing the agree string sends the request with handleType 1.
				if (rs.getString(R.string.notify_status_agree).equals(finalHolder.status.getText().toString())) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("notifyId", notify.notifyId);
					map.put("handleType", 1);
					DataService.handleNotify(notify, map, context, handler);
					// The row is marked handled locally only when a network is connected;
					// notifyDataSetChanged then redraws it with the handled style.
					if(DataService.isNetworkConnected(context)) {
						Notify rowNotify = (Notify) getItem(position);
						rowNotify.notifyStatus = context.getResources().getString(R.string.notify_status_hanlded);
						notifyDataSetChanged();
					}
				}
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		TextView type;
		TextView time;
		ImageView head;
		TextView title;
		TextView content;
		TextView status;
	}

}
