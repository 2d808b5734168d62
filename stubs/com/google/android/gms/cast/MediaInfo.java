/*
 * Stand-in for com.google.android.gms.cast.MediaInfo (play-services-cast): what a receiver is
 * told to load. The content id is the URL the device fetches.
 */
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private String contentType;
    private int streamType = -1;
    private MediaMetadata metadata;

    MediaInfo(String contentId) {
        if (contentId == null)
            throw new IllegalArgumentException("content ID cannot be null");
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            if (streamType < -1 || streamType > STREAM_TYPE_LIVE)
                throw new IllegalArgumentException("invalid stream type");
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            // Only a null content type is refused here, so an empty string passes; the Cast SDK's
            // MediaInfo rejects an empty content type too, with IllegalArgumentException.
            if (info.contentType == null)
                throw new IllegalArgumentException("content type cannot be null");
            if (info.streamType == -1)
                throw new IllegalArgumentException("a valid stream type must be specified");
            return info;
        }
    }
}
