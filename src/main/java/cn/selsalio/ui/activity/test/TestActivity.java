/*
 * Two test buttons each write a Notify row through an ORMLite DAO, taken from a new DBHelper that
 * is closed at the end of the click. search_team_bt always inserts a fresh row and keeps that
 * object in n, and button2 then writes the same object with createOrUpdate, so the order of clicks
 * decides whether a row is changed or a new one is added.
 */
package cn.selsalio.ui.activity.test;

import android.os.Bundle;
import android.view.View;

import cn.selsalio.R;
import cn.selsalio.db.DBHelper;
import cn.selsalio.entity.Notify;
import cn.selsalio.ui.activity.BaseActivity;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class TestActivity extends BaseActivity {
	
	Notify n;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_test);
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DBHelper dbh = new DBHelper(TestActivity.this);
				try {
					Dao<Notify, Integer> dao = dbh.getDao(Notify.class);
					// Changes the row made by the search_team_bt handler; before that, a new one.
					if (n == null)
						n = new Notify();
					n.notifierHead = "5555";
					n.notifierId = 1;
					n.notifierName = "ccaaa";
					// createOrUpdate picks insert or update from the object's id, so reusing n
					// rather than a new Notify is what lets this click target the existing row.
					dao.createOrUpdate(n);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Reached after the catch as well, so the helper is closed even when the SQL call
				// fails.
				dbh.close();
			}
		});
		
		findViewById(R.id.search_team_bt).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DBHelper dbh = new DBHelper(TestActivity.this);
				try {
					Dao<Notify, Integer> dao = dbh.getDao(Notify.class);
					// Replaced on each click, so button2 always edits the row from the latest
					// click here.
					n = new Notify();
					n.notifierHead = "cc";
					n.notifierId = 1;
					n.notifierName = "ccaaa";
					dao.create(n);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				dbh.close();
			}
		});
	}

	
	
}
