/*
 * Reads a new phone number and rejects it with a toast when it is empty or badly formed. A valid
 * number goes with type 3 to the captcha screen, and this screen stays in the app's team list so a
 * later step can close it.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.selsalio.R;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.HashMap;

/**
 * Change phone, from the settings' phone row once a phone is bound: the new number goes to the
 * captcha screen (type 3), which changes it on the server.
 */
public class RInputCellphoneActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_register_input_cellphone);
		TitleManager.showTitle(this, null, R.string.title_change_phone, R.string.title_back, R.string.title_next);
		super.onCreate(savedInstanceState);
		// Closed with the captcha screen once the number is changed.
		app.teamActivitys.add(this);
	}

	@Override
	public void onClick(View v) {
		String phone = StringManager.getStringByET((EditText) findViewById(R.id.register_cellphone_et));
		if (TextUtils.isEmpty(phone)) {
			ToastManager.show(this, R.string.toast_cellphone_empty);
		} else if (StringManager.isBadCellphone(phone)) {
			ToastManager.show(this, R.string.toast_cellphone_bad);
		} else {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("cellphone", phone);
			map.put("type", 3);
			// The captcha screen reads two extras from this map: the number under "cellphone" and
			// the flow under "type".
			UIManager.switcher(this, RInputVerificationCodeActivity.class, map);
		}
	}
}
