package net.melvirix.android.jade.models

import android.os.Parcel
import android.os.Parcelable

/**
 * value is reported back when the box is ticked; label is the text shown; an optional box need
 * not be ticked. Every parameter has a default, so a no-arg constructor exists.
 */
data class TosCheckbox(
        val value: String = "",
        val label: String? = null,
        val optional: Boolean = false
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(value)
        dest.writeString(label)
        dest.writeInt(if (optional) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TosCheckbox> {
            override fun createFromParcel(source: Parcel): TosCheckbox =
                    TosCheckbox(source.readString() ?: "", source.readString(), source.readInt() != 0)

            override fun newArray(size: Int): Array<TosCheckbox?> = arrayOfNulls(size)
        }
    }
}
