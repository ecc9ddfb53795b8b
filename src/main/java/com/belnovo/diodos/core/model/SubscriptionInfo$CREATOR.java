/*
 * Rebuilds SubscriptionInfo from a Parcel by running the shared serializer over
 * Parcelizer.ParcelDecoder, the inverse of SubscriptionInfo.writeToParcel.
 */
package com.belnovo.diodos.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovo.diodos.core.util.Parcelizer;

import kotlinx.serialization.KSerializer;

public final class SubscriptionInfo$CREATOR implements Parcelable.Creator<SubscriptionInfo> {
    @Override // android.os.Parcelable.Creator
    public final SubscriptionInfo createFromParcel(Parcel parcel) {
        // The cast is needed because serializer() returns a raw KSerializer.
        return (SubscriptionInfo) serializer().deserialize(new Parcelizer.ParcelDecoder(parcel, 0));
    }

    public final KSerializer serializer() {
        return SubscriptionInfo$$serializer.INSTANCE;
    }

    @Override // android.os.Parcelable.Creator
    public final SubscriptionInfo[] newArray(int size) {
        // The returned array holds only nulls, and its length is the requested size.
        return new SubscriptionInfo[size];
    }
}
