/*
 * Configures the shared title bar of an activity through view ids. The int-resource overloads
 * resolve the title string and delegate to the String overload. That overload sets the text, shows
 * or hides the back and right buttons, hides the extra icons, and shows only the option icons
 * whose codes appear in options. Clicks lead to finish, to a few screens opened directly, or to
 * dispatch, which forwards the view to the activity's onClick. Every lookup tolerates a missing
 * id, so a layout without part of the bar still works.
 */
package cn.selsalio.manager;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.ui.activity.ProvinceActivity;
import cn.selsalio.ui.activity.SearchGolferResultActivity;
import cn.selsalio.ui.activity.SetActivity;
import cn.selsalio.ui.activity.WarCreateActivity;
import cn.selsalio.ui.activity.WarManageActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Fills the title bar (layout_title) of an activity: the title, the back button (leftRes, 0
 * hides it), the right button (rightRes, 0 hides it) and the icons of the option codes.
 * The back button finishes the activity; the other buttons reach the activity's public
 * onClick(View). Option icons of the main tabs open their screens here, since the main
 * activity hands its clicks to the Me tab only.
 */
public class TitleManager {

	/** Option codes and their icons. */
	public static final int OPTION_SET = 4;
	/**
	 * Codes are compared by value against the options array, not as bits, so the order of the
	 * array and duplicates in it do not matter.
	 */
	public static final int OPTION_GROUP = 8;
	public static final int OPTION_PLAYER_INFO = 9;
	public static final int OPTION_CHANGE_CITY = 10;
	public static final int OPTION_CREATE_WAR = 11;

	/**
	 * OPTION_CODES and OPTION_IDS are parallel arrays: index i of one pairs with index i of the
	 * other, so an entry must be added to both at the same position.
	 */
	private static final int[] OPTION_CODES = { OPTION_SET, OPTION_GROUP, OPTION_PLAYER_INFO,
			OPTION_CHANGE_CITY, OPTION_CREATE_WAR };
	private static final int[] OPTION_IDS = { R.id.title_set_iv, R.id.title_group_iv,
			R.id.title_player_info_iv, R.id.title_change_city_iv, R.id.title_create_war_iv };

	/** Icons of the bar that no option code shows. */
	private static final int[] OTHER_IDS = { R.id.title_change_phone_iv, R.id.title_add_friend_tv };

	public static void showTitle(Activity activity, int[] options, int titleRes) {
		// The short form shows neither the back nor the right button.
		showTitle(activity, options, activity.getResources().getString(titleRes), 0, 0);
	}

	public static void showTitle(Activity activity, int[] options, int titleRes, int leftRes, int rightRes) {
		// titleRes 0 gives an empty title instead of a failing resource lookup.
		showTitle(activity, options, titleRes == 0 ? "" : activity.getResources().getString(titleRes),
				leftRes, rightRes);
	}

	public static void showTitle(final Activity activity, int[] options, String title, int leftRes,
			final int rightRes) {
		TextView titleTv = (TextView) activity.findViewById(R.id.title_title_tv);
		if (titleTv != null) {
			titleTv.setText(title == null ? "" : title);
		}

		View back = activity.findViewById(R.id.title_back_ll);
		if (back != null) {
			if (leftRes == 0) {
				back.setVisibility(View.GONE);
			} else {
				back.setVisibility(View.VISIBLE);
				TextView backTv = (TextView) activity.findViewById(R.id.title_back_tv);
				if (backTv != null) {
					backTv.setText(leftRes);
				}
				// Each call sets a new listener, replacing any earlier one on the same view.
				back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.finish();
					}
				});
			}
		}

		View next = activity.findViewById(R.id.title_next_ll);
		if (next != null) {
			if (rightRes == 0) {
				next.setVisibility(View.GONE);
			} else {
				next.setVisibility(View.VISIBLE);
				TextView nextTv = (TextView) activity.findViewById(R.id.title_next_tv);
				if (nextTv != null) {
					nextTv.setText(rightRes);
				}
				next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The right button's text resource chooses the action. War manage opens
						// for a result, and add golfer opens the search screen. Any other text
						// reaches the activity's onClick with the button view.
						if (rightRes == R.string.title_war_manage) {
							UIManager.switcherFor(activity, WarManageActivity.class,
									WarManageActivity.REQUESTCODE_ADD_RESERVATION, null);
						} else if (rightRes == R.string.title_add_golfer) {
							UIManager.switcher(activity, SearchGolferResultActivity.class);
						} else {
							dispatch(activity, v);
						}
					}
				});
			}
		}

		// Hidden on every call, since no option code can show these icons.
		for (int id : OTHER_IDS) {
			View v = activity.findViewById(id);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
		for (int i = 0; i < OPTION_CODES.length; i++) {
			View icon = activity.findViewById(OPTION_IDS[i]);
			if (icon == null) {
				continue;
			}
			// Example: options {4, 10} shows the set and change-city icons and hides the group,
			// player-info and create-war icons.
			if (contains(options, OPTION_CODES[i])) {
				icon.setVisibility(View.VISIBLE);
				icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onOptionClick(activity, v);
					}
				});
			} else {
				icon.setVisibility(View.GONE);
			}
		}
	}

	private static void onOptionClick(Activity activity, View v) {
		// Only set, change city and create war are handled here; the group and player-info icons
		// fall through to the activity.
		switch (v.getId()) {
		case R.id.title_set_iv:
			UIManager.switcher(activity, SetActivity.class);
			break;
		case R.id.title_change_city_iv:
			// "from" makes the city list broadcast the chosen city to the nearby team list.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("from", "nearby");
			UIManager.switcher(activity, ProvinceActivity.class, map);
			break;
		case R.id.title_create_war_iv:
			UIManager.switcher(activity, WarCreateActivity.class);
			break;
		default:
			dispatch(activity, v);
			break;
		}
	}

	private static boolean contains(int[] options, int code) {
		// A null options array shows no option icon at all.
		if (options == null) {
			return false;
		}
		for (int o : options) {
			if (o == code) {
				return true;
			}
		}
		return false;
	}

	/** Calls the activity's public onClick(View), if it has one. */
	private static void dispatch(Activity activity, View v) {
		// An activity that implements the listener interface is called directly, without
		// reflection.
		if (activity instanceof View.OnClickListener) {
			((View.OnClickListener) activity).onClick(v);
			return;
		}
		try {
			// getMethod finds only public methods, inherited ones included, so a private onClick
			// counts as absent.
			Method m = activity.getClass().getMethod("onClick", View.class);
			m.invoke(activity, v);
		} catch (NoSuchMethodException e) {
			LogManager.e("TitleManager", activity.getClass().getSimpleName() + " has no onClick");
		} catch (InvocationTargetException e) {
			// An unchecked exception from inside onClick is rethrown unwrapped, so it surfaces as
			// if onClick had been called directly; a checked one is wrapped.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			// An inaccessible method is only logged; the click then does nothing.
			LogManager.e("TitleManager", "onClick not callable: " + e);
		}
	}
}
