/*
 * Lists recent conversations, one row per Chat. A single chat shows the other party's head image
 * and name with the message text. Team and PK group chats show the group's head and name, with the
 * text prefixed by a sender name. A red point marks unread chats, and the date column comes from
 * getDateTimeSting. setChatList appends to the list passed to the constructor, so that list must
 * not be null.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.entity.Chat;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Chat> list;

	public ChatAdapter(Context context, ArrayList<Chat> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Appends to the list given to the constructor rather than replacing it, so the caller's list
	 * grows as well.
	 */
	public void setChatList(ArrayList<Chat> chatList) {
		list.addAll(chatList);
	}

	public ArrayList<Chat> getChatList() {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_chat, null);
			holder.head = (ImageView) convertView.findViewById(R.id.item_chat_head_iv);
			holder.title = (TextView) convertView.findViewById(R.id.item_chat_title_tv);
			holder.content = (TextView) convertView.findViewById(R.id.item_chat_content_tv);
			holder.date = (TextView) convertView.findViewById(R.id.item_chat_date_tv);
			holder.point = (TextView) convertView.findViewById(R.id.item_chat_new_chat_red_ponit_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Chat chat = (Chat) getItem(position);
		// A chatType matching neither case leaves the head, title and content as the recycled row
		// last showed them.
		switch (chat.chatType) {
		case Chat.CHAT_TYPE_SINGLE:
			ImageManager.getInstance().displayImage(chat.msgReceiverHead, holder.head, ImageManager.getUserHeadOptions());
			holder.title.setText(chat.msgReceiverName);
			holder.content.setText(chat.msgContent);
			break;
		case Chat.CHAT_TYPE_GROUP_TEAM:
		case Chat.CHAT_TYPE_GROUP_PK:
			ImageManager.getInstance().displayImage(chat.groupHead, holder.head, ImageManager.getTeamHeadOptions());
			holder.title.setText(chat.groupName);
			// Messages marked as belonging to ME are prefixed with msgSenderName and all others
			// with msgReceiverName, joined to the text by a full-width colon.
			if (chat.isBelongToWho == Chat.ME) {
				holder.content.setText(chat.msgSenderName + "：" + chat.msgContent);
			} else {
				holder.content.setText(chat.msgReceiverName + "：" + chat.msgContent);
			}
			break;
		}

		// Visibility is set in both branches because a recycled row may still carry the previous
		// chat's red point.
		if (chat.readStatus == Chat.NOT_READ) {
			holder.point.setVisibility(View.VISIBLE);
		} else {
			holder.point.setVisibility(View.GONE);
		}
		holder.date.setText(getDateTimeSting(chat.msgSendTime));
		return convertView;
	}

	/**
	 * A time from today, in the device's zone, shows as "HH：mm", and any other day shows as
	 * "MM/dd". HH counts hours 0–23, so a message at 00:30 shows "00：30".
	 */
	public static String getDateTimeSting(final long timestamp) {
		Date oldDate = new Date(timestamp);
		// Formatting both instants as yyyyMMdd and comparing the digits as integers tells whether
		// they fall on the same calendar day. A message sent minutes before midnight yesterday
		// gives a different number and so shows as MM/dd.
		String newDay = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
		String oldDay = new SimpleDateFormat("yyyyMMdd").format(oldDate);
		LogManager.e("xx","我的最近聊天"+newDay+"------"+oldDay);
		if(Integer.parseInt(newDay) != Integer.parseInt(oldDay)){
			return new SimpleDateFormat("MM/dd").format(oldDate);
		}else{
			return new SimpleDateFormat("HH：mm").format(oldDate);
		}
	}

	private static class ViewHolder {
		ImageView head;
		TextView title;
		TextView content;
		TextView date;
		TextView point;
	}
}
