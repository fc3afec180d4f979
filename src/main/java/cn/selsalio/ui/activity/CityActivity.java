/*
 * Lists the cities passed in the "list" extra as one step of an address picker. Without a "from"
 * extra, a tap collects that city's counties from app.countyList and opens CountyActivity, passing
 * the city and the incoming "province" along. With "from" set, it instead broadcasts the chosen
 * city to "seek_team_fragment_change_city_receiver" and calls app.finishTempActivitys.
 */
package cn.selsalio.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selsalio.R;
import cn.selsalio.adapter.AddressAdapter;
import cn.selsalio.entity.City;
import cn.selsalio.entity.County;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.UIManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CityActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	AddressAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_province);
		super.onCreate(savedInstanceState);

		TitleManager.showTitle(this, null, R.string.title_sel_address,
				R.string.title_back, 0);
		// Joins app.teamActivitys, the same list CountyActivity joins.
		app.teamActivitys.add(this);
		ListView lv = (ListView) findViewById(R.id.listView1);
		adapter = new AddressAdapter(this);

		ArrayList<City> list = (ArrayList<City>) getIntent()
				.getSerializableExtra("list");
		adapter.setCitys(list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		City city = (City) adapter.getItem(position);
		if (getIntent().getSerializableExtra("from") == null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			ArrayList<County> list = new ArrayList<County>();
			for (County c : app.countyList) {
				// Counties are matched by cityId against the city's cId; a city with none gives
				// CountyActivity an empty list.
				if (c.cityId == city.cId)
					list.add(c);
			}
			map.put("list", list);
			map.put("city", city);
			map.put("province", getIntent().getSerializableExtra("province"));
			UIManager.switcher(this, CountyActivity.class, map);
		} else {
			Intent i = new Intent("seek_team_fragment_change_city_receiver");
			i.putExtra("city", city);
			sendBroadcast(i);
			app.finishTempActivitys();
		}
	}

}
