/*
 * Sends the user's feedback text. The title bar's submit button rejects empty text with a toast;
 * otherwise it URL-encodes the text as UTF-8 and sends it with the user id through
 * DataService.suggest. Replies come back to handler, which shows a loading dialog or a failure
 * toast, or on success a confirmation toast before closing the screen.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 意见反馈界面
 */
public class SuggestActivity extends BaseActivity {

	private EditText mSuggestET;
	private Dialog loadDialog;
	/**
	 * Every message first passes the current dialog to UIManager.toggleDialog. A LOADING message
	 * then stores and shows a new dialog, which the following failure or success message passes to
	 * toggleDialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			UIManager.toggleDialog(loadDialog);
			switch (msg.what) {
			case MHandler.LOADING:
				loadDialog = UIManager.getLoadingDialog(SuggestActivity.this);
				loadDialog.show();
				break;
			case MHandler.LOAD_FAIL:
				ToastManager.show(SuggestActivity.this, (String) msg.obj);
				break;
			case 1004:
				ToastManager.show(SuggestActivity.this, "提交成功，我们会尽快处理你的意见");
				finish();
				break;
			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_suggest);
		TitleManager.showTitle(this, null, R.string.title_suggest, R.string.title_back, R.string.title_submit);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void findViews() {
		mSuggestET = (EditText) findViewById(R.id.suggest_et);
		super.findViews();
	}

	/**
	 * Declares throws Exception because URLEncoder.encode can throw UnsupportedEncodingException,
	 * which is not caught here.
	 */
	public void onClick(View v) throws Exception {
		switch (v.getId()) {
		case R.id.title_next_ll:
			String content = StringManager.getStringByET(mSuggestET);
			if (TextUtils.isEmpty(content)) {
				ToastManager.show(this, "你还没有填写意见");
				return;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", app.getUserOrBlank().userId);
			// The text is URL-encoded before it goes into the map, so it is sent in encoded form
			// and not as the raw characters.
			map.put("content", URLEncoder.encode(content, "UTF-8"));
			DataService.suggest(map, this, handler);
			break;
		default:
			break;
		}
	}
}
