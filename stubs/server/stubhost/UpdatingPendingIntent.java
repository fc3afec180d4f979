// Part of the device stand-in: a pending intent made again with FLAG_UPDATE_CURRENT takes the new intent's extras in place of the old ones, as on a phone.
package stubhost;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPendingIntent;

/** Robolectric's own shadow merges the extras, so a later notification's tap kept an earlier one's. */
@Implements(PendingIntent.class)
public class UpdatingPendingIntent extends ShadowPendingIntent {

	@Implementation
	protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
		PendingIntent p = ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
		if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
			Shadow.<ShadowPendingIntent> extract(p).getSavedIntent().replaceExtras(intent);
		}
		return p;
	}
}
