/*
 * Starts the camera or the album picker with its own request codes. onActivityResult then takes
 * the returned picture, crops its centre square to 300 px, writes it as JPEG to a new cache file
 * and posts the Bitmap to the caller's handler. The calling activity must pass its results through
 * onActivityResult, or neither request ever reaches this code. cropPhotoFile is static state
 * shared with the upload screens, and it changes only after a successful write.
 */
package cn.selsalio.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import cn.selsalio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Head photos: taken by the camera or picked from the album, cropped to a square and saved as
 * cropPhotoFile, which the upload screens send.
 */
public class MediaManager {

	public static final int REQUEST_CAMERA = 0x3101;
	public static final int REQUEST_ALBUM = 0x3102;

	/** Message code of the cropped Bitmap posted to the caller's handler. */
	public static final int MSG_CROPPED = 3;

	/** Side of the cropped square, in pixels. */
	private static final int CROP_SIZE = 300;

	/** The last cropped photo; null until a photo was cropped. */
	public static File cropPhotoFile;

	public static void getPhotoFromCamera(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// When no activity handles the capture intent, startActivityForResult throws; the
			// exception is caught here and a toast is shown instead.
			activity.startActivityForResult(intent, REQUEST_CAMERA);
		} catch (Exception e) {
			ToastManager.show(activity, R.string.toast_no_sd);
		}
	}

	public static void getPhotoFromAlbum(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		try {
			activity.startActivityForResult(intent, REQUEST_ALBUM);
		} catch (Exception e) {
			ToastManager.show(activity, R.string.toast_no_album);
		}
	}

	/**
	 * Handles the camera and album results: the picture is cropped to a centred square, saved
	 * as cropPhotoFile and posted to handler as message 3 (a Bitmap the receiver may recycle).
	 * Other request codes and cancelled results are ignored.
	 */
	public static void onActivityResult(Activity activity, Handler handler, int requestCode,
			int resultCode, Intent data) {
		// A result without an Intent is ignored as well, so a camera result that carries no data
		// never produces a photo.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
			return;
		}
		Bitmap source = null;
		try {
			if (requestCode == REQUEST_CAMERA) {
				Bundle extras = data.getExtras();
				// A Bitmap extra under "data" is used first. When it is absent, the code falls
				// back to the Uri in data.getData(), which is also the only path an album result
				// takes.
				Object o = extras == null ? null : extras.get("data");
				if (o instanceof Bitmap) {
					source = (Bitmap) o;
				}
			}
			if (source == null && data.getData() != null) {
				source = decode(activity, data.getData());
			}
		} catch (Exception e) {
			LogManager.e("MediaManager", "photo not read: " + e);
		}
		if (source == null) {
			ToastManager.show(activity, R.string.toast_un_image);
			return;
		}
		Bitmap cropped = cropSquare(source, CROP_SIZE);
		// createBitmap can hand back its input unchanged, so source is recycled only when a new
		// bitmap was actually made.
		if (cropped != source) {
			source.recycle();
		}
		try {
			File file = newCropFile(activity);
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality 90 of 100. The stream is closed in finally even when compress throws.
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			// Assigned only after the file is fully written, so a failed save leaves the previous
			// cropPhotoFile in place.
			cropPhotoFile = file;
		} catch (Exception e) {
			LogManager.e("MediaManager", "photo not saved: " + e);
			ToastManager.show(activity, R.string.toast_no_sd);
			return;
		}
		if (handler != null) {
			// cropped is not recycled here: the handler's receiver gets it and owns it from now
			// on.
			handler.sendMessage(handler.obtainMessage(MSG_CROPPED, cropped));
		}
	}

	private static Bitmap decode(Context context, Uri uri) throws Exception {
		InputStream in = context.getContentResolver().openInputStream(uri);
		// openInputStream may return null; this is treated like an unreadable picture, and the
		// caller shows the un-image toast.
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/** The centred square of src scaled to size x size. */
	private static Bitmap cropSquare(Bitmap src, int size) {
		int w = src.getWidth();
		int h = src.getHeight();
		int side = Math.min(w, h);
		// Example: a 400x300 source gives side 300 and origin (50, 0). side then equals size, so
		// the square is returned without scaling.
		Bitmap square = Bitmap.createBitmap(src, (w - side) / 2, (h - side) / 2, side, side);
		if (side == size) {
			return square;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
		// The intermediate square is recycled only when it is neither the caller's source nor the
		// returned bitmap.
		if (square != src && square != scaled) {
			square.recycle();
		}
		return scaled;
	}

	/** A new file in the app's crop folder; the folder holds only crops, uploaders empty it. */
	private static File newCropFile(Context context) {
		File base = context.getExternalCacheDir();
		if (base == null) {
			base = context.getCacheDir();
		}
		File dir = new File(base, "crop");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The millisecond timestamp gives each crop a new file name instead of overwriting the
		// previous crop.
		return new File(dir, "head_" + System.currentTimeMillis() + ".jpg");
	}
}
