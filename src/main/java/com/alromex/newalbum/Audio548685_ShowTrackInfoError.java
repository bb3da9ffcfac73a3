/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.alromex.newalbum;

import android.widget.Toast;

final class Audio548685_ShowTrackInfoError
	implements Runnable
{
	Audio548685_ShowTrackInfoError(Audio548685 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dismisses dialog 3 first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio548685 activity;
}
