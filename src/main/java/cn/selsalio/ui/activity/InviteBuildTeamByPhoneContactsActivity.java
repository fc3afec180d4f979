/*
 * Shows which of the phone's address-book numbers the server knows, so the user can invite them to
 * build a team. getData runs on a worker thread: it reads one page of device contacts into
 * phoneMap, joins the matching numbers into a "|"-separated list and asks the server. The handler
 * receives the reply on the main thread and merges the local names into the results. The page
 * counter and the adapter are the state shared between refreshes: pull-down resets both, while
 * pull-up only advances the page.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selsalio.R;
import cn.selsalio.adapter.ContactsAdapter;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Contact;
import cn.selsalio.entity.MHandler;
import cn.selsalio.manager.ContactsManager;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.view.BaseListView;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class InviteBuildTeamByPhoneContactsActivity extends BaseActivity
		implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener<BaseListView> {

	private PullToRefreshListView pull;
	private ListView mLV;
	private ContactsAdapter adapter;
	/**
	 * Pre-incremented in getData before each fetch, so the first load asks for page 1, and every
	 * pull-down resets it to 0.
	 */
	private int page;
	private Dialog loadDialog;
	/**
	 * Device contacts of the most recent page, keyed by phone number. It is rebuilt on each fetch,
	 * so only that page's local names are merged into the results.
	 */
	private HashMap<String, Contact> phoneMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_invite_build_team);
		TitleManager.showTitle(this, null, R.string.title_invite_build_team, R.string.title_back, 0);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		pull = app.initPullRefresh(R.id.invite_build_team_lv, this, this);
		mLV = pull.getRefreshableView();
	}

	@Override
	protected void setListener() {
		mLV.setOnItemClickListener(this);
	}

	@Override
	protected void init() {
		getData();
		super.init();
	}
	
	/**
	 * 获取数据
	 */
	private void getData(){
		ThreadManager.getInstance().addTask(new Runnable() {
			
			@Override
			public void run() {
				// Keying by number collapses duplicate numbers, and the last contact read for that
				// number wins.
				phoneMap = new HashMap<String, Contact>();
				ArrayList<Contact> list = ContactsManager.getContactsList(InviteBuildTeamByPhoneContactsActivity.this, ++page);
				for (Contact con : list) {
					phoneMap.put(con.contactPhone, con);
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("userId", app.getUserOrBlank().userId);
				
				StringBuffer buffer = new StringBuffer();
				Set<String> keys = phoneMap.keySet();
				Iterator<String> iterator = keys.iterator();
				while(iterator.hasNext()){
					String phone = iterator.next();
					// Keeps only 11-digit numbers that start with 13x, 15x other than 154, 176–178
					// or 18x. Numbers with spaces, dashes or a country prefix fail and are not
					// sent.
					boolean isMobile = phone.matches("^(((17[6-8])|(13[0-9])|(15([0-3]|[5-9]))|(18[0-9]))\\d{8})$");
					if (isMobile==true) {
						buffer.append(phone);
						buffer.append("|");
					}
				}
				LogManager.e("xx", buffer.toString()+"");
				map.put("phones", StringManager.clearLine(buffer.toString()));
				// If no number matched, no request is made; an empty message still ends the refresh
				// states in the handler.
				if (!TextUtils.isEmpty(buffer.toString())) {
					DataService.getPhoneContactsList(map, InviteBuildTeamByPhoneContactsActivity.this, handler);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});
	}
	
	private Handler handler = new Handler(){
		// Each message, including the loading one, ends both the pull-down and the pull-up
		// indicators before the switch runs.
		public void handleMessage(Message msg) {
			UIManager.toggleDialog(loadDialog);
			pull.onPullDownRefreshComplete();
			pull.onPullUpRefreshComplete();
			
			switch (msg.what) {
			case MHandler.LOAD_FAIL:
				ToastManager.show(InviteBuildTeamByPhoneContactsActivity.this, (String)msg.obj);
				break;
			// Each server contact whose number is in phoneMap is marked inviteable and takes its
			// name from the device. For example, a result for a number that is saved locally under
			// a given name shows that local name.
			case 1010://获取通讯录好友
				ArrayList<Contact> contacts = (ArrayList<Contact>) msg.obj;
				// A null adapter means the first load or a load right after a pull-down, so a new
				// adapter is built and attached.
				if (adapter==null) {
					adapter = new ContactsAdapter(InviteBuildTeamByPhoneContactsActivity.this);
					for (Contact contact : contacts) {
						String phone = contact.contactPhone;
						if (!TextUtils.isEmpty(phone)) {
							Contact con = phoneMap.get(phone);
							if (con!=null) {
								contact.contactStatus = R.string.status_yaoqing;
								contact.contactName = con.contactName;
							}
						}
					}
					adapter.setList(contacts);
					mLV.setAdapter(adapter);
				}else{
					for (Contact contact : contacts) {
						String phone = contact.contactPhone;
						if (!TextUtils.isEmpty(phone)) {
							Contact con = phoneMap.get(phone);
							if (con!=null) {
								contact.contactStatus = R.string.status_yaoqing;
								contact.contactName = con.contactName;
							}
						}
					}
					adapter.setList(contacts);
					adapter.notifyDataSetChanged();
				}
				break;
			// Creates and shows a loading dialog. A later message passes this dialog to
			// toggleDialog.
			case MHandler.LOADING://显示载入蒙版
				loadDialog = UIManager.getLoadingDialog(InviteBuildTeamByPhoneContactsActivity.this);
				loadDialog.show();
				break;
			}
			
		};
	};

	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Contact cp = (Contact) parent.getItemAtPosition(position);// 刷新中adapter为null，行仍在列表上
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", app.getUserOrBlank().userId);
		// A contact with no id has no account, so an SMS invitation is drafted to the number
		// instead of sending a server invite.
		String idStr = cp.contactId;
		if (TextUtils.isEmpty(idStr)) {//没有userId
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("address", cp.contactPhone);
			intent.putExtra("sms_body", getResources().getString(R.string.share_sms_content));
			intent.setType("vnd.android-dir/mms-sms");
			startActivity(intent);
		}else{
			map.put("friendId", idStr);
			DataService.inviteGolfer(map, this, handler);
			// Marked as invited at once, before any server reply arrives. A LOAD_FAIL reply only
			// shows a toast and does not undo this mark.
			cp.contactStatus = R.string.status_yiyaoqing;
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		page = 0;
		// Dropping the adapter makes the next result build a fresh list, not update the old one.
		adapter = null;
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		getData();
	}
	
}
