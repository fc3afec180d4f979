// Stand-in for the device's contacts provider (ContactsContract): holds the contacts that the person or a test gives.
package stubhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts and their phone numbers, one number each. A query answers the columns it asks for
 * (_id, display_name, contact_id, data1); a selection with one argument keeps that contact's rows.
 */
public class Contacts extends ContentProvider {

	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	/** Adds a contact with one number. */
	public void add(String name, String number) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(ContactsContract.Contacts._ID, rows.size() + 1);
		row.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, rows.size() + 1);
		row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		row.put(ContactsContract.CommonDataKinds.Phone.DATA1, number);
		rows.add(row);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(proj);
		for (Map<String, Object> row : rows) {
			if (args == null || args[0].equals(String.valueOf(row.get(ContactsContract.Contacts._ID)))) {
				Object[] values = new Object[proj.length];
				for (int i = 0; i < proj.length; i++) {
					values[i] = row.get(proj[i]);
				}
				c.addRow(values);
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String s, String[] a) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues v, String s, String[] a) {
		return 0;
	}
}
