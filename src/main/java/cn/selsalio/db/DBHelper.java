/*
 * Builds and maintains the local SQLite file lqs.db through ORMLite, mapping eight entity classes
 * to tables. Android calls onCreate the first time the file is opened, and onUpgrade when the
 * stored version is below DATABASE_VERSION. The DAO classes in this package get their Dao objects
 * from an instance of this helper through their init methods.
 */
package cn.selsalio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.selsalio.entity.Chat;
import cn.selsalio.entity.Golfer;
import cn.selsalio.entity.Group;
import cn.selsalio.entity.Notify;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.Service;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.War;
import cn.selsalio.manager.LogManager;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String tag = "DBHelper";

	private static final String DATABASE_NAME = "lqs.db";

	/**
	 * Raising this number makes Android call onUpgrade on installs that already have the file.
	 */
	private static final int DATABASE_VERSION = 4;

	public DBHelper(Context context) {
		// Passing null as the cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Tables are created in a fixed order inside one try block. The first SQLException skips
		// every table after it and is only logged, so the database can be left with only some of
		// its tables.
		try {
			TableUtils.createTable(connectionSource, Notify.class); //创建通知数据表
			TableUtils.createTable(connectionSource, Service.class); //创建球友会订阅数据表
			TableUtils.createTable(connectionSource, Group.class); //创建球友会群组数据表
			TableUtils.createTable(connectionSource, Golfer.class); //创建球友会成员数据表
			TableUtils.createTable(connectionSource, Team.class); //创建球队缓存数据表
			TableUtils.createTable(connectionSource, Player.class); //创建本地球队球员缓存数据表
			TableUtils.createTable(connectionSource, Chat.class); //创建个人通讯数据表
			TableUtils.createTable(connectionSource, War.class); //创建约战表
		} catch (SQLException e) {
			LogManager.e(tag, "创建数据库有误");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Creates every table of onCreate that an older lqs.db lacks, for any version change.
		// Nothing is dropped here, and oldVersion and newVersion are never read.
		try {
			TableUtils.createTableIfNotExists(connectionSource, Notify.class); //创建通知数据表
			TableUtils.createTableIfNotExists(connectionSource, Service.class); //创建球友会订阅数据表
			TableUtils.createTableIfNotExists(connectionSource, Group.class); //创建球友会群组数据表
			TableUtils.createTableIfNotExists(connectionSource, Golfer.class); //创建球友会成员数据表
			TableUtils.createTableIfNotExists(connectionSource, Team.class); //创建球队缓存数据表
			TableUtils.createTableIfNotExists(connectionSource, Player.class); //创建本地球队球员缓存数据表
			TableUtils.createTableIfNotExists(connectionSource, Chat.class); //创建个人通讯数据表
			TableUtils.createTableIfNotExists(connectionSource, War.class); //创建约战表
		} catch (SQLException e) {
			LogManager.e(tag, "创建数据库有误");
		}
	}
}
