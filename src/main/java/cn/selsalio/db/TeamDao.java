/*
 * Caches teams per user in the Team table through a static ORMLite Dao set by init. A team is
 * written by deleting every row with its teamId and then inserting the object again.
 * batchCreateOrUpdate does this for a whole list inside one transaction, and queryAll returns the
 * shared static list.
 */
package cn.selsalio.db;

import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TeamDao {
	/**
	 * Shared static result of queryAll. It is emptied when the query fails; queryAll runs one
	 * call at a time.
	 */
	private static List<Team> list = new ArrayList<Team>();
	private static Dao<Team, Integer> daoTeam;

	public static void init(DBHelper helper) {
		try {
			if (daoTeam == null)
				daoTeam = helper.getDao(Team.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 存储数据库
	 * 
	 * @param list
	 *            所有的队伍数据
	 */
	public static void batchCreateOrUpdate(final List<Team> list) {
		try {
			TransactionManager.callInTransaction(daoTeam.getConnectionSource(), new Callable<Team>() {
				@Override
				public Team call() throws Exception {
					// Any row that already holds a team's teamId is deleted first. Saving teamId 7
					// twice therefore leaves one row, not two.
					QueryBuilder<Team, Integer> qb = daoTeam.queryBuilder();
					for (Team team : list) {
						qb.where().eq("teamId", team.teamId);
						List<Team> tl = qb.query();
						if (tl.size() != 0) {
							deleteTeam(team);
						}
						daoTeam.create(team);
					}
					return null;
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions are printed and swallowed here, so a failed delete does not stop the create that
	 * follows it or the caller's transaction.
	 */
	private static void deleteTeam(Team team) {
		try {
			DeleteBuilder<Team, Integer> db = daoTeam.deleteBuilder();
			db.where().eq("teamId", team.teamId);
			db.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored team is replaced as a whole, outside any transaction; the war status is saved
	 * only because it is part of the object.
	 */
	public static void updateWarStatusOfTeam(Team team) {
		try {
			deleteTeam(team);
			daoTeam.create(team);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询所有的队伍
	 * 
	 * @param user
	 * @return 符合条件的List<Team>
	 */
	public static synchronized List<Team> queryAll(final User user) {
		try {
			TransactionManager.callInTransaction(daoTeam.getConnectionSource(), new Callable<Team>() {
				@Override
				public Team call() throws Exception {
					QueryBuilder<Team, Integer> qb = daoTeam.queryBuilder();
					qb.where().eq("userId", user.userId);
					qb.groupBy("teamId");
					list = qb.query();
					return null;
				}
			});
		} catch (SQLException e) {
			list = new ArrayList<Team>();
			e.printStackTrace();
		}
		return list;
	}
}
