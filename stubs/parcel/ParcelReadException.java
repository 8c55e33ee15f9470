/*
 * Stand-in for the Parcel reader's failure: a malformed field or header.
 */
package parcel;

import android.os.Parcel;

public class ParcelReadException extends RuntimeException {
    public ParcelReadException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
