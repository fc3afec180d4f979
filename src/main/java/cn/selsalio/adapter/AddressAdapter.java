/*
 * Shows one level of an address picker, as rows of province, city or county names in a list view.
 * The three setters store their lists independently. getCount and getItem take the first non-empty
 * list in the fixed order provinces, cities, counties, so a non-empty province list hides any
 * cities or counties that were also set. getView renders each item by checking its runtime type
 * and reading that type's name field.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.entity.City;
import cn.selsalio.entity.County;
import cn.selsalio.entity.Province;

import java.util.ArrayList;

public class AddressAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Province> provinces;
	private ArrayList<City> citys;
	private ArrayList<County> countys;

	public AddressAdapter(Context context) {
		this.context = context;
		
	}
	
	public void setProvinces(ArrayList<Province> provinces) {
		this.provinces = provinces;
	}

	public void setCitys(ArrayList<City> citys) {
		this.citys = citys;
	}

	public void setCountys(ArrayList<County> countys) {
		this.countys = countys;
	}

	@Override
	public int getCount() {
		// Example: empty provinces, 12 citys and 40 countys give a count of 12; if all three lists
		// are null or empty the count is 0.
		return provinces != null && provinces.size() > 0 ? provinces.size() : citys != null && citys.size() > 0 ? citys.size() : countys != null && countys.size() > 0 ? countys.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Follows the same priority order as getCount so that positions match the counted list;
		// when no list has items it returns the boxed position, which matches no branch in
		// getView.
		return provinces != null && provinces.size() > 0 ? provinces.get(position) : citys != null && citys.size() > 0 ? citys.get(position) : countys != null && countys.size() > 0 ? countys.get(position) : position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_address, null);
			holder.name = (TextView) convertView.findViewById(R.id.item_address_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The item's type decides which name field is shown: Province reads pName, while City and
		// County both read cName.
		Object obj = getItem(position);
		if(obj instanceof Province) {
			Province p = (Province) obj;
			holder.name.setText(p.pName);
		}else if(obj instanceof City) {
			City ci = (City) obj;
			holder.name.setText(ci.cName);
		}else if (obj instanceof County){
			County cy = (County)obj;
			holder.name.setText(cy.cName);
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView name;
	}
}
