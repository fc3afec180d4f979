/*
 * Stores and reads a user's club subscriptions in the Service table through a static ORMLite Dao
 * set by init, which must run before the other methods.
 */
package cn.selsalio.db;

import cn.selsalio.entity.Service;
import cn.selsalio.entity.User;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 球友会订阅用
 *
 */
public class ServiceDao {
	private static Dao<Service, Integer> daoService;

	public static void init(DBHelper helper) {
		try {
			if (daoService == null)
				daoService = helper.getDao(Service.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询包含用户信息的已加入的全部球友会
	 * 
	 * @param user
	 */
	public static List<Service> queryAll(User user) {
		// The list stays empty when the query fails; otherwise it holds the user's rows, one per
		// serviceId after groupBy.
		List<Service> list = new ArrayList<Service>();
		try {
			QueryBuilder<Service, Integer> sqb = daoService.queryBuilder();
			sqb.where().eq("userId", user.userId);
			sqb.groupBy("serviceId");
			list = sqb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 存储球友会订阅信息
	 * 
	 * @param list
	 *            service
	 */
	public static void createOrUpdate(final List<Service> list) {
		try {
			// All subscriptions are written in one transaction, each inserted or updated by id, so
			// a failure keeps none of the batch.
			TransactionManager.callInTransaction(daoService.getConnectionSource(), new Callable<Service>() {
				@Override
				public Service call() throws Exception {
					for (Service service : list) {
						daoService.createOrUpdate(service);
					}
					return null;
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
