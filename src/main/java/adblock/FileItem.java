/*
 * Describes a file entry by display name, byte size, video flag and an optional Uri, as an
 * immutable value with field-based equality.
 */
package adblock;

import android.net.Uri;
import kotlin.jvm.internal.Intrinsics;

public final class FileItem {
    public final long bytes;
    public final String name;
    public final Uri uri;
    public final boolean video;

    /**
     * uri may be null. equals accepts two null uris as equal, and hashCode counts a null uri as 0.
     */
    public FileItem(String name, long bytes, boolean video, Uri uri) {
        this.name = name;
        this.bytes = bytes;
        this.video = video;
        this.uri = uri;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileItem)) {
            return false;
        }
        FileItem fileItem = (FileItem) obj;
        if (!Intrinsics.areEqual(this.name, fileItem.name) || this.bytes != fileItem.bytes || this.video != fileItem.video || !Intrinsics.areEqual(this.uri, fileItem.uri)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash folds name, bytes, video and uri in that order with multiplier 31, matching the
        // four fields that equals compares. toString labels the class Item.
        int hashCode = ((this.name.hashCode() * 31) + Long.hashCode(this.bytes)) * 31;
        int hashCode2;
        int hashCode3 = (hashCode + Boolean.hashCode(this.video)) * 31;
        Uri uri = this.uri;
        if (uri == null) {
            hashCode2 = 0;
        } else {
            hashCode2 = uri.hashCode();
        }
        return hashCode3 + hashCode2;
    }

    @Override
    public final String toString() {
        return "Item(name=" + this.name + ", bytes=" + this.bytes + ", video=" + this.video + ", uri=" + this.uri + ")";
    }
}
