/*
 * Holds a titled link with a type, read from JSON through the "title", "link" and "type" keys and
 * compared by value. The masked constructor turns selected arguments into null, and the no-arg
 * constructor uses it so that all three fields start null.
 */
package app.account;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CustomLink {
    public String getLink() {
        return this.link;
    }

    public String getTitle() {
        return this.title;
    }

    public String getType() {
        return this.type;
    }

    public CustomLink(String title, String link, String type) {
        this.title = title;
        this.link = link;
        this.type = type;
    }

    // Each bit set in the mask replaces the matching argument with null.
    public CustomLink(String title, String link, String type, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // For example, mask 5 (1|4) keeps link and nulls title and type; the marker argument is
        // never read.
        this((i & 1) != 0 ? (String) null : title, (i & 2) != 0 ? (String) null : link, (i & 4) != 0 ? (String) null : type);
    }

    @SerializedName("title")
    private String title;

    @SerializedName("link")
    private String link;
    @SerializedName("type")
    private String type;

    public CustomLink() {
        // Mask 7 sets bits 1, 2 and 4, so all three fields start null.
        this(null, null, null, 7, null);
    }

    /**
     * Intrinsics.areEqual counts two nulls as equal, so two links with all fields empty are equal.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CustomLink)) {
            return false;
        }
        CustomLink customLink = (CustomLink) other;
        if (!Intrinsics.areEqual(this.title, customLink.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.link, customLink.link)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, customLink.type)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        String str = this.title;
        int hashCode = str != null ? str.hashCode() : 0;
        str = this.link;
        int hashCode2 = str != null ? str.hashCode() : 0;
        str = this.type;
        // Combines the three hashes as (link + title*31)*31 + type, with null counting as 0; with
        // all three null the result is 0. Equal objects get equal codes because equals compares
        // the same three fields.
        return ((hashCode2 + (hashCode * 31)) * 31) + (str != null ? str.hashCode() : 0);
    }

    public String toString() {
        return "CustomLinks(title=" + this.title + ", link=" + this.link + ", type=" + this.type + ")";
    }
}
