package com.alromex.newalbum;

final class Audio548685$16
	implements UrlResolveTask.Listener
{
	final AudioItem audioItem;

	Audio548685$16(Audio548685 audio548685, AudioItem audioitem)
	{
		this$0 = audio548685;
		audioItem = audioitem;
	}

	@Override
	public final void onResolved(ShoutcastInfo shoutcastinfo)
	{
		Audio548685.access$3300(this$0, audioItem, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text as lastBadHtml; any other code is ignored.
		switch(i)
		{
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			// A server with no status page still closes the progress and shows the basic info.
			new Audio548685$18(this$0, audioItem).run();
			break;
		default:
			// A server that could not be reached: the progress closes with a toast.
			new Audio548685$19(this$0).run();
		}
	}

	final Audio548685 this$0;
}
