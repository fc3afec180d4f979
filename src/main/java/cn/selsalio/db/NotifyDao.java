package cn.selsalio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selsalio.manager.LogManager;

import java.io.FileOutputStream;

/**
 * Reads the city table directly from lqs.db, bypassing ORMLite. Each row becomes one line of
 * a JSON array in the private file "ccc", the form of the city asset.
 */
public class NotifyDao {
	public static void queryAll(Context context) throws Exception {
		SQLiteDatabase dbli = context.openOrCreateDatabase("lqs.db", Context.MODE_PRIVATE, null);
		if (dbli.isOpen()) {
			String sql2 = "SELECT * FROM city ";
			Cursor cursor = dbli.rawQuery(sql2, null);
			if (cursor != null) {
				String path = "";
				while (cursor.moveToNext()) {
					// Columns 0 to 2 are read as cId, cName and pId. For example, a row (1, X, 0)
					// becomes {"cId":1,"cName":"X","pId":0}, one line of the array.
					path += (path.length() > 0 ? ",\n" : "") + "{\"cId\":" + cursor.getString(0) + ",\"cName\":\"" + cursor.getString(1) + "\",\"pId\":" + cursor.getString(2) + "}";
				}

				FileOutputStream fos = context.openFileOutput("ccc", Context.MODE_PRIVATE);
				// A JSON array, as the city asset holds it.
				fos.write(("[\n" + path + "\n]\n").getBytes());

				LogManager.e("xx", path);
				cursor.close();
			}
		}
	}
}
