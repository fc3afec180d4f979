/*
 * Reads, saves and deletes cached golfer rows through one static ORMLite Dao that init fetches
 * from DBHelper. init must run before any other method, because each of them dereferences
 * daoGolfer. Write methods wrap their work in a transaction, and failures are printed rather than
 * thrown.
 */
package cn.selsalio.db;

import cn.selsalio.entity.Golfer;
import cn.selsalio.entity.Group;
import cn.selsalio.entity.User;
import cn.selsalio.manager.LogManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 球友信息DAO类
 *
 */
public class GolferDao {
	private static Dao<Golfer, Integer> daoGolfer;

	/**
	 * The Dao is fetched only while the field is null, so repeat calls do nothing and a failed
	 * fetch is tried again on the next call.
	 */
	public static void init(DBHelper helper) {
		try {
			if (daoGolfer == null)
				daoGolfer = helper.getDao(Golfer.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询所有的球友信息
	 * 
	 * @param user
	 * @return 符合条件的List<Golfer>
	 */
	public static List<Golfer> queryAll(User user) {
		List<Golfer> list = new ArrayList<Golfer>();
		try {
			QueryBuilder<Golfer, Integer> gqb = daoGolfer.queryBuilder();
			// Only this user's rows are read, and groupBy golferId collapses them to one row per
			// golferId; on SQLException the empty list made above is returned.
			gqb.where().eq("userId", user.userId);
			gqb.groupBy("golferId");
			list = gqb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 存储球友信息数据库操作
	 * 
	 * @param list
	 *            球友List
	 */
	public static void createOrUpdate(final List<Golfer> list) {

		try {
			// The whole list is saved in one transaction, so a failing row rolls back the rows
			// saved before it.
			TransactionManager.callInTransaction(daoGolfer.getConnectionSource(), new Callable<Group>() {
				@Override
				public Group call() throws Exception {
					for (Golfer golfer : list) {
						daoGolfer.createOrUpdate(golfer);
					}
					return null;
				}
			});
		} catch (SQLException e) {
			LogManager.e("xx", "他吗的什么错了" + e.toString());
			e.printStackTrace();
		}
	}

	public static void delete(final Golfer golfer) {
		try {
			TransactionManager.callInTransaction(daoGolfer.getConnectionSource(), new Callable<Group>() {
				@Override
				public Group call() throws Exception {
					DeleteBuilder<Golfer, Integer> db = daoGolfer.deleteBuilder();
					// Rows are matched on golferId alone, so rows of that golfer stored under any
					// userId are removed.
					db.where().eq("golferId", golfer.golferId);
					db.delete();
					return null;
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
