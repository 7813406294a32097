package com.cyvelor.io.type;

import android.os.Parcelable;

/**
 * A data type that can travel in a Parcel, as the result of a screen's background load.
 */
public interface BaseParcelType extends BaseDataType, Parcelable {
}
