/*
 * Holds four long counters as an immutable value with value-based equals and hashCode. A Parcel is
 * read and written only through the kotlinx serializer, over Parcelizer's encoder and decoder. The
 * mask constructor used by that serializer turns any field the input left out into 0.
 */
package com.belnovo.diodos.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovo.diodos.core.util.Parcelizer;

public final class SubscriptionInfo implements Parcelable {
    /**
     * Android requires a static CREATOR for Parcelable. This one also supplies the serializer used
     * by writeToParcel.
     */
    public static final SubscriptionInfo$CREATOR CREATOR = new SubscriptionInfo$CREATOR();
    public final long upload;
    public final long download;
    public final long total;
    public final long expire;

    /* All fields are optional: a field whose bit is missing from the mask defaults to 0 */
    public SubscriptionInfo(int mask, long upload, long download, long total, long expire) {
        // Bits 1, 2, 4 and 8 guard upload, download, total and expire. For example, mask 5 keeps
        // upload and total and forces download and expire to 0, whatever values are passed.
        this.upload = (mask & 1) == 0 ? 0L : upload;
        this.download = (mask & 2) == 0 ? 0L : download;
        this.total = (mask & 4) == 0 ? 0L : total;
        this.expire = (mask & 8) == 0 ? 0L : expire;
    }

    public SubscriptionInfo(
            final long upload,
            long download,
            long total,
            long expire
    ) {
        this.upload = upload;
        this.download = download;
        this.total = total;
        this.expire = expire;
    }

    @Override
    public final int hashCode() {
        // Each long is folded as (int)(v ^ v >>> 32), the same as Long.hashCode, and the four are
        // combined with a multiplier of 31. It uses the same fields as equals, so equal objects
        // hash alike.
        return (((int) (upload ^ upload >>> 32) * 31 + (int) (download ^ download >>> 32)) * 31
                + (int) (total ^ total >>> 32)) * 31 + (int) (expire ^ expire >>> 32);
    }

    @Override
    public final String toString() {
        return new StringBuilder("SubscriptionInfo(upload=").append(upload)
                .append(", download=").append(download)
                .append(", total=").append(total)
                .append(", expire=").append(expire)
                .append(")").toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // CREATOR.createFromParcel reads it back with the matching ParcelDecoder.
        CREATOR.serializer().serialize(new Parcelizer.ParcelEncoder(parcel), this);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubscriptionInfo)) {
            return false;
        }
        SubscriptionInfo other = (SubscriptionInfo) o;
        return upload == other.upload
                && download == other.download
                && total == other.total
                && expire == other.expire;
    }
}
