package com.alromex.newalbum;

/** A cache action queued until the cache service is bound; none is queued yet. */
final class PendingCacheAction {
}
