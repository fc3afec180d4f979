/*
 * Collects a new account's profile: a nickname, an optional head photo, and gender, birth date,
 * height, weight and playing position, each picked from a dialog that writes its choice into a
 * TextView. The finish button checks only the nickname. register then turns the TextView texts
 * into request values on the UI thread and posts them from a worker thread. The worker reports
 * through handler: LOADING opens a progress dialog and LOAD_FAIL shows a toast. REGISTER_SUCCESS
 * logs in and opens the main screen, and MSG_CROPPED from MediaManager shows the cropped photo and
 * sets hasHead.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.County;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.User;
import cn.selsalio.manager.HttpPostUtil;
import cn.selsalio.manager.MediaManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.manager.XMPPManager;

import org.json.JSONObject;

import java.io.File;

/**
 * The new account's profile (extras type, mob, pwd). Finishing it creates the account on the
 * server, registers its chat account, logs in and opens the main screen.
 */
public class RPerfectDataActivity extends BaseActivity {

	/**
	 * Handler code sent by the worker once the account is created, the user stored and the chat
	 * step tried. Only this screen's handler reads it, even though RInputPwdActivity uses the same
	 * number.
	 */
	private static final int REGISTER_SUCCESS = 1004;

	private ImageView mHead;
	private EditText mName;
	private TextView mGender, mYear, mMonth, mDay, mHeight, mWeight, mPost;
	/**
	 * dialog is the photo action sheet. loadDialog is the progress dialog, made anew each time
	 * LOADING arrives.
	 */
	private Dialog dialog, loadDialog;
	private Resources rs;
	/** True once a head photo was cropped on this screen; only then is it uploaded. */
	private boolean hasHead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_register_perfect_data);
		TitleManager.showTitle(this, null, R.string.perfect_data, R.string.title_back, R.string.title_finish);
		super.onCreate(savedInstanceState);
		app.teamActivitys.add(this);
	}

	@Override
	protected void findViews() {
		mHead = (ImageView) findViewById(R.id.perfect_data_head);
		mName = (EditText) findViewById(R.id.perfect_nickname_et);
		mGender = (TextView) findViewById(R.id.perfect_data_sex_tv);
		mYear = (TextView) findViewById(R.id.perfect_data_year_tv);
		mMonth = (TextView) findViewById(R.id.perfect_data_month_tv);
		mDay = (TextView) findViewById(R.id.perfect_data_day_tv);
		mHeight = (TextView) findViewById(R.id.perfect_data_heght_tv);
		mWeight = (TextView) findViewById(R.id.perfect_data_weight_tv);
		mPost = (TextView) findViewById(R.id.perfect_data_post_tv);
		super.findViews();
	}

	@Override
	protected void init() {
		rs = getResources();
		// Starting values, each one a value its picker offers.
		mGender.setText(R.string.gender_man);
		mYear.setText("1990年");
		mMonth.setText("01月");
		mDay.setText("01日");
		mHeight.setText("175CM");
		mWeight.setText("70KG");
		mPost.setText(R.string.post_xiaoqianfeng);
		super.init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.perfect_data_head:
			View view = View.inflate(this, R.layout.layout_actionsheet_up_head, null);
			// The camera and album cases below dismiss the sheet through this field, so it must be
			// set here before either button can be pressed.
			dialog = UIManager.getActionSheet(this, view);
			dialog.show();
			break;
		case R.id.action_sheet_photo_camera_bt:
			MediaManager.getPhotoFromCamera(this);
			dialog.dismiss();
			break;
		case R.id.action_sheet_photo_album_bt:
			MediaManager.getPhotoFromAlbum(this);
			dialog.dismiss();
			break;
		case R.id.perfect_data_sex_rl:
			String[] genders = new String[] { rs.getString(R.string.gender_man), rs.getString(R.string.gender_women) };
			UIManager.getPicker(this, genders, mGender, mGender.getText().toString().trim()).show();
			break;
		case R.id.perfect_data_age_rl:
			// One picker with three columns for year, month and day; each column has its own list,
			// target view and current text.
			UIManager.getPicker(this, DataService.getYear(), mYear, mYear.getText().toString(),
					DataService.getMonth(), mMonth, mMonth.getText().toString(),
					DataService.getDay(), mDay, mDay.getText().toString()).show();
			break;
		case R.id.perfect_data_height_rl:
			UIManager.getPicker(this, DataService.getHeight(), mHeight, mHeight.getText().toString()).show();
			break;
		case R.id.perfect_data_weight_rl:
			UIManager.getPicker(this, DataService.getWeight(), mWeight, mWeight.getText().toString()).show();
			break;
		case R.id.perfect_data_post_rl:
			String[] posts = new String[] { rs.getString(R.string.post_daqianfeng), rs.getString(R.string.post_defenhouwei),
					rs.getString(R.string.post_kongqiuhouwei), rs.getString(R.string.post_xiaoqianfeng),
					rs.getString(R.string.post_zhongfeng), };
			UIManager.getPicker(this, posts, mPost, mPost.getText().toString().trim()).show();
			break;
		case R.id.title_next_ll:
			String name = StringManager.getStringByET(mName);
			if (TextUtils.isEmpty(name)) {
				ToastManager.show(this, R.string.toast_nickname_empty);
				break;
			}
			// Only the nickname is checked. The other fields hold init's values until a picker
			// changes them.
			register(name);
			break;
		}
	}

	/** Digits of a picker text, e.g. "175CM" gives "175", "05月" gives "05". */
	private static String digits(TextView tv) {
		// Every character outside 0-9 is dropped, so a text with no digits gives the empty string.
		return tv.getText().toString().replaceAll("[^0-9]", "");
	}

	private void register(final String name) {
		// Every value is read here on the UI thread, before the task is queued, so the worker
		// never reads the views.
		final Intent intent = getIntent();
		final String mob = intent.getStringExtra("mob");
		final String pwd = intent.getStringExtra("pwd");
		// Without a type extra the request uses 1, which is the value RInputPwdActivity always
		// sends.
		final int type = intent.getIntExtra("type", 1);
		final String gender = DataService.unParseGender(mGender.getText().toString().trim());
		final String post = DataService.unParsePost(rs, mPost.getText().toString().trim());
		// With init's values "1990年", "01月" and "01日" this gives "1990-01-01".
		final String birthdate = digits(mYear) + "-" + digits(mMonth) + "-" + digits(mDay);
		final String height = digits(mHeight);
		final String weight = digits(mWeight);
		ThreadManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				try {
					handler.sendEmptyMessage(MHandler.LOADING);
					HttpPostUtil httpPost = new HttpPostUtil("http://server.example/blueball/visitor/register.do");
					httpPost.addTextParameter("mob", mob);
					httpPost.addTextParameter("pwd", pwd);
					httpPost.addTextParameter("type", String.valueOf(type));
					httpPost.addTextParameter("nickName", name);
					httpPost.addTextParameter("sex", gender);
					httpPost.addTextParameter("birthdate", birthdate);
					httpPost.addTextParameter("height", height);
					httpPost.addTextParameter("weight", weight);
					httpPost.addTextParameter("position", post);
					httpPost.addTextParameter("countyId", String.valueOf(County.getCountyBy(RPerfectDataActivity.this).cId));
					httpPost.addTextParameter("os", "android");
					httpPost.addTextParameter("version", "1.2.0");
					httpPost.addTextParameter("api", String.valueOf(3));
					// The file comes from MediaManager's static field. When it is null or no
					// longer on disk, the account is created without a logo even if hasHead is
					// set.
					File file = MediaManager.cropPhotoFile;
					if (hasHead && file != null && file.exists())
						httpPost.addFileParameter("logo", file);
					String result = new String(httpPost.send(), "UTF-8");
					if (!DataService.isSuccessStatus(result)) {
						DataService.sendFailMsg(handler, result);
						return;
					}
					// The user info sits at the top of the answer, as in login's; a "data" object
					// holds it when the top has none.
					JSONObject json = new JSONObject(result);
					JSONObject info = json;
					// optInt gives 0 when userId is absent, so a zero at the top picks the nested
					// data object whenever one exists.
					if (json.optInt("userId") == 0 && json.optJSONObject("data") != null)
						info = json.optJSONObject("data");
					User user = new User();
					User.parseUserInfo(getResources(), info, user);
					user.aboutUsWapUrl = info.optString("aboutUsWapUrl");
					// A zero userId after parsing counts as a failed registration even though the
					// status was a success, and the user is not stored.
					if (user.userId == 0) {
						DataService.sendFailMsg(handler, "注册失败，请稍后重试");
						return;
					}
					user.loginType = type;
					user.userPhone = mob;
					user.userPwd = pwd;
					// The user is stored with its login type, phone and password before the chat
					// step, so a failing chat registration still leaves it set.
					app.setUser(user);
					// The chat account is userId/userId, as XMPPManager logs in.
					String account = String.valueOf(user.userId);
					try {
						XMPPManager.getInstance().register(account, account);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (file != null && hasHead) {
						// Once the logo was sent, every file in the crop file's folder is deleted,
						// not only the crop. A null listing, such as when the folder is gone,
						// skips the loop.
						File[] files = file.getParentFile().listFiles();
						if (files != null)
							for (File f : files)
								f.delete();
					}
					handler.sendEmptyMessage(REGISTER_SUCCESS);
				} catch (Exception e) {
					DataService.sendFailMsg(handler, "网络不给力，请稍后重试");
					e.printStackTrace();
				}
			}
		});
	}

	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			UIManager.toggleDialog(loadDialog);
			switch (msg.what) {
			case MHandler.LOAD_FAIL:
				ToastManager.show(RPerfectDataActivity.this, (String) msg.obj);
				break;
			case MHandler.LOADING:
				loadDialog = UIManager.getLoadingDialog(RPerfectDataActivity.this);
				loadDialog.show();
				break;
			case REGISTER_SUCCESS:
				// Runs on the UI thread after the worker has already stored the user with setUser.
				app.login();
				// The main screen starts a fresh task, so none of the login and register screens
				// stays below it.
				Intent main = new Intent(RPerfectDataActivity.this, MainActivity.class);
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(main);
				// Closes the other screens of the register flow, as RInputPwdActivity does, and
				// then this screen finishes itself.
				app.finishTempActivitys();
				finish();
				break;
			case MediaManager.MSG_CROPPED:// the cropped head photo
				Bitmap bm = (Bitmap) msg.obj;
				if (bm != null) {
					hasHead = true;
					// Only a non-null bitmap sets hasHead, so a cancelled or failed crop keeps the
					// default head and uploads nothing.
					mHead.setImageBitmap(bm);
				}
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and album results go to MediaManager together with this screen's handler, and the
		// cropped bitmap is expected back there as MSG_CROPPED.
		MediaManager.onActivityResult(this, handler, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
