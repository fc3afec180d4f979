/*
 * Renders the message thread of one conversation. Each row switches between a layout for messages
 * from others and a layout for the user's own messages. The user's own head image is read once in
 * the constructor from the App's current user, so it stays fixed for the adapter's lifetime.
 * addChatMsg appends new messages at the end, while setList inserts an older batch at the front;
 * both write into the list handed to the constructor. For the user's own messages, the send status
 * chooses between a progress spinner, a failure icon or neither.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.entity.Chat;
import cn.selsalio.manager.ImageManager;

import java.util.List;

/**
 * 聊天详情适配器
 */
public class ChattingAdpater extends BaseAdapter {
	private Context context;
	private List<Chat> list;
	/**
	 * Head image of the signed-in user, taken from getUserOrBlank when the adapter is built and
	 * used for every own-message row.
	 */
	private String myselfHead;

	public void addChatMsg(Chat msg) {
		// Inserting at index getCount(), the current size, places the message at the end of the
		// thread.
		list.add(getCount(), msg);
	}

	public ChattingAdpater(Context context, List<Chat> list) {
		this.context = context;
		this.list = list;
		App app = (App) context.getApplicationContext();
		this.myselfHead = app.getUserOrBlank().userHead;
	}

	public List<Chat> getList() {
		return list;
	}

	public void setList(List<Chat> list) {
		// Inserting at index 0 keeps the older batch above the messages already shown; 20 shown
		// plus 10 loaded gives 30 rows, with the new 10 at positions 0–9.
		this.list.addAll(0, list);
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
			convertView = View.inflate(context, R.layout.item_chatting, null);
			holder.myRoot = convertView.findViewById(R.id.item_chating_my_root);
			holder.myHead = (ImageView) convertView.findViewById(R.id.item_chating_myhead_iv);
			holder.myContent = (TextView) convertView.findViewById(R.id.item_chating_mycontent_tv);
			holder.yourHead = (ImageView) convertView.findViewById(R.id.item_chating_yourhead_iv);
			holder.yourContent = (TextView) convertView.findViewById(R.id.item_chating_yourcontent_tv);
			holder.yourName = (TextView) convertView.findViewById(R.id.item_chating_yourname_tv);
			holder.yourRoot = convertView.findViewById(R.id.item_chating_your_root);
			holder.newMsgSendFail = (ImageView) convertView.findViewById(R.id.item_chatting_new_msg_send_fail_iv);
			holder.newMsgSending = (ProgressBar) convertView.findViewById(R.id.item_chatting_new_msg_send_ing_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Chat chat = list.get(position);
		// Each branch shows exactly one of the two roots, because a recycled row may have shown
		// the other side last time.
		if (chat.isBelongToWho == Chat.YOU) {// 别人
			holder.yourRoot.setVisibility(View.VISIBLE);
			holder.myRoot.setVisibility(View.GONE);
			holder.yourContent.setText(chat.msgContent);
			// The name is set only for group chats; in a single chat yourName keeps whatever text
			// the layout or a recycled row left in it.
			if (Chat.CHAT_TYPE_SINGLE != chat.chatType ) {
				holder.yourName.setText(chat.msgReceiverName);
			}
			// Messages from others take their head image from msgReceiverHead, the same field
			// ChatAdapter shows for single chats.
			ImageManager.getInstance().displayImage(chat.msgReceiverHead, holder.yourHead, ImageManager.getUserHeadOptions());
		} else { // 自己
			holder.myRoot.setVisibility(View.VISIBLE);
			holder.yourRoot.setVisibility(View.GONE);
			holder.myContent.setText(chat.msgContent);
			ImageManager.getInstance().displayImage(myselfHead, holder.myHead, ImageManager.getUserHeadOptions());
			// 发送状态
			switch (chat.chatMsgSendStatus) {
				case Chat.SEND_ING:
					holder.newMsgSending.setVisibility(View.VISIBLE);
					holder.newMsgSendFail.setVisibility(View.GONE);
					break;
				case Chat.SEND_FAIL:
					holder.newMsgSending.setVisibility(View.GONE);
					holder.newMsgSendFail.setVisibility(View.VISIBLE);
					break;
				case Chat.SEND_SUCCESS:
					holder.newMsgSending.setVisibility(View.GONE);
					holder.newMsgSendFail.setVisibility(View.GONE);
					break;
				default:
					holder.newMsgSending.setVisibility(View.GONE);
					holder.newMsgSendFail.setVisibility(View.GONE);
					break;
			}
			
		}
		return convertView;
	}

	private static class ViewHolder {
		View myRoot;
		ImageView myHead;
		TextView myContent;
		ImageView yourHead;
		View yourRoot;
		TextView yourName;
		TextView yourContent;
		ImageView newMsgSendFail;
		ProgressBar newMsgSending;
	}
}
