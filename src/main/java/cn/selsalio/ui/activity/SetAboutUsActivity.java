/*
 * Shows a web page in a WebView, loading the URL passed in the intent extra aboutUsWapUrl once the
 * title bar is shown and the base setup has run.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import cn.selsalio.R;
import cn.selsalio.manager.TitleManager;

public class SetAboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_aboutus);
		TitleManager.showTitle(this, null, R.string.app_name, R.string.title_back, 0);

		super.onCreate(savedInstanceState);
		
		String url = getIntent().getStringExtra("aboutUsWapUrl");
		WebView wv = (WebView) findViewById(R.id.about_us_wv);
		wv.loadUrl(url);
	}

}
