/*
 * Reads the phone's contacts one page at a time on a worker thread, keeps the page's valid mobile
 * numbers in phoneMap and sends them to the server. The server answers with message 1010. The
 * handler then gives each returned contact its local name, marks it for adding or for an SMS
 * invite, and replaces the adapter's list. Pull down restarts at page 1 with a new adapter, and
 * pull up reads the next page. Tapping a contact opens the SMS composer or sends a golfer invite.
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

/**
 * The phone's contacts matched against the server, shown after a phone is bound (extra from=1).
 * Contacts who use the app can be added as golfers; the others are invited by SMS.
 */
public class MBContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<BaseListView> {

	/**
	 * Sent when a page holds no valid number; the handler only closes the dialog and refresh
	 * indicators for it.
	 */
	private static final int PAGE_WITHOUT_PHONES = 1;

	private PullToRefreshListView pull;
	private ListView mLV;
	private ContactsAdapter adapter;
	/**
	 * Last page read; getData increments it before reading, so the first read asks for page 1.
	 */
	private int page;
	private Dialog loadDialog;
	/** The current page's local contacts, keyed by their 11-digit number. */
	private HashMap<String, Contact> phoneMap = new HashMap<String, Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_get_contact_list);
		// Right after binding the list can be skipped.
		int from = getIntent().getIntExtra("from", -1);
		TitleManager.showTitle(this, null, R.string.title_mbcontact, R.string.title_back, from == 1 ? R.string.title_skip : 0);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		pull = app.initPullRefresh(R.id.get_weibo_contact_list_lv, this, this);
		mLV = pull.getRefreshableView();
		super.findViews();
	}

	@Override
	protected void setListener() {
		mLV.setOnItemClickListener(this);
		super.setListener();
	}

	@Override
	protected void init() {
		getData();
		super.init();
	}

	/** The last 11 digits of a number, so "+86 138-0013-8000" gives "13800138000". */
	private static String normalize(String phone) {
		if (phone == null)
			return "";
		String digits = phone.replaceAll("[^0-9]", "");
		// Longer digit strings keep their tail, which drops a country code. Shorter ones are
		// returned as they are and then fail the 11-digit check in getData.
		return digits.length() > 11 ? digits.substring(digits.length() - 11) : digits;
	}

	/** Reads the next page of contacts and asks the server which of them use the app. */
	private void getData() {
		ThreadManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				HashMap<String, Contact> pageMap = new HashMap<String, Contact>();
				ArrayList<Contact> list = ContactsManager.getContactsList(MBContactsActivity.this, ++page);
				StringBuffer buffer = new StringBuffer();
				for (Contact con : list) {
					String phone = normalize(con.contactPhone);
					// Only 11-digit numbers starting with 1 pass; a number listed twice on the
					// page is sent once, with its first contact.
					if (phone.matches("^1\\d{10}$") && !pageMap.containsKey(phone)) {
						pageMap.put(phone, con);
						buffer.append(phone);
						// Each number is followed by "|", so two numbers give
						// "13800138000|13900139000|" before StringManager.clearLine is applied.
						buffer.append("|");
					}
				}
				// Replaced rather than merged, so the 1010 names are looked up only among the page
				// just read.
				phoneMap = pageMap;
				if (buffer.length() == 0) {
					// No server request is made here, so this message is what ends the pull
					// indicators.
					handler.sendEmptyMessage(PAGE_WITHOUT_PHONES);
					return;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("userId", app.getUserOrBlank().userId);
				map.put("phones", StringManager.clearLine(buffer.toString()));
				DataService.getPhoneContactsList(map, MBContactsActivity.this, handler);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message first passes loadDialog to toggleDialog and ends both refresh
			// animations; LOADING then opens a new dialog.
			UIManager.toggleDialog(loadDialog);
			pull.onPullDownRefreshComplete();
			pull.onPullUpRefreshComplete();
			switch (msg.what) {
			case MHandler.LOAD_FAIL:
				ToastManager.show(MBContactsActivity.this, (String) msg.obj);
				break;
			case MHandler.LOADING:
				loadDialog = UIManager.getLoadingDialog(MBContactsActivity.this);
				loadDialog.show();
				break;
			case 1010:
				ArrayList<Contact> contacts = (ArrayList<Contact>) msg.obj;
				for (Contact contact : contacts) {
					Contact local = phoneMap.get(normalize(contact.contactPhone));
					if (local != null && !TextUtils.isEmpty(local.contactName))
						contact.contactName = local.contactName;
					// Users of the app can be added; the others get an SMS invitation.
					contact.contactStatus = TextUtils.isEmpty(contact.contactId) ? R.string.status_yaoqing
							: R.string.status_tianjia;
				}
				// A null adapter means a first load or a pull-down; a pull-up replaces the list
				// with the new page rather than appending to it.
				if (adapter == null) {
					adapter = new ContactsAdapter(MBContactsActivity.this);
					adapter.setList(contacts);
					mLV.setAdapter(adapter);
				} else {
					adapter.setList(contacts);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		};
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter == null)
			return;
		Contact cp = adapter.getList().get(position);
		if (TextUtils.isEmpty(cp.contactId)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("address", cp.contactPhone);
			intent.putExtra("sms_body", getResources().getString(R.string.share_sms_content));
			intent.setType("vnd.android-dir/mms-sms");
			startActivity(intent);
		} else if (cp.contactStatus != R.string.status_yitianjia) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", app.getUserOrBlank().userId);
			map.put("friendId", cp.contactId);
			DataService.inviteGolfer(map, this, handler);
			cp.contactStatus = R.string.status_yitianjia;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_next_ll:
			finish();
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		page = 0;
		// Dropping the adapter makes the next 1010 build and attach a new one.
		adapter = null;
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		getData();
	}
}
