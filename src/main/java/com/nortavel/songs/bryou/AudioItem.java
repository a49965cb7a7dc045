package com.nortavel.songs.bryou;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset item's uri is a path inside the app's assets, relative to the
 * playlist's folder; a remote item (http or https) is cacheable and shareable unless it is a live
 * stream. The album, year and Shoutcast status are filled in from the track's metadata.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry of the track arrays is, named in {@code Audio614647_track_types}.
     */
    public enum MediaType {
        AUDIO, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a type name of the track arrays: "stream" is a live stream, "playlist" an .m3u
         * file; anything else (or null) is plain audio.
         */
        static MediaType fromTypeName(String name) {
            if ("stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            if ("playlist".equalsIgnoreCase(name)) {
                return PLAYLIST;
            }
            return AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String year;
    public String shoutcastStatus;
    /** Never null; AUDIO unless given. */
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType != null ? mediaType : MediaType.AUDIO;
    }

    /** An item with empty strings, standing for "no track". */
    static AudioItem empty() {
        return new AudioItem("", "", "", MediaType.AUDIO);
    }

    /** True when the uri has no scheme: a path in the app's assets under the playlist folder. */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /** True for an http or https uri. */
    boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isCacheable() {
        return isRemote() && !mediaType.isLiveStream();
    }

    boolean hasShareableUri() {
        return isRemote() && !mediaType.isLiveStream();
    }

    /**
     * Trims the uri, lower-cases its scheme and host (not the user info, path or query) and drops
     * a trailing '/'. A null uri stays null.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        int schemeEnd = result.indexOf("://");
        if (schemeEnd > 0) {
            int authorityStart = schemeEnd + 3;
            int authorityEnd = authorityStart;
            while (authorityEnd < result.length() && "/?#".indexOf(result.charAt(authorityEnd)) < 0) {
                authorityEnd++;
            }
            int hostStart = result.lastIndexOf('@', authorityEnd - 1) + 1;
            if (hostStart < authorityStart) {
                hostStart = authorityStart;
            }
            result = result.substring(0, schemeEnd).toLowerCase(Locale.US)
                    + result.substring(schemeEnd, hostStart)
                    + result.substring(hostStart, authorityEnd).toLowerCase(Locale.US)
                    + result.substring(authorityEnd);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both are null, or both uris are equal once normalized, ignoring case.
     */
    static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        String uriA = normalizeUri(a.uri);
        String uriB = normalizeUri(b.uri);
        return uriA == null ? uriB == null : uriA.equalsIgnoreCase(uriB);
    }

    /** Items are equal when uri, title, description and media type are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description) && mediaType == other.mediaType;
    }

    @Override
    public int hashCode() {
        int hash = uri != null ? uri.hashCode() : 0;
        hash = 31 * hash + (title != null ? title.hashCode() : 0);
        hash = 31 * hash + (description != null ? description.hashCode() : 0);
        return 31 * hash + mediaType.hashCode();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(year);
        out.writeString(shoutcastStatus);
        out.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.year = in.readString();
            item.shoutcastStatus = in.readString();
            item.mediaType = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
