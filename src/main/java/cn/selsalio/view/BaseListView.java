/*
 * A plain ListView subclass that keeps the three standard view constructors, so it can be built in
 * code or inflated from XML, with or without a default style.
 */
package cn.selsalio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view that PullToRefreshListView wraps; screens type their refresh listeners with it.
 */
public class BaseListView extends ListView {

	public BaseListView(Context context) {
		super(context);
	}

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
