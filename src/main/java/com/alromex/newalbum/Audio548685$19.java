package com.alromex.newalbum;

import android.widget.Toast;

final class Audio548685$19
	implements Runnable
{
	Audio548685$19(Audio548685 audio548685)
	{
		this$0 = audio548685;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio548685 this$0;
}
