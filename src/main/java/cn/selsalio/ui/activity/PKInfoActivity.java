/*
 * init fills the pickers' data arrays (the next three months, days 1 to 31, hours 0 to 23) and
 * starts the fields at tomorrow 19:00 with no shirt chosen. UIManager pickers write each choice
 * back into its text view. send reads the numbers back out of those texts, works out the year, and
 * checks that the date exists and lies ahead. It then posts createWar, and the 1004 reply shows a
 * toast and closes the screen.
 */
package cn.selsalio.ui.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.War;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The challenge form opened from a team page (extra teamId, the challenged team): date, hour,
 * place and shirt colour. Sending creates a home match of my team against that team.
 */
public class PKInfoActivity extends BaseActivity {

	private TextView mMonth, mDay, mHour, mMinute, mShirt;
	private EditText mAddress;
	private Resources rs;
	/**
	 * -1 when the extra is missing; that value is sent as it is.
	 */
	private int teamId;

	/** "N月" for this month and the next two. */
	private String[] monthData;
	/** "01日" to "31日". */
	private String[] dayData;
	/** "00" to "23"; the match time is a whole hour. */
	private String[] hourData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_pkinfo);
		TitleManager.showTitle(this, null, R.string.title_input_pkinfo, R.string.title_back, 0);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		mMonth = (TextView) findViewById(R.id.pkinfo_date_month_tv);
		mDay = (TextView) findViewById(R.id.pkinfo_date_day_tv);
		mHour = (TextView) findViewById(R.id.pkinfo_time_hour_tv);
		mMinute = (TextView) findViewById(R.id.pkinfo_time_minus_tv);
		mShirt = (TextView) findViewById(R.id.pkinfo_shirt_tv);
		mAddress = (EditText) findViewById(R.id.pkinfo_address_et);
		super.findViews();
	}

	@Override
	protected void init() {
		rs = getResources();
		teamId = getIntent().getIntExtra("teamId", -1);

		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH);
		monthData = new String[3];
		for (int i = 0; i < 3; i++)
			monthData[i] = ((month + i) % 12 + 1) + "月";
		dayData = new String[31];
		for (int i = 1; i <= 31; i++)
			dayData[i - 1] = (i < 10 ? "0" + i : String.valueOf(i)) + "日";
		hourData = new String[24];
		for (int i = 0; i < 24; i++)
			hourData[i] = i < 10 ? "0" + i : String.valueOf(i);

		// Tomorrow at 19:00 to start with.
		c.add(Calendar.DAY_OF_MONTH, 1);
		mMonth.setText((c.get(Calendar.MONTH) + 1) + "月");
		int day = c.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_MONTH counts from 1, so dayData[day - 1] is that day's text.
		mDay.setText(dayData[day - 1]);
		mHour.setText(hourData[19]);
		// Minutes are never picked here and stay 00.
		mMinute.setText("00");
		mShirt.setText(R.string.picker_no_select);
		super.init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pkinfo_date_rl:
			// Two-column picker for month and day, each starting at the field's current text.
			UIManager.getPicker(this, monthData, mMonth, mMonth.getText().toString().trim(), dayData, mDay,
					mDay.getText().toString().trim(), null, null, null).show();
			break;
		case R.id.pkinfo_time_rl:
			UIManager.getPicker(this, hourData, mHour, mHour.getText().toString().trim()).show();
			break;
		case R.id.pkinfo_shirt_rl:
			String[] colors = new String[] { rs.getString(R.string.team_shirt_red), rs.getString(R.string.team_shirt_orange),
					rs.getString(R.string.team_shirt_yellow), rs.getString(R.string.team_shirt_green),
					rs.getString(R.string.team_shirt_indigo), rs.getString(R.string.team_shirt_blue),
					rs.getString(R.string.team_shirt_purple), rs.getString(R.string.team_shirt_black),
					rs.getString(R.string.team_shirt_white) };
			UIManager.getPicker(this, colors, mShirt, mShirt.getText().toString().trim()).show();
			break;
		case R.id.pkinfo_send_bt:
			send();
			break;
		}
	}

	private void send() {
		String shirt = mShirt.getText().toString().trim();
		if (TextUtils.isEmpty(shirt) || StringManager.isNotSelected(this, shirt)) {
			ToastManager.show(this, R.string.toast_yanse_empty);
			return;
		}
		String place = StringManager.getStringByET(mAddress);
		if (TextUtils.isEmpty(place)) {
			ToastManager.show(this, R.string.toast_address_empty);
			return;
		}
		// Non-digits are stripped, so the month and day suffixes fall away and "05" parses as 5.
		int month = Integer.parseInt(mMonth.getText().toString().replaceAll("[^0-9]", ""));
		int day = Integer.parseInt(mDay.getText().toString().replaceAll("[^0-9]", ""));
		int hour = Integer.parseInt(mHour.getText().toString().replaceAll("[^0-9]", ""));

		// A month before the current one lies in the next year. The day must exist in that month
		// and the match must start later than now.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// For example, in November (MONTH 10) a chosen month 1 gives 0 < 10, so the year goes up
		// by one.
		if (month - 1 < now.get(Calendar.MONTH))
			year++;
		Calendar when = Calendar.getInstance();
		// clear() zeroes every field, so the date built below has no leftover time or milliseconds
		// from now.
		when.clear();
		when.set(year, month - 1, 1);
		// getActualMaximum gives that month's length in that year, so 31 April, or 29 February in
		// a non-leap year, is refused.
		if (day > when.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			ToastManager.show(this, R.string.toast_shijian_empty);
			return;
		}
		when.set(year, month - 1, day, hour, 0, 0);
		// A time equal to now is refused as well as a past one, so the current hour fails once it
		// has started.
		if (!when.after(now)) {
			ToastManager.show(this, R.string.toast_shijian_empty);
			return;
		}

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", app.getUserOrBlank().userId);
		// The challenger names the place, so the match is at home for my team.
		map.put("siteType", War.HOST);
		map.put("color", War.parseShirtColor(rs, shirt));
		try {
			// Sent as UTF-8 URL-encoded text; if the exception is thrown, no place is put into the
			// map.
			map.put("place", URLEncoder.encode(place, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The month is unpadded and the day padded to two digits, so 5 March gives year-3-05.
		map.put("date", year + "-" + month + "-" + (day < 10 ? "0" + day : String.valueOf(day)));
		map.put("hour", hour);
		// The challenged team.
		map.put("teamId", teamId);
		DataService.createWar(map, this, handler);
	}

	private Handler handler = new MHandler(this) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1004:
				ToastManager.show(PKInfoActivity.this, "挑战已发出，等待对方应战");
				finish();
				break;
			}
		};
	};
}
