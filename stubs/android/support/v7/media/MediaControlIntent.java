/*
 * Stand-in for android.support.v7.media.MediaControlIntent (com.android.support:mediarouter-v7,
 * not served): the route control categories the app asks for.
 */
package android.support.v7.media;

/**
 * Holds two of the library's control categories and none of its actions.
 */
public final class MediaControlIntent {
    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

    private MediaControlIntent() {
    }
}
