/*
 * Carries one zip file's id, content Uri, file name, MIME type, added time and byte size, and can
 * be written to and rebuilt from a Parcel.
 */
package sg.weltevio.next.domain.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class LocalZipFile(
    val id: Long,
    val uri: Uri,
    val fileName: String,
    val mimeType: String,
    val dateAdded: Long,
    val size: Long
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // createFromParcel reads these six values in exactly this order; adding or reordering a
        // field here needs the matching change there.
        dest.writeLong(id)
        dest.writeParcelable(uri, flags)
        dest.writeString(fileName)
        dest.writeString(mimeType)
        dest.writeLong(dateAdded)
        dest.writeLong(size)
    }

    class Creator : Parcelable.Creator<LocalZipFile> {
        override fun createFromParcel(parcel: Parcel): LocalZipFile =
            LocalZipFile(
                id = parcel.readLong(),
                uri = parcel.readParcelable(LocalZipFile::class.java.classLoader)!!,
                fileName = parcel.readString()!!,
                mimeType = parcel.readString()!!,
                dateAdded = parcel.readLong(),
                size = parcel.readLong()
            )

        override fun newArray(size: Int): Array<LocalZipFile?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalZipFile> = Creator()
    }
}
