package com.alromex.newalbum;

final class Audio548685_StreamInfoListener
	implements ShoutcastInfoTask.Listener
{
	final AudioItem audioItem;

	Audio548685_StreamInfoListener(Audio548685 activity, AudioItem item)
	{
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo info)
	{
		Audio548685.showTrackInfo(activity, audioItem, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the text as lastBadHtml; any other code is ignored.
		switch(code)
		{
		case ShoutcastInfoTask.NOT_A_STATUS_LINE: 
		case ShoutcastInfoTask.NOT_A_STATUS_PAGE: 
			activity.lastBadHtml = url;
			// A server with no status page still closes the progress and shows the basic info.
			new Audio548685_ShowBasicTrackInfo(activity, audioItem).run();
			break;
		default:
			// A server that could not be reached: the progress closes with a toast.
			new Audio548685_ShowTrackInfoError(activity).run();
		}
	}

	final Audio548685 activity;
}
