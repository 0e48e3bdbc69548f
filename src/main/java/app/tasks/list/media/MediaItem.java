/*
 * Holds one media entry: an optional URI, a label, a type code and a count, where type 3 marks the
 * camera entry and type 4 the signature entry.
 */
package app.tasks.list.media;

import android.net.Uri;

public class MediaItem {
    public Uri uri;
    public String label;
    public int type = 0;
    public int count = 0;

    public MediaItem(Uri uri, String label, int count, int type) {
        this.uri = uri;
        this.label = label;
        this.type = type;
        this.count = count;
    }

    /**
     * Leaves uri null and count at 0.
     */
    public MediaItem(String label, int type) {
        this.label = label;
        this.type = type;
    }

    public boolean isCamera(){
        return type == 3;
    }

    public boolean isSignature(){
        return type == 4;
    }

}
