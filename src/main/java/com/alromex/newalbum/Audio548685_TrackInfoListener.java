package com.alromex.newalbum;

final class Audio548685_TrackInfoListener
	implements TrackInfoCallback
{
	final AudioItem audioItem;

	Audio548685_TrackInfoListener(Audio548685 activity, AudioItem item)
	{
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio548685.clearTrackInfoTask(activity);
		activity.trackInfoTitle = audioItem.title;
		// A null trackInfo still opens dialog 2, with artist, album and year left blank.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, whatever trackInfo holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio548685.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio548685.clearPendingTrackInfoItem(activity);
		activity.showDialog(2);
	}

	final Audio548685 activity;
}
