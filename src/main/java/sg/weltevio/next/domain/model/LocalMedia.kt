/*
 * Describes one media item by id, content Uri, file name, MIME type, added time and byte size, and
 * lets it travel inside a Parcel.
 */
package sg.weltevio.next.domain.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class LocalMedia(
    val id: Long,
    val uri: Uri,
    val fileName: String,
    val mimeType: String,
    val dateAdded: Long,
    val size: Long
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // createFromParcel reads the fields back in this same order, so a change to one side needs
        // the same change on the other.
        dest.writeLong(id)
        dest.writeParcelable(uri, flags)
        dest.writeString(fileName)
        dest.writeString(mimeType)
        dest.writeLong(dateAdded)
        dest.writeLong(size)
    }

    class Creator : Parcelable.Creator<LocalMedia> {
        override fun createFromParcel(parcel: Parcel): LocalMedia =
            LocalMedia(
                id = parcel.readLong(),
                uri = parcel.readParcelable(LocalMedia::class.java.classLoader)!!,
                fileName = parcel.readString()!!,
                mimeType = parcel.readString()!!,
                dateAdded = parcel.readLong(),
                size = parcel.readLong()
            )

        override fun newArray(size: Int): Array<LocalMedia?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalMedia> = Creator()
    }
}
