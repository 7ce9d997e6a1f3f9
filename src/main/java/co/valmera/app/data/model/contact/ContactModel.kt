package co.valmera.app.data.model.contact

import android.os.Parcel
import android.os.Parcelable

/** A contact picked from the device, or one the server sends back as not added. */
class ContactModel(val name: String, val mobile: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(mobile)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ContactModel> {
            override fun createFromParcel(parcel: Parcel) = ContactModel(parcel.readString()!!, parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<ContactModel>(size)
        }
    }
}
