/*
 * Caches club groups per user in the Group table through a static ORMLite Dao obtained in init.
 * queryAll filters by user and group type and hands back the shared static list. delete and
 * createOrUpdate each run in their own transaction, and their errors are printed, not thrown.
 */
package cn.selsalio.db;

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

public class GroupDao {

	/**
	 * Shared static result. queryAll replaces it on success and empties it when the query fails;
	 * queryAll runs one call at a time.
	 */
	private static List<Group> list = new ArrayList<Group>();
	private static Dao<Group, Integer> daoGroup;

	public static void init(DBHelper helper) {
		try {
			if (daoGroup == null)
				daoGroup = helper.getDao(Group.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The caller receives the shared list object itself. For example, userId 5 with groupType 2
	 * yields that user's type-2 groups, one row per groupId.
	 */
	public static synchronized List<Group> queryAll(final User user, final int groupType) {
		try {
			// The query runs inside a transaction and assigns the field from the callback;
			// returning null only satisfies the Callable.
			TransactionManager.callInTransaction(daoGroup.getConnectionSource(), new Callable<Group>() {
				@Override
				public Group call() throws Exception {
					QueryBuilder<Group, Integer> gqb = daoGroup.queryBuilder();
					gqb.where().eq("userId", user.userId).and().eq("groupType", groupType);
					gqb.groupBy("groupId");
					list = gqb.query();
					return null;
				}
			});
		} catch (SQLException e) {
			list = new ArrayList<Group>();
			e.printStackTrace();
		}
		return list;
	}

	public static void delete(final Group group) {
		try {
			TransactionManager.callInTransaction(daoGroup.getConnectionSource(), new Callable<Group>() {
				@Override
				public Group call() throws Exception {
					DeleteBuilder<Group, Integer> db = daoGroup.deleteBuilder();
					// Every row with this groupId is deleted, whatever its userId or groupType.
					db.where().eq("groupId", group.groupId);
					db.delete();
					return null;
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void createOrUpdate(final List<Group> list) {
		try {
			// Each group is inserted or updated by its id column within one transaction, so any
			// failure rolls back the whole batch.
			TransactionManager.callInTransaction(daoGroup.getConnectionSource(), new Callable<Group>() {
				@Override
				public Group call() throws Exception {
					for (Group group : list) {
						daoGroup.createOrUpdate(group);
					}
					return null;
				}
			});
		} catch (SQLException e) {
			LogManager.e("xx", "他吗的什么错了" + e.toString());
			e.printStackTrace();
		}
	}
}
