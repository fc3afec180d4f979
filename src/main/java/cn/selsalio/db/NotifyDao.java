/*
 * Reads every row of the city table in lqs.db, formats the rows as JSON-like text lines, writes
 * them to the private file ccc and also logs them.
 */
package cn.selsalio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selsalio.manager.LogManager;

import java.io.FileOutputStream;

public class NotifyDao {
	public static void queryAll(Context context) throws Exception {
		SQLiteDatabase db = context.openOrCreateDatabase("lqs.db", Context.MODE_PRIVATE, null);
		if (db.isOpen()) {
			String sql = "SELECT * FROM city ";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				String lines = "";
				while (cursor.moveToNext()) {
					// Columns 0 to 2 become cId, cName and pId, and only cName is quoted. Each row
					// ends with a comma and a newline.
					lines += "{\"cId\":" + cursor.getString(0) + ",\"cName\":\"" + cursor.getString(1) + "\",\"pId\":" + cursor.getString(2) + "},\n";
				}

				FileOutputStream fos = context.openFileOutput("ccc", Context.MODE_PRIVATE);
				fos.write(lines.getBytes());
				fos.close();

				LogManager.e("xx", lines);
				cursor.close();
			}
		}
		db.close();
	}
}
