/*
 * Runnable that shows the basic track info when no tags or stream status are available: it closes
 * dialog 3, clears the pending lookup, fills the activity's fields from the item alone and opens
 * dialog 2.
 */
package com.alromex.newalbum;

final class Audio548685_ShowBasicTrackInfo
	implements Runnable
{
	/**
	 * The item whose own title and description fill the dialog when run() is called.
	 */
	final AudioItem audioItem;

	Audio548685_ShowBasicTrackInfo(Audio548685 activity, AudioItem item)
	{
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		// Opens dialog 2 with only the item's own title and description; every other field is
		// blank.
		activity.removeDialog(3);
		Audio548685.clearTrackInfoTask(activity);
		Audio548685.clearPendingTrackInfoItem(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio548685.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio548685 activity;
}
