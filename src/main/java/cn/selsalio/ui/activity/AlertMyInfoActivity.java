/*
 * Lets the signed-in user edit their own profile. init fills the views from the current user,
 * adding the suffixes 年/月/日, CM and KG to the display text. Each picker is given the text view it
 * edits and that view's current text. On the title confirm button, a ThreadManager task builds a
 * multipart form from the views, cutting those suffixes off again, and can attach a cropped photo.
 * After a success status it re-fetches the user info through DataService with the same handler,
 * whose case 1006 broadcasts a refresh and finishes. The handler also receives the cropped bitmap
 * that MediaManager reports from onActivityResult.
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
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.MediaManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.HashMap;

public class AlertMyInfoActivity extends BaseActivity {

	private ImageView mHead;
	private EditText mName;
	private TextView mGender, mAgeYear, mAgeMonth, mAgeDay, mHeight, mWeight,
			mPost;
	/**
	 * dialog holds the head-photo action sheet that the camera and album buttons dismiss;
	 * loadDialog holds the loading dialog created on each LOADING message.
	 */
	private Dialog dialog, loadDialog;
	private Resources rs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_alert_userinfo);
		TitleManager.showTitle(this, null, R.string.title_myinfo,
				R.string.title_back, R.string.title_finish);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		mHead = (ImageView) findViewById(R.id.myinfo_head_iv);
		mName = (EditText) findViewById(R.id.myinfo_name_et);
		mPost = (TextView) findViewById(R.id.myinfo_location_tv);
		mGender = (TextView) findViewById(R.id.myinfo_sex_tv);
		mAgeYear = (TextView) findViewById(R.id.myinfo_year_tv);
		mAgeMonth = (TextView) findViewById(R.id.myinfo_month_tv);
		mAgeDay = (TextView) findViewById(R.id.myinfo_day_tv);
		mHeight = (TextView) findViewById(R.id.myinfo_height_tv);
		mWeight = (TextView) findViewById(R.id.myinfo_weight_tv);
		super.findViews();
	}

	@Override
	protected void init() {
		User user = app.getUserOrBlank();
		ImageManager.getInstance().displayImage(user.userHead, mHead,
				ImageManager.getUserHeadOptions());
		mName.setText(user.userName);
		mGender.setText(user.userGender);
		mPost.setText(user.post);
		// birth must split on '-' into at least three parts, e.g. "1990-05-12" shows as 1990年, 05月
		// and 12日; an empty birth leaves the date views with their layout text.
		if (!TextUtils.isEmpty(user.birth)) {
			String[] date = user.birth.split("-");
			mAgeYear.setText(date[0] + "年");
			mAgeMonth.setText(date[1] + "月");
			mAgeDay.setText(date[2] + "日");
		}
		// The CM and KG suffixes added here are what updateUserInfo later cuts at with
		// lastIndexOf, so 175 shows as "175CM".
		mHeight.setText(user.height + "CM");
		mWeight.setText(user.weight + "KG");

		// rs is read only when building the position list in onClick.
		rs = getResources();

		super.init();
	}

	/**
	 * The camera and album cases dismiss dialog, so they expect the head action sheet from the
	 * first case to have been shown.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myinfo_head_iv:
			// 弹出修改头像菜单
			View view = View.inflate(this, R.layout.layout_actionsheet_up_head,
					null);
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
		case R.id.myinfo_age_rl:
			UIManager.getPicker(
					this,
					DataService.getYear(),
					mAgeYear,
					mAgeYear.getText().toString(),
					DataService.getMonth(),
					mAgeMonth,
					mAgeMonth.getText().toString(),
					DataService.getDay(),
					mAgeDay,
					mAgeDay.getText().toString()).show();
			break;
		case R.id.myinfo_location_rl:
			// The five position names come from string resources; the shown text is mapped back to
			// a request value by DataService.unParsePost when saving.
			String[] data = new String[] {
					rs.getString(R.string.post_daqianfeng),
					rs.getString(R.string.post_defenhouwei),
					rs.getString(R.string.post_kongqiuhouwei),
					rs.getString(R.string.post_xiaoqianfeng),
					rs.getString(R.string.post_zhongfeng), };
			UIManager.getPicker(this, data, mPost, mPost.getText().toString()
					.trim()).show();
			break;
		case R.id.myinfo_height_rl:
			UIManager.getPicker(this, DataService.getHeight(), mHeight,
					mHeight.getText().toString()).show();
			break;
		case R.id.myinfo_weight_rl:
			UIManager.getPicker(this, DataService.getWeight(), mWeight,
					mWeight.getText().toString()).show();
			break;
		case R.id.title_next_ll:
			// 请求更新用户数据
			String name = mName.getText().toString().trim();
			// Only the nickname is checked here; a blank or whitespace-only name shows a toast and
			// nothing is sent.
			if (TextUtils.isEmpty(name)) {
				ToastManager.show(this, R.string.toast_nickname_empty);
				break;
			}
			updateUserInfo(name);
			break;
		}
	}

	/**
	 * The form is built and sent on a ThreadManager worker; results reach the UI only as messages
	 * to handler.
	 */
	private void updateUserInfo(final String name) {
		// 请求更新
		ThreadManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				try {
					// Message LOADING shows the loading dialog; the handler closes it again on the
					// next message.
					handler.sendEmptyMessage(MHandler.LOADING);
					User user = app.getUserOrBlank();
					HttpPostUtil post = new HttpPostUtil(
							"http://server.example/blueball/user/alter_user_base_info.do");
					// Fixed client fields os, version and api go with every request, ahead of the
					// user's own values.
					post.addTextParameter("os", "android");
					post.addTextParameter("version", "1.2.0");
					post.addTextParameter("api", String.valueOf(3));
					post.addTextParameter("userId",
							String.valueOf(user.userId));
					post.addTextParameter("nickName", name);
					post.addTextParameter("sex", DataService
							.unParseGender(mGender.getText().toString().trim()));
					post.addTextParameter(
							"post",
							DataService.unParsePost(getResources(), mPost
									.getText().toString().trim()));
					// cropPhotoFile is attached as the logo part only when it exists; otherwise no
					// file part is sent.
					File file = MediaManager.cropPhotoFile;
					if (file != null && file.exists())
						post.addFileParameter("logo", file);
					// 处理birthday参数
					String year = mAgeYear.getText().toString();
					String month = mAgeMonth.getText().toString();
					String day = mAgeDay.getText().toString();
					// Each date view is cut before its last suffix, so "1990年", "05月", "12日"
					// becomes "1990.05.12"; a view without its suffix makes substring throw, which
					// lands in the catch below.
					String birthdate = year.substring(0, year.lastIndexOf("年"))
							+ "."
							+ month.substring(0, month.lastIndexOf("月"))
							+ "."
							+ day.substring(0, day.lastIndexOf("日"));
					post.addTextParameter("birthdate", birthdate);
					String height = mHeight.getText().toString().trim();
					// "175CM" is sent as "175", and weight "70KG" below as "70".
					post.addTextParameter("height",
							height.substring(0, height.lastIndexOf("CM")));
					String weight = mWeight.getText().toString().trim();
					post.addTextParameter("weight",
							weight.substring(0, weight.lastIndexOf("KG")));
					// countyId and detailAddress do not come from this screen; they are read from
					// County and from preferences.
					post.addTextParameter("countyId", String.valueOf(County
							.getCountyBy(AlertMyInfoActivity.this).cId));
					post.addTextParameter(
							"detailAddress",
							PreferenceManager.getString(
									AlertMyInfoActivity.this, "detailedAddrsss"));

					// The response bytes are decoded with the platform default charset before
					// DataService.isSuccessStatus checks them.
					String result = new String(post.send());
					if (DataService.isSuccessStatus(result)) {
						// 请求用户数据
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userId", user.userId);
						map.put("loginType", user.loginType);
						DataService.getUserInfo(map,
								AlertMyInfoActivity.this, handler);
						// 清空掉文件缓存路径下的上传文件
						if (file != null) {
							// Every file in the cropped photo's folder is deleted, not only the
							// uploaded one.
							File[] files = file.getParentFile().listFiles();
							for (File f : files)
								f.delete();
						}
						// Returning here keeps the success path from also reaching sendFailMsg.
						return;
					}
					DataService.sendFailMsg(handler, result);
				} catch (Exception e) {
					// Any exception, including a substring failure above, is shown as the same
					// fixed network message.
					DataService.sendFailMsg(handler, "网络不给力，请稍后重试");
					e.printStackTrace();
				}// try
			}// run
		});// new Runnable
	}

	/**
	 * The Handler is built in a field initializer on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// This runs for every message before the switch, so a result message closes the
			// loading dialog shown by LOADING.
			UIManager.toggleDialog(loadDialog);
			switch (msg.what) {
			case MHandler.LOAD_FAIL:
				ToastManager.show(AlertMyInfoActivity.this, (String) msg.obj);
				break;
			case MHandler.LOADING:// 显示加载框
				// Each LOADING message creates a new dialog and replaces the reference in
				// loadDialog.
				loadDialog = UIManager.getLoadingDialog(AlertMyInfoActivity.this);
				loadDialog.show();
				break;
			case 1006:// 修改用户信息成功
				// 发送广播刷新界面
				Intent intent = new Intent(
						"ACTION_REFRESH_USER_INFO_RECEIVER");
				intent.putExtra("REFRESH_ME", 0);
				sendBroadcast(intent);
				finish();
				break;
			case MediaManager.MSG_CROPPED:// 显示剪切后的图片
				// The bitmap is shown with a rounded corner radius of 100 on mHead and then
				// recycled at once.
				Bitmap bm = (Bitmap) msg.obj;
				if (bm != null)
					new RoundedBitmapDisplayer(100).display(bm, new ImageViewAware(mHead), null);
				if (bm != null && !bm.isRecycled())
					bm.recycle();
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The handler is passed so that a finished crop can come back as MSG_CROPPED.
		MediaManager.onActivityResult(this, handler, requestCode, resultCode,
				data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
