/*
 * Wraps a provider list so it reads as a List by delegation and can cross a Parcel through
 * Parcelizer's list helpers.
 */
package com.belnovo.diodos.core.model

import android.os.Parcel
import android.os.Parcelable

import com.belnovo.diodos.core.util.Parcelizer

/** Read-only list of providers that can be passed through a Parcel. */
class ProviderList(private val list: List<Provider>) : List<Provider> by list, Parcelable {
  override fun describeContents(): Int = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    Parcelizer.writeToParcelSlice(this, parcel, flags)
  }

  companion object CREATOR : Parcelable.Creator<ProviderList> {
    override fun createFromParcel(parcel: Parcel): ProviderList {
      // Elements are rebuilt with Provider.CREATOR and wrapped in a new ProviderList.
      return ProviderList(Parcelizer.createListFromParcelSlice(Provider.CREATOR, parcel, 20))
    }

    override fun newArray(size: Int): Array<ProviderList?> = arrayOfNulls(size)
  }
}
