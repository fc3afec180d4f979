/*
 * Lists app.provinceList. A tap collects the cities in app.cityList whose pId matches the
 * province, then opens CityActivity with the list, the province and any "from" extra. The screen
 * registers in app.teamActivitys so it can be closed together with the rest of the chain.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selsalio.R;
import cn.selsalio.adapter.AddressAdapter;
import cn.selsalio.entity.City;
import cn.selsalio.entity.Province;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.UIManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * First step of the address choice: the provinces. A tap opens CityActivity with that province's
 * cities. Without a "from" extra the choice goes on to the county (team home field, answered by
 * the RefreshAddressReceiver broadcast); with one, the city itself is the answer (the nearby list's
 * city change). Either way the chain closes through app.finishTempActivitys().
 */
public class ProvinceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private AddressAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_province);
		TitleManager.showTitle(this, null, R.string.title_sel_address, R.string.title_back, 0);
		super.onCreate(savedInstanceState);
		app.teamActivitys.add(this);
	}

	@Override
	protected void init() {
		ListView lv = (ListView) findViewById(R.id.listView1);
		adapter = new AddressAdapter(this);
		adapter.setProvinces(app.provinceList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		super.init();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Province province = (Province) adapter.getItem(position);
		ArrayList<City> list = new ArrayList<City>();
		// A scan over every city on each tap; a province with no cities yields an empty list.
		for (City c : app.cityList) {
			if (c.pId == province.pId)
				list.add(c);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("list", list);
		map.put("province", province);
		Serializable from = getIntent().getSerializableExtra("from");
		// Copied only when present, so the county path gets no "from" value.
		if (from != null)
			map.put("from", from);
		UIManager.switcher(this, CityActivity.class, map);
	}
}
