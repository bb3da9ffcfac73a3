package com.alromex.newalbum;

final class Audio548685$17
	implements TrackInfoCallback
{
	final AudioItem audioItem;

	Audio548685$17(Audio548685 audio548685, AudioItem audioitem)
	{
		this$0 = audio548685;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio548685.access$5300(this$0);
		this$0.trackInfoTitle = audioItem.title;
		// A null trackinfo still opens dialog 2, with artist, album and year left blank.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, whatever trackinfo holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Audio548685.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio548685.access$5500(this$0);
		this$0.showDialog(2);
	}

	final Audio548685 this$0;
}
