/*
 * Keeps the user's match challenges in the War table through a static ORMLite Dao set by init.
 * Writes run on newly started threads and return at once, so callers get no signal of completion
 * or failure; queryAll reads on the calling thread. Rows are keyed by warFightId, and saving a war
 * first deletes any row with the same warFightId.
 */
package cn.selsalio.db;

import android.content.Context;

import cn.selsalio.entity.User;
import cn.selsalio.entity.War;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class WarDao {
	/**
	 * 约战Dao
	 */
	static Dao<War, Integer> daoWar;

	public static void init(DBHelper helper) {
		try {
			if (daoWar == null)
				daoWar = helper.getDao(War.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the warStatus column is changed, in rows that match the war's warFightId; the object's
	 * other fields are not written.
	 */
	public static void updateStatus(final War war) {
		new Thread() {
			@Override
			public void run() {
				try {
					UpdateBuilder<War, Integer> ub = daoWar.updateBuilder();
					ub.where().eq("warFightId", war.getWarFightId());
					ub.updateColumnValue("warStatus", war.getWarStatus());
					ub.update();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static List<War> queryAll(Context context, User user) {
		List<War> list = new ArrayList<War>();
		try {
			QueryBuilder<War, Integer> qb;
			qb = daoWar.queryBuilder();
			qb.where().eq("userId", user.userId);
			// Every war row of the user is returned, with no grouping; an exception yields the
			// empty list.
			list = qb.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static void save(final Context context, final List<War> list) {
		new Thread() {
			@Override
			public void run() {
				try {
					TransactionManager.callInTransaction(daoWar.getConnectionSource(), new Callable<War>() {
						@Override
						public War call() throws Exception {
							QueryBuilder<War, Integer> qb;
							qb = daoWar.queryBuilder();
							for (War war : list) {
								qb.where().eq("warFightId", war.getWarFightId());
								List<War> rs = qb.query();
								if (rs.size() != 0) {
									// The private int overload is called directly inside this
									// callback, so the delete and the create of each war happen
									// within the same transaction call.
									delete(context, war.getWarFightId());
								}
								daoWar.create(war);
							}
							return null;
						}
					});
				} catch (Exception e) {
					System.out.println("保存war异常了");
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static void delete(final Context context, final War war) {
		new Thread() {
			@Override
			public void run() {
				try {
					TransactionManager.callInTransaction(daoWar.getConnectionSource(), new Callable<War>() {
						@Override
						public War call() throws Exception {
							// The War argument selects this public overload. The int warFightId is
							// then passed to the private overload, which does the actual delete.
							delete(context, war.getWarFightId());
							return null;
						}
					});
				} catch (Exception e) {
					System.out.println("删除war异常了");
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Every row with this warFightId is deleted, and any error is printed instead of thrown.
	 */
	private static void delete(Context context, int warFightId) {
		try {
			DeleteBuilder<War, Integer> db = daoWar.deleteBuilder();
			db.where().eq("warFightId", warFightId);
			db.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
