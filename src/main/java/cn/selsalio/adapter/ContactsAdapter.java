/*
 * Shows phone contacts as rows of head image, name and an optional status line. Pages arrive
 * through setList, and getView binds each contact to a recycled row through its ViewHolder. The
 * list is held by reference and nothing here calls notifyDataSetChanged, so the caller must call
 * it after setList.
 */
package cn.selsalio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.entity.Contact;
import cn.selsalio.manager.ImageManager;

import java.util.ArrayList;

/**
 * Phone contacts known to the server. contactStatus is a string resource (invite / invited); a
 * contact without one shows no status.
 */
public class ContactsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Contact> list;

	public ContactsAdapter(Context context) {
		this.context = context;
	}

	public ArrayList<Contact> getList() {
		return list;
	}

	/**
	 * The first call keeps the caller's list; later calls append to it (next pages).
	 */
	public void setList(ArrayList<Contact> list) {
		// Example: a first page of 20 becomes the list itself. A second page of 20 makes it 40,
		// and the caller's first list grows with it.
		if (this.list == null) {
			this.list = list;
		} else {
			this.list.addAll(list);
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_contacts, null);
			holder.head = (ImageView) convertView.findViewById(R.id.item_contacts_head_iv);
			holder.name = (TextView) convertView.findViewById(R.id.item_contacts_name_tv);
			holder.status = (TextView) convertView.findViewById(R.id.item_contacts_status_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Contact c = list.get(position);
		ImageManager.getInstance().displayImage(c.contactHead, holder.head, ImageManager.getUserHeadOptions());
		// A contact without a name shows its phone number.
		holder.name.setText(c.contactName == null || c.contactName.length() == 0 ? c.contactPhone : c.contactName);
		// 0 means no status. Any other value is passed to setText as a string resource id.
		if (c.contactStatus != 0) {
			holder.status.setText(c.contactStatus);
			holder.status.setVisibility(View.VISIBLE);
		} else {
			holder.status.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView head;
		TextView name;
		TextView status;
	}
}
