/*
 * Returns one page of at most 12 device contacts, each with an id, a display name and the first
 * phone number found. A page number of zero or less is read as 1. The page's rows are read from
 * the contacts table, and for each positive numeric id a second query fetches that contact's phone
 * rows. An IllegalStateException is logged and the contacts collected so far are returned, and
 * both cursors are closed in every case.
 */
package cn.selsalio.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cn.selsalio.entity.Contact;

import java.util.ArrayList;

public class ContactsManager {
	public static ArrayList<Contact> getContactsList(Context context,int page) {
		if(page<=0){
			page=1;
		}
		int currentPageSize=0;
		ArrayList<Contact> contactlist = new ArrayList<Contact>();
		Cursor cur = null,cur2=null;
		try {
			ContentResolver cr = context.getContentResolver();
			cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null,
			null, null);
			// The cursor starts before row 0, so move(n) leaves it on row n-1 and the next
			// moveToNext reads row n. For page 3, move(24) means the first contact read is row 24.
			// A page past the end gives an empty list.
			cur.move((page-1)*12);
			while (cur.moveToNext()&&currentPageSize<12) {
				currentPageSize++;
				Contact contact = new Contact();
				contact.contactId= cur.getString(cur
				.getColumnIndex(ContactsContract.Contacts._ID));
				contact.contactName= cur.getString(cur
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// Rows with an empty id or an id of zero or less still count toward the 12, so a
				// page can hold fewer contacts.
				if(contact.contactId instanceof String&&!TextUtils.isEmpty(contact.contactId)){
				Integer id=Integer.parseInt(contact.contactId);
					if (id>0){
						// close the previous contact's phone cursor before opening a new one
						if(cur2!=null){
							cur2.close();
						}
						// Only the first phone row is used; with no rows contactPhone is left
						// unset.
						cur2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] { ContactsContract.CommonDataKinds.Phone.DATA1},
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ "=?",
								new String[] { contact.contactId }, null);
						if (cur2.moveToNext()) {
							contact.contactPhone=cur2.getString(cur2
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
						}
						contactlist.add(contact); 
					}
				}
			}
		}catch (IllegalStateException ed) {
			LogManager.e("xx", "获取通讯录异常了 .."+ed.toString());
		} finally {
			if(cur2!=null){
				LogManager.e("xx", "执行了关闭cur2");
				cur2.close();
			}
			if(cur!=null){
				LogManager.e("xx", "执行了关闭cur1");
				cur.close();
			}
		}
		return contactlist;
	}
}
