/*
 * Edits a match: it either creates a new war or changes one passed in the "war" extra. init builds
 * the date choices, running from tomorrow to the end of the month plus the next two whole months,
 * and 24 hour choices, then fills the fields from the war or from defaults. Pickers write straight
 * into the TextViews. Saving checks the color and the address, turns the labels into a request
 * map, and calls createWar or updateWar. The handler shows a toast and closes the screen on
 * success. A war that is not waiting gets no finish button and a disabled address field, and a
 * cancelled or successful war ignores every click.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * 创建或修改比赛
 */
public class WarCreateActivity extends BaseActivity
{
	private TextView mZhuChang; // 主场
	private TextView mYanse; // 球衣颜色
	private TextView mDate; // 日期
	private TextView mTime; // 时间
	private EditText mDiDian; // 地点
	private RelativeLayout mAddressLL; // 地点父容器

	private War war; // 赛事实体

	private Resources rs;

	private String[] dateData;
	private String[] timeData;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.layout_add_reservation);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews()
	{
		mZhuChang = (TextView) findViewById(R.id.add_rese_zhukechang_tv);
		mYanse = (TextView) findViewById(R.id.add_rese_yanse_tv);
		mDate = (TextView) findViewById(R.id.add_rese_shijian_tv);
		mTime = (TextView) findViewById(R.id.add_rese_time_tv);
		mDiDian = (EditText) findViewById(R.id.add_rese_didian_et);
		mAddressLL = (RelativeLayout) findViewById(R.id.add_rese_didian_rl);

		super.findViews();
	}

	@Override
	protected void init()
	{
		war = (War) getIntent().getSerializableExtra("war");
		rs = getResources();
		// 获得日期集合数据
		ArrayList<String> list = new ArrayList<String>();
		Calendar c = Calendar.getInstance();
		int currYear = c.get(Calendar.YEAR);
		int currMonth = c.get(Calendar.MONTH);
		int currDay = c.get(Calendar.DAY_OF_MONTH);

		c.set(Calendar.YEAR, currYear);
		c.set(Calendar.MONTH, currMonth);
		int total1 = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// ++currDay starts the list tomorrow. For example, on the 28th of a 30-day April (m = 3)
		// it adds "4月29日" and "4月30日". Days below 10 get a leading zero.
		for (int i = ++currDay, m = c.get(Calendar.MONTH); i <= total1; i++)
		{
			if (i < 10)
			{
				list.add((m + 1) + "月" + "0" + i + "日");
			} else
			{
				list.add((m + 1) + "月" + i + "日");
			}
		}

		// 从1号开始切换月份，避免月末日期溢出到下下个月
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar is lenient, so month 12 rolls over to January of the next year, and m below
		// reads the rolled month.
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 1);
		int total2 = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (currMonth + 1 > 11)
		{
			currYear++;
		}
		for (int i = 1, m = c.get(Calendar.MONTH); i <= total2; i++)
		{
			if (i < 10)
			{
				list.add((m + 1) + "月" + "0" + i + "日");
			} else
			{
				list.add((m + 1) + "月" + i + "日");
			}
		}

		// The day is still 1 here, so this second step also cannot overflow.
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 1);
		int total3 = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (currMonth + 2 > 11)
		{
			currYear++;
		}
		for (int i = 1, m = c.get(Calendar.MONTH); i <= total3; i++)
		{
			if (i < 10)
			{
				list.add((m + 1) + "月" + "0" + i + "日");
			} else
			{
				list.add((m + 1) + "月" + i + "日");
			}
		}
		String[] data = new String[list.size()];
		dateData = list.toArray(data);

		/** 获取时数据 */
		timeData = new String[24];
		// For example 7 formats as "07.00", and the replace turns it into "07:00". The symbols are
		// fixed, so a locale with a decimal comma formats the same.
		DecimalFormat df = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.US));
		for (int i = 0, length = timeData.length; i < length; i++)
		{
			// Produces "00:00" through "23:00". The save step strips ":00" to get the hour back.
			timeData[i] = df.format(i).replace(".", ":");
		}

		// 赋予数据，判断能不能使用
		int status;
		if (war != null)
		{
			// Only a waiting war gets the finish button. Other states show the values read-only,
			// and the address cannot be edited.
			status = war.getWarStatus();
			if (status == War.WAR_STATUS_WAITING)
			{
				TitleManager.showTitle(this, null, R.string.title_addpk,
						R.string.title_back, R.string.title_finish);
			} else
			{
				TitleManager.showTitle(this, null, R.string.title_addpk,
						R.string.title_back, 0);
				mDiDian.setEnabled(false);
			}
			int siteType = war.getWarSiteType();
			mZhuChang.setText(siteType == War.HOST ? R.string.host
					: R.string.visitor);
			mYanse.setText(War.parseShirtColor(null, war.getWarColor()));
			mDate.setText(War.formatDateFromEnToZnNoWeek(war.getWarDate()));
			mTime.setText(War.formatTimeFromIntToStr(war.getWarTime()));
			// Visitor wars have no address, so the address row is hidden.
			if (siteType == War.HOST)
			{
				mDiDian.setText(war.getWarAddress());
			} else
			{
				mAddressLL.setVisibility(View.GONE);
			}
		} else
		{
			// A new war defaults to tomorrow, the first date entry, at "00:00".
			mDate.setText(dateData[0]);

			mTime.setText(timeData[0]);
			TitleManager.showTitle(this, null, R.string.title_addpk, R.string.title_back, R.string.title_finish);
		}

		super.init();
	}

	public void onClick(View v)
	{
		// 判断为进入可操作状态
		if (war != null)
		{
			int status = war.getWarStatus();
			// Finished states block every picker and the save action.
			if ((status == War.WAR_STATUS_CANCLE) || (status == War.WAR_STATUS_SUCCESS))
			{
				return;
			}
		}
		switch (v.getId())
		{
			// 设置主客场
			case R.id.add_rese_zhukechang_rl:
				String defaultSel = mZhuChang.getText().toString().trim();
				String[] data = new String[2];
				data[0] = rs.getString(R.string.host);
				data[1] = rs.getString(R.string.visitor);
				Dialog dialog = UIManager.getPicker(this, data, mZhuChang, defaultSel);
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// After the picker closes, the address row follows the choice: it is
						// hidden for a visitor and shown for a host.
						int i = (Integer) War.parseHostOrVisitor(rs, mZhuChang.getText()
								.toString().trim());
						if (War.VISITOR == i)
						{
							mAddressLL.setVisibility(View.GONE);
						} else
						{
							mAddressLL.setVisibility(View.VISIBLE);
						}
					}
				});
				break;
			// 设置球衣颜色
			case R.id.add_rese_yanse_rl:
				String currSel = mYanse.getText().toString().trim();
				String defaultSrc = rs.getString(R.string.team_shirt_red);
				// When no color has been chosen yet, the label shows red, but the picker still
				// starts from the previous text.
				if (StringManager.isNotSelected(this, currSel))
				{
					mYanse.setText(defaultSrc);
				}
				String[] colors = new String[9];
				colors[0] = rs.getString(R.string.team_shirt_red);
				colors[1] = rs.getString(R.string.team_shirt_orange);
				colors[2] = rs.getString(R.string.team_shirt_yellow);
				colors[3] = rs.getString(R.string.team_shirt_green);
				colors[4] = rs.getString(R.string.team_shirt_indigo);
				colors[5] = rs.getString(R.string.team_shirt_blue);
				colors[6] = rs.getString(R.string.team_shirt_purple);
				colors[7] = rs.getString(R.string.team_shirt_black);
				colors[8] = rs.getString(R.string.team_shirt_white);
				UIManager.getPicker(this, colors, mYanse, currSel).show();
				break;
			// 设置球赛时间
			case R.id.add_rese_shijian_rl:
				String currSelDate = mDate.getText().toString().trim();
				String currSelTime = mTime.getText().toString().trim();
				// A single picker sets both the date and the hour fields.
				UIManager.getPicker(this, dateData, mDate, currSelDate,
						timeData, mTime, currSelTime, null, null, null).show();
				break;
			case R.id.title_next_ll: // 保存设置
				String yanse = mYanse.getText().toString().trim();
				if (StringManager.isNotSelected(this, yanse))
				{
					ToastManager.show(this, R.string.toast_yanse_empty);
					break;
				}
				String didian = mDiDian.getText().toString().trim();
				// An address is required only when the war is played at home.
				int i = (Integer) War.parseHostOrVisitor(rs, mZhuChang.getText()
						.toString().trim());
				if (TextUtils.isEmpty(didian)
						&& (War.HOST == i))
				{
					ToastManager.show(this, R.string.toast_address_empty);
					break;
				}
				Resources rs = getResources();
				String siteType = mZhuChang.getText().toString().trim();
				HashMap<String, Object> map = new HashMap<String, Object>();
				User user = app.getUserOrBlank();
				map.put("userId", user.userId);
				map.put("siteType", War.parseHostOrVisitor(rs, siteType));
				map.put("color", War.parseShirtColor(rs, yanse));
				try
				{
					// The place is sent URL-encoded as UTF-8. If encoding fails, the map has no
					// "place" entry.
					map.put("place", URLEncoder.encode(didian, "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				String date = mDate.getText().toString().trim();
				String time = mTime.getText().toString().trim();
				// A label such as "3月05日" becomes "3-05", and the leading number is the month
				// counted from 1.
				date = date.replace("月", "-");
				date = date.replace("日", "");
				int month = Integer.parseInt(date.split("-")[0]);
				Calendar c = Calendar.getInstance();
				int currYear = c.get(Calendar.YEAR);
				int currMonth = c.get(Calendar.MONTH);
				// month counts from 1, while currMonth counts from 0. In December (currMonth =
				// 11), picking "1月05日" gives 1 < 11, so the year moves on and the date becomes
				// "<next year>-1-05".
				if (month < currMonth)
				{
					currYear++;
				}
				map.put("date", currYear + "-" + date);
				map.put("hour", Integer.parseInt(time.replace(":00", "")));
				if (war == null)  //新增比赛
				{
					DataService.createWar(map, this, handler);
				} else   // 更新比赛
				{
					// fightId tells the server which war to change. Without it the request
					// describes a new war.
					map.put("fightId", war.getWarFightId());
					try
					{
						map.put("place", URLEncoder.encode(didian, "UTF-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					DataService.updateWar(map, this, handler);
				}
				break;
		}
	}

	Handler handler = new MHandler(this)
	{
		public void handleMessage(Message msg)
		{
			// The base MHandler handles the message first, and then this switch handles the
			// success codes.
			super.handleMessage(msg);
			switch (msg.what)
			{
				// 修改比赛成功
				case 1006:
					ToastManager.show(WarCreateActivity.this,"修改成功");
					// WarManageActivity.REQUESTCODE_UPDATE_WAR is returned as the result code so
					// the launching screen can tell that an update happened.
					setResult(WarManageActivity.REQUESTCODE_UPDATE_WAR);
					finish();
					break;
				// 创建比赛成功
				case 1004:
					ToastManager.show(WarCreateActivity.this,"创建成功");
					finish();
					break;
			}
		}

	};

}
