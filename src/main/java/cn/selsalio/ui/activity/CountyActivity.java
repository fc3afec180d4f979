/*
 * Final step of the address picker: lists the counties passed in the "list" extra. On a tap it
 * broadcasts "RefreshAddressReceiver" with the province and city received as extras plus the
 * chosen county, then calls app.finishTempActivitys.
 */
package cn.selsalio.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selsalio.R;
import cn.selsalio.adapter.AddressAdapter;
import cn.selsalio.entity.County;
import cn.selsalio.manager.TitleManager;

import java.util.ArrayList;

public class CountyActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	AddressAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_province);
		TitleManager.showTitle(this, null, R.string.title_sel_address, R.string.title_back, 0);
		
		super.onCreate(savedInstanceState);
		
		app.teamActivitys.add(this);
		ListView lv = (ListView)findViewById(R.id.listView1);
		adapter = new AddressAdapter(this);
		ArrayList<County>list = (ArrayList<County>) getIntent().getSerializableExtra("list");
		adapter.setCountys(list);
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		County c = (County) adapter.getItem(position);
		
		Intent i = new Intent("RefreshAddressReceiver");
		// Incoming extras use the lowercase keys "province" and "city"; the broadcast uses
		// capitalised "Province", "City" and "County".
		i.putExtra("Province", getIntent().getSerializableExtra("province"));
		i.putExtra("City", getIntent().getSerializableExtra("city"));
		i.putExtra("County", c);
		sendBroadcast(i);
		
		app.finishTempActivitys();
	}

}
