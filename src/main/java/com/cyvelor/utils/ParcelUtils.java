/*
 * Writes nullable strings, byte arrays and dates to a Parcel and reads them back. Strings and byte
 * arrays are preceded by an int flag, with 0 meaning null, and dates are stored as a long where 0
 * means null. Each read must be called in the same order as its matching write, because every call
 * consumes the flag it expects.
 */
package com.cyvelor.utils;

import android.os.Parcel;

import java.util.Date;

public class ParcelUtils {
    public static int STRING_PREFIX = 11;
    public static int OBJECT_PREFIX = 21;
    public static int BYTE_ARRAY_PREFIX = 31;
    
    
    public static void writeStringToParcel(Parcel dest, String value) {
        if(value != null) {
            dest.writeInt(STRING_PREFIX);
            dest.writeString(value);
        } else {
            dest.writeInt(0);
        }
    }
    
    public static String readStringFromParcel(Parcel source) {
        String value = null;
        int flag = source.readInt();
        if(flag == STRING_PREFIX) {
            value = source.readString();
        }    
        return value;
    }

    public static void writeByteArrayToParcel(Parcel dest, byte[] value) {
        // An empty array is written like null, so it reads back as null rather than as a
        // zero-length array.
        if(value != null && value.length > 0) {
            dest.writeInt(BYTE_ARRAY_PREFIX);
            dest.writeInt(value.length);
            dest.writeByteArray(value);            
        } else {
            dest.writeInt(0);
        }
    }
    
    public static byte[] readByteArraysFromParcel(Parcel source) {
        byte[] value = null;
        int flag = source.readInt();
        if(flag == BYTE_ARRAY_PREFIX) {
            int len = source.readInt();
            value = new byte[len];
            // The array is sized from the stored length so that readByteArray gets an array of the
            // length that was written.
            source.readByteArray(value);
        }    
        return value;
    }
    
    
    public static void writeDateToParcel(Parcel dest, Date date) {
        if(date != null) {
            dest.writeLong(date.getTime());
        } else {
            dest.writeLong(0l);
        }
    }
    
    public static Date readDateFromParcel(Parcel source) {
        Date date = null;
        long time = source.readLong();
        // Every time of zero or less reads back as null, so the epoch or earlier dates do not
        // survive the round trip.
        if(time > 0) {
            date = new Date(time);
        }
        return date;
    }
}
