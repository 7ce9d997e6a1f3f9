package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** A model that travels in Bundles and Intents as its JSON. */
abstract class GsonParcelable : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(Gson().toJson(this))

    override fun describeContents() = 0
}

/** The Parcelable.Creator of a GsonParcelable class. */
inline fun <reified T : GsonParcelable> gsonCreator() = object : Parcelable.Creator<T> {
    override fun createFromParcel(parcel: Parcel): T = Gson().fromJson(parcel.readString(), T::class.java)
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
