/*
 * Wraps the universal-image-loader singleton. init configures it once: three threads, one cached
 * size per image in memory, and the plain-picture options as the default. getInstance runs init
 * again when the loader is still uninitialized but a context was saved. The three option getters
 * build their DisplayImageOptions lazily under the class lock and give every caller the same
 * object. Head and logo options go through build, which caches in memory and on disk, while plain
 * pictures skip both caches.
 */
package cn.selsalio.manager;

import android.content.Context;
import android.graphics.Bitmap;

import cn.selsalio.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Image loading (universal-image-loader) and the display options of heads, logos and plain
 * pictures.
 */
public class ImageManager {

	/**
	 * Kept so getInstance can initialize the loader later without a caller context. Storing the
	 * application context rather than an activity keeps no screen alive.
	 */
	private static Context appContext;

	private static DisplayImageOptions userHeadOptions, teamHeadOptions, norOptions;

	/** Sets up the loader once; App calls it at start. */
	public static synchronized void init(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		ImageLoader loader = ImageLoader.getInstance();
		// The isInited guard makes repeated init calls harmless: a second call keeps the first
		// configuration.
		if (!loader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
					.threadPoolSize(3)
					.denyCacheImageMultipleSizesInMemory()
					.defaultDisplayImageOptions(getNorOptions())
					.build();
			loader.init(config);
		}
	}

	/** The initialized loader. */
	public static ImageLoader getInstance() {
		ImageLoader loader = ImageLoader.getInstance();
		// appContext is null until init has run once, so the uninitialized loader is then returned
		// as it is.
		if (!loader.isInited() && appContext != null) {
			init(appContext);
		}
		return loader;
	}

	/** Options of user heads: the default head while loading, when empty and on failure. */
	public static synchronized DisplayImageOptions getUserHeadOptions() {
		if (userHeadOptions == null) {
			userHeadOptions = build(R.drawable.default_user_head, R.drawable.default_user_head_uri_empty,
					R.drawable.default_user_load_fail_head);
		}
		return userHeadOptions;
	}

	/** Options of team logos. */
	public static synchronized DisplayImageOptions getTeamHeadOptions() {
		if (teamHeadOptions == null) {
			teamHeadOptions = build(R.drawable.default_team_head, R.drawable.default_team_head_uri_empty,
					R.drawable.default_team_load_fail_head);
		}
		return teamHeadOptions;
	}

	/** Options of plain pictures (banners, captcha images). Not cached: each load is fresh. */
	public static synchronized DisplayImageOptions getNorOptions() {
		if (norOptions == null) {
			norOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.no_img)
					.showImageOnFail(R.drawable.no_img)
					.cacheInMemory(false)
					.cacheOnDisk(false)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return norOptions;
	}

	/**
	 * RGB_565 stores two bytes per pixel instead of four and has no alpha, which suits opaque
	 * heads and logos.
	 */
	private static DisplayImageOptions build(int loading, int empty, int fail) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(loading)
				.showImageForEmptyUri(empty)
				.showImageOnFail(fail)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
}
