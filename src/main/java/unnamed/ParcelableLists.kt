/*
 * The typed read of the picker's "selectedItems" list, for API 33 and up.
 */
package unnamed

import android.os.Bundle
import android.os.Parcelable
import java.util.ArrayList

object ParcelableLists {
    fun readSelectedItems(bundle: Bundle): ArrayList<*>? = bundle.getParcelableArrayList("selectedItems", Parcelable::class.java)
}
