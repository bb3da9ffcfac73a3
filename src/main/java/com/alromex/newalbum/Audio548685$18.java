package com.alromex.newalbum;

final class Audio548685$18
	implements Runnable
{
	final AudioItem audioItem;

	Audio548685$18(Audio548685 audio548685, AudioItem audioitem)
	{
		this$0 = audio548685;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Opens dialog 2 with only the item's own title and description; every other field is
		// blank.
		this$0.removeDialog(3);
		Audio548685.access$5300(this$0);
		Audio548685.access$5500(this$0);
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Audio548685.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio548685 this$0;
}
