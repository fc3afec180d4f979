/*
 * Shows a captcha image fetched for the phone number and type passed in the launching intent, lets
 * the user type the code, and sends the number, code and type for verification. Tapping the image
 * loads a fresh captcha. Replies arrive at the activity's handler. On acceptance, type 3 sends a
 * phone change request and every other type opens the password screen with the number and type. A
 * finished phone change calls the app's temporary-activity cleanup.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.HashMap;

public class RInputVerificationCodeActivity extends BaseActivity implements View.OnClickListener {
    private EditText mVerificationCodeET;
    private ImageView mCodeIV;
    private String cellphone;
    /**
     * Flow selector read from the intent; 3 takes the phone-change path after verification, and
     * any other value leads to the password screen.
     */
    private int type;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_register_input_verification_code);
        TitleManager.showTitle(this, null, R.string.title_input_verification_code, R.string.title_back, R.string.title_next);
        super.onCreate(savedInstanceState);
        app.teamActivitys.add(this);
    }

    @Override
    protected void findViews() {
        mVerificationCodeET = (EditText) findViewById(R.id.verification_code_tv);
        mCodeIV = (ImageView) findViewById(R.id.verification_code_iv);
        super.findViews();
    }

    @Override
    protected void init() {
        Intent intent = getIntent();
        cellphone = intent.getStringExtra("cellphone");
        // A missing extra becomes -1, which is still put into the captcha URL and the verification
        // request as is.
        type = intent.getIntExtra("type", -1);
        // cellphone and type must be read first, since both are built into the captcha URL.
        getCode();
        super.init();
    }

    /** Loads the captcha image for the current phone number and type. */
    private void getCode() {
        // The same ImageView is the target on every call, so a reload replaces the captcha shown.
        ImageManager.getInstance().displayImage("http://captcha.example/blueball/visitor/get_captcha.do?mob=" + cellphone + "&type=" + type, mCodeIV, ImageManager.getNorOptions());
    }

    @Override
    protected void setListener() {
        mCodeIV.setOnClickListener(this);
        super.setListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.verification_code_iv:
            getCode();
            break;
        case R.id.title_next_ll:
            String code = StringManager.getStringByET(mVerificationCodeET);
            if (TextUtils.isEmpty(code)) {
                ToastManager.show(this, R.string.toast_verificationcode_empty);
                // Each break in these checks leaves the whole switch, so nothing is sent when the
                // code is empty or rejected locally.
                break;
            } else if (StringManager.isBadVerificationCode(code)) {
                ToastManager.show(this, R.string.toast_verificationcode_error);
                break;
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("mob", cellphone);
            map.put("captcha", code);
            map.put("type", type);
            // Reply codes from this request are handled by the handler below.
            DataService.verification(map, this, handler);
        break;
        }
    }

    private static final int UPDATE_TIME = 0;
    private Handler handler = new MHandler(this) {

        @Override
        public void handleMessage(android.os.Message msg) {
            // The base handler runs before the codes are matched here.
            super.handleMessage(msg);
            switch (msg.what) {
            // verification code accepted
            case 1004:
                // For type 3 the current user's id and the number go to a change request, whose
                // reply is routed back to this same handler.
                if (type == 3) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("userId", app.getUserOrBlank().userId);
                    map.put("mob", cellphone);
                    DataService.changePhone(map, RInputVerificationCodeActivity.this, handler);
                } else {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("cellphone", cellphone);
                    map.put("type", type);
                    // Other types hand the number and type forward to the password screen instead
                    // of ending the flow here.
                    UIManager.switcher(RInputVerificationCodeActivity.this, RInputPwdActivity.class, map);
                }
                break;
            // phone number changed
            case 1006:
                // This screen never calls finish itself; closing is left to this app-level call.
                app.finishTempActivitys();
                break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
