/*
 * Collects the app's navigation and dialogs. switcher and switcherFor turn a HashMap of extras
 * into Intent extras through makeIntent. The dialog factories inflate a layout into a title-less
 * Dialog from newDialog, wire buttons to dismiss before calling the caller's listener, and return
 * the dialog unshown. The war helpers style a status button and, after an accepted war, broadcast
 * refreshes to the list fragments and bring the main screen to a tab.
 */
package cn.selsalio.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Chat;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.ui.activity.ChattingActivity;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.ui.activity.TeamDetailedActivity;
import cn.selsalio.ui.fragment.DiscoverFragment;
import cn.selsalio.ui.fragment.SeekTeamFragment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen switches and the app's dialogs.
 */
public class UIManager {

	/** Broadcast of MainActivity that selects a bottom tab (and a top tab code). */
	private static final String ACTION_CHANGE_BOTTOM_TAB = "action_change_bottom_tab";

	/**
	 * Same as the three-argument form with no extras.
	 */
	public static void switcher(Context context, Class<?> cls) {
		switcher(context, cls, null);
	}

	/** Starts cls with extras, each put with its runtime type. */
	public static void switcher(Context context, Class<?> cls, HashMap<String, Object> extras) {
		Intent intent = makeIntent(context, cls, extras);
		// A context that is not an activity, such as the application context, needs NEW_TASK to
		// start an activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Starts cls for a result. */
	public static void switcherFor(Activity activity, Class<?> cls, int requestCode,
			HashMap<String, Object> extras) {
		// The result comes back to this activity's onActivityResult with requestCode.
		activity.startActivityForResult(makeIntent(activity, cls, extras), requestCode);
	}

	private static Intent makeIntent(Context context, Class<?> cls, Map<String, Object> extras) {
		// An explicit intent aimed at cls, so only that activity receives it.
		Intent intent = new Intent(context, cls);
		if (extras == null) {
			return intent;
		}
		// Null values are skipped, so the receiver reads its default for that key. The boxed
		// numeric and Boolean checks come before Serializable because those boxes are Serializable
		// too; without that order they would arrive as Serializable extras instead of primitives.
		// A value that is both Serializable and Parcelable goes as Serializable, and anything else
		// becomes its String.valueOf text.
		for (Map.Entry<String, Object> e : extras.entrySet()) {
			String key = e.getKey();
			Object v = e.getValue();
			if (v == null) {
				continue;
			} else if (v instanceof Integer) {
				intent.putExtra(key, ((Integer) v).intValue());
			} else if (v instanceof String) {
				intent.putExtra(key, (String) v);
			} else if (v instanceof Long) {
				intent.putExtra(key, ((Long) v).longValue());
			} else if (v instanceof Boolean) {
				intent.putExtra(key, ((Boolean) v).booleanValue());
			} else if (v instanceof Double) {
				intent.putExtra(key, ((Double) v).doubleValue());
			} else if (v instanceof Float) {
				intent.putExtra(key, ((Float) v).floatValue());
			} else if (v instanceof Serializable) {
				intent.putExtra(key, (Serializable) v);
			} else if (v instanceof Parcelable) {
				intent.putExtra(key, (Parcelable) v);
			} else {
				intent.putExtra(key, String.valueOf(v));
			}
		}
		return intent;
	}

	/** Dismisses dialog when it is showing; null is ignored. */
	public static void toggleDialog(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		// Dismissing can throw when the dialog's window is already gone, for example while its
		// activity is finishing; the exception is caught and logged.
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			LogManager.e("UIManager", "dialog not dismissed: " + e);
		}
	}

	public static Dialog getLoadingDialog(Context context) {
		return getLoadingDialog(context, R.string.dialog_loading);
	}

	/** A spinner with the text stringRes. */
	public static Dialog getLoadingDialog(Context context, int stringRes) {
		Dialog dialog = newDialog(context, R.style.netLoadingDialog);
		View view = View.inflate(context, R.layout.loading_dialog, null);
		TextView tv = (TextView) view.findViewById(R.id.dialog_tv);
		// 0 keeps the text set in the layout.
		if (stringRes != 0) {
			tv.setText(stringRes);
		}
		dialog.setContentView(view);
		// The back key cancels the dialog, but touches outside it do not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * A sheet at the bottom of the screen holding view. A cancel button in view
	 * (action_sheet_cancle_bt) closes it.
	 */
	public static Dialog getActionSheet(Context context, View view) {
		final Dialog dialog = newDialog(context, R.style.action_sheet);
		dialog.setContentView(view);
		// The cancel view is optional; without it, the sheet closes only by back or by a touch
		// outside.
		View cancel = view.findViewById(R.id.action_sheet_cancle_bt);
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		// Called after setContentView so the window takes bottom gravity, full width and the slide
		// animation.
		toBottom(dialog, R.style.action_sheet_animation);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public static Dialog getCommWarnDialog(Context context, int msgRes, View.OnClickListener listener) {
		return getCommWarnDialog(context, msgRes, R.string.dialog_sure, listener);
	}

	/** A message with cancel and sure buttons; sure closes the dialog and calls listener. */
	public static Dialog getCommWarnDialog(Context context, int msgRes, int buttonRes,
			final View.OnClickListener listener) {
		final Dialog dialog = newDialog(context, R.style.warn);
		View view = View.inflate(context, R.layout.layout_dialog_warn, null);
		((TextView) view.findViewById(R.id.warn_content_tv)).setText(msgRes);
		TextView sure = (TextView) view.findViewById(R.id.warn_sure_bt);
		// 0 falls back to the default sure text.
		sure.setText(buttonRes == 0 ? R.string.dialog_sure : buttonRes);
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed before the listener runs, so the dialog is already closed when the
				// listener acts.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		view.findViewById(R.id.warn_cancle_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		return dialog;
	}

	public static Dialog getDelDialog(Context context, View.OnClickListener listener) {
		return getDelDialog(context, R.string.delete, listener);
	}

	/** One choice titled titleRes; tapping it closes the dialog and calls listener. */
	public static Dialog getDelDialog(Context context, int titleRes, final View.OnClickListener listener) {
		final Dialog dialog = newDialog(context, R.style.warn);
		// The layout's root must be a TextView, since the whole inflated view is cast to one.
		TextView item = (TextView) View.inflate(context, R.layout.layout_dialog_del, null);
		item.setText(titleRes);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		dialog.setContentView(item);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/** A one-wheel picker: sure writes the chosen entry of data into tv. */
	public static Dialog getPicker(Context context, String[] data, TextView tv, String current) {
		// The second and third wheels get null data and are therefore hidden.
		return getPicker(context, data, tv, current, null, null, null, null, null, null);
	}

	/**
	 * Up to three wheels; a wheel with null data is hidden. Each wheel starts on its current
	 * text (or the first entry); sure writes every chosen entry into its TextView and closes.
	 */
	public static Dialog getPicker(Context context, String[] data, TextView tv, String current,
			String[] data2, TextView tv2, String current2, String[] data3, TextView tv3, String current3) {
		final Dialog dialog = newDialog(context, R.style.picker);
		View view = View.inflate(context, R.layout.layout_picker, null);
		final NumberPicker np1 = (NumberPicker) view.findViewById(R.id.picker_wv_item1);
		final NumberPicker np2 = (NumberPicker) view.findViewById(R.id.picker_wv_item2);
		final NumberPicker np3 = (NumberPicker) view.findViewById(R.id.picker_wv_item3);
		setWheel(np1, data, current);
		setWheel(np2, data2, current2);
		setWheel(np3, data3, current3);
		// Final copies of the arguments for the anonymous listener to capture.
		final String[] d1 = data, d2 = data2, d3 = data3;
		final TextView t1 = tv, t2 = tv2, t3 = tv3;
		view.findViewById(R.id.picker_sure_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each wheel writes only when it has both data and a TextView, so hidden wheels
				// leave their TextViews untouched.
				writeWheel(np1, d1, t1);
				writeWheel(np2, d2, t2);
				writeWheel(np3, d3, t3);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.picker_cancle_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		toBottom(dialog, R.style.action_sheet_animation);
		return dialog;
	}

	private static void setWheel(NumberPicker np, String[] data, String current) {
		if (data == null || data.length == 0) {
			np.setVisibility(View.GONE);
			return;
		}
		np.setVisibility(View.VISIBLE);
		// The old displayed values are cleared before the range changes, so the picker never pairs
		// the new range with an array of another length.
		np.setDisplayedValues(null);
		np.setMinValue(0);
		np.setMaxValue(data.length - 1);
		np.setDisplayedValues(data);
		// No wrapping: the wheel stops at the first and the last entry.
		np.setWrapSelectorWheel(false);
		// Blocks keyboard focus on the wheel's text, so an entry can only be chosen by scrolling.
		np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		int index = 0;
		if (current != null) {
			String c = current.trim();
			// current is trimmed and compared exactly. Example: data {"A","B"} with current " B "
			// gives index 1; no match keeps index 0.
			for (int i = 0; i < data.length; i++) {
				if (data[i].equals(c)) {
					index = i;
					break;
				}
			}
		}
		np.setValue(index);
	}

	private static void writeWheel(NumberPicker np, String[] data, TextView tv) {
		if (data == null || data.length == 0 || tv == null) {
			return;
		}
		// getValue stays between 0 and length-1, because setWheel set that range.
		tv.setText(data[np.getValue()]);
	}

	/**
	 * A player's card: head, name, sex, position, distance, height, weight, age, captain star
	 * and team. For another player it offers his team page (or, when he has no team, an invite
	 * to mine) and a one-to-one chat.
	 */
	public static Dialog getPlayerDetaileddialog(final Context context, final Player p) {
		final Dialog dialog = newDialog(context, R.style.warn);
		View view = View.inflate(context, R.layout.layout_dialog_player_detailed, null);
		// The head loads asynchronously, with the default head shown while loading, when empty and
		// on failure.
		ImageManager.getInstance().displayImage(p.playerHead,
				(ImageView) view.findViewById(R.id.player_detailed_head_iv), ImageManager.getUserHeadOptions());
		setText(view, R.id.player_detailed_name_tv, p.playerName);
		setText(view, R.id.player_detailed_sex_tv, p.playerGender);
		setText(view, R.id.player_detailed_post_tv, p.playerPost);
		setText(view, R.id.player_detailed_distance_tv, p.playerDistance);
		setText(view, R.id.player_detailed_height_tv, p.playerHeight);
		setText(view, R.id.player_detailed_weight_tv, p.playerWeight);
		setText(view, R.id.player_detailed_age_tv, p.playerAge);
		view.findViewById(R.id.player_detailed_start_iv).setVisibility(p.captain ? View.VISIBLE : View.GONE);

		final Team team = p.team;
		// The id of the team object wins over p.teamId. A resulting 0 means no team, which hides
		// the team row.
		final int teamId = team != null ? team.teamId : p.teamId;
		View teamRow = view.findViewById(R.id.player_detailed_team_rl);
		if (teamId != 0) {
			teamRow.setVisibility(View.VISIBLE);
			// When only the id is known, the team name stays empty but the row still opens the
			// team page.
			setText(view, R.id.player_detailed_team_name_tv, team != null ? team.teamName : "");
			teamRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openTeam(context, teamId);
				}
			});
		} else {
			teamRow.setVisibility(View.GONE);
		}

		// The cast assumes the application object is App.
		App app = (App) context.getApplicationContext();
		final User me = app.getUserOrBlank();
		// userId 0 marks the blank user, so a user who is not logged in never matches a player and
		// always sees the join and chat buttons.
		boolean isMe = me.userId != 0 && me.userId == p.playerId;
		View join = view.findViewById(R.id.player_detailed_jointeam_ll);
		View chat = view.findViewById(R.id.player_detailed_send_chat_ll);
		if (isMe) {
			join.setVisibility(View.GONE);
			chat.setVisibility(View.GONE);
		} else {
			join.setVisibility(View.VISIBLE);
			chat.setVisibility(View.VISIBLE);
			join.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// The join button opens the player's team page when he has a team; otherwise
					// it tries to invite him into my team.
					if (teamId != 0) {
						openTeam(context, teamId);
					} else {
						invite(context, me, p);
					}
				}
			});
			chat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					HashMap<String, Object> map = new HashMap<String, Object>();
					// ChattingActivity receives both the chat object built from the player and the
					// player itself.
					map.put("chat", Chat.skipChatting(p));
					map.put("player", p);
					switcher(context, ChattingActivity.class, map);
				}
			});
		}
		view.findViewById(R.id.dialog_player_closed_icon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private static void setText(View root, int id, String text) {
		TextView tv = (TextView) root.findViewById(id);
		if (tv != null) {
			tv.setText(text == null ? "" : text);
		}
	}

	/**
	 * teamId arrives as an int extra, since makeIntent unboxes Integer values.
	 */
	private static void openTeam(Context context, int teamId) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("teamId", teamId);
		switcher(context, TeamDetailedActivity.class, map);
	}

	/** Invites a player without a team into my team; needs me to have one. */
	private static void invite(final Context context, User me, Player p) {
		// Without a team of my own there is nothing to invite into, so only a toast is shown.
		if (me.team == null) {
			ToastManager.show(context, R.string.for_the_moment_no_team);
			return;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", me.userId);
		// friendId is sent as a String, while userId keeps its own type.
		map.put("friendId", String.valueOf(p.playerId));
		DataService.inviteGolfer(map, context, new MHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// super runs first. Any message other than fail or loading counts as success and
				// shows the invited toast.
				if (msg.what != MHandler.LOAD_FAIL && msg.what != MHandler.LOADING) {
					ToastManager.show(context, R.string.status_yiyaoqing);
				}
			}
		});
	}

	/** Shows a war's state on tv: 1 an enabled "accept" button, 2 accepted, 3 cancelled. */
	public static void showWarStatus(TextView tv, int status, Resources rs) {
		// The default branch covers the cancelled code and any unknown status.
		switch (status) {
		case War.WAR_STATUS_WAITING:
			// Only the waiting state makes the view clickable again after an earlier call disabled
			// it.
			tv.setEnabled(true);
			tv.setClickable(true);
			tv.setBackgroundResource(R.drawable.selector_bt_orange_gray);
			tv.setTextColor(rs.getColor(R.color.white));
			tv.setText(R.string.war_able_war);
			break;
		case War.WAR_STATUS_SUCCESS:
			tv.setEnabled(false);
			// Removing the background makes the view read as plain coloured text instead of a
			// button.
			tv.setBackgroundDrawable(null);
			tv.setTextColor(rs.getColor(R.color.blue));
			tv.setText(R.string.war_success);
			break;
		default:
			tv.setEnabled(false);
			tv.setBackgroundDrawable(null);
			tv.setTextColor(rs.getColor(R.color.common));
			tv.setText(R.string.war_cancle);
			break;
		}
	}

	/** Brings up the main screen on the nearby tab. */
	public static void skipNear(Context context) {
		// -1 means no top tab extra is sent.
		showMainTab(context, R.id.main_tab_near, -1);
	}

	/**
	 * After a war was accepted (msg.obj is the War, the Player row of a war, or the Team whose
	 * first war it was): marks it accepted, tells the lists, and opens the message tab's golfer
	 * list, where the new match group is.
	 */
	public static void successAcceptWar(Context context, Message msg) {
		Object obj = msg.obj;
		War war = null;
		Team team = null;
		// msg.obj is checked for three shapes. Any other object leaves war and team null, so only
		// the toast and a refresh broadcast without a war follow.
		if (obj instanceof War) {
			war = (War) obj;
			team = war.getTeam();
		} else if (obj instanceof Player) {
			Player p = (Player) obj;
			// The player row itself is marked accepted before it is converted into a War.
			p.warStatus = War.WAR_STATUS_SUCCESS;
			war = War.playerToWar(p);
		} else if (obj instanceof Team) {
			team = (Team) obj;
			if (team.wars != null && team.wars.size() > 0) {
				war = team.wars.get(0);
			}
		}
		if (war != null) {
			war.setWarStatus(War.WAR_STATUS_SUCCESS);
		}
		ToastManager.show(context, R.string.war_success);

		// The discover refresh is always sent; the seek refresh is sent only when a war is known,
		// with its team when there is one.
		Intent discover = new Intent(DiscoverFragment.ACTION_FRESH);
		if (war != null) {
			discover.putExtra("war", war);
		}
		context.sendBroadcast(discover);
		if (war != null) {
			Intent seek = new Intent(SeekTeamFragment.ACTION_FRESH);
			seek.putExtra("war", war);
			if (team != null) {
				seek.putExtra("team", team);
			}
			context.sendBroadcast(seek);
		}
		// Top tab code 22: the golfer list of the message tab.
		showMainTab(context, R.id.main_tab_message, 22);
	}

	private static void showMainTab(Context context, int bottomTab, int topTab) {
		Intent i = new Intent(ACTION_CHANGE_BOTTOM_TAB);
		i.putExtra("bottom_tab_index", bottomTab);
		// Without the top tab extra, the receiver keeps its own default top tab.
		if (topTab != -1) {
			i.putExtra("top_tab_index", topTab);
		}
		// When the caller is already MainActivity, its receiver gets the broadcast at once.
		if (context instanceof MainActivity) {
			context.sendBroadcast(i);
			return;
		}
		// A stopped main screen may not switch its fragments: the switch waits until it is back.
		((App) context.getApplicationContext()).onMainResumed = i;
		Intent main = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP closes the screens above an existing MainActivity and reuses
		// that instance instead of creating another.
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!(context instanceof Activity)) {
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(main);
	}

	private static Dialog newDialog(Context context, int style) {
		Dialog dialog = new Dialog(context, style);
		// requestWindowFeature has to come before setContentView, which every factory calls
		// afterwards.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private static void toBottom(Dialog dialog, int animStyle) {
		Window w = dialog.getWindow();
		if (w == null) {
			return;
		}
		w.setGravity(Gravity.BOTTOM);
		w.setWindowAnimations(animStyle);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// y 0 places the sheet flush with the bottom edge of the screen.
		lp.y = 0;
		w.setAttributes(lp);
	}
}
