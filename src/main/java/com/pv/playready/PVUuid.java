/*
 * Holds a 16-byte identifier split into a 32-bit field, two 16-bit fields and eight single bytes,
 * and converts it to and from a raw byte array or a base64 string. In the array the first three
 * fields use little-endian byte order, and the last eight bytes are copied in order. Decoding runs
 * from string to bytes through base64Decode, then from bytes to fields through
 * getPVUuidFromByteArray. Every failure along that path yields null rather than an exception.
 */
package com.pv.playready;

import java.lang.reflect.Method;

public class PVUuid {

    /**
     * Only the low 32 bits are written to or read from the array, and toByteArray drops any higher
     * bits.
     */
    public long    data1;
    /**
     * char serves here as an unsigned 16-bit field.
     */
    public char    data2;
    public char    data3;
    /**
     * Each char holds one byte value, and only its low 8 bits reach the array.
     */
    public char    data4[];

    public static final int BYTES_IN_UUID_ARRAY = 8;

    public PVUuid() {
        data1 = 0;
        data2 = 0;
        data3 = 0;
        data4 = new char[BYTES_IN_UUID_ARRAY];
    }

    public static int sizeInByte() {
        return 16;
    }

    /**
     * data1 to data3 are written little-endian: data1 0x04030201 gives bytes 01 02 03 04, and
     * data2 0x0605 gives 05 06. If data4 is null or shorter than 8, the remaining bytes stay 0.
     */
    public byte[] toByteArray() {
        byte[] retByteArray = new byte[sizeInByte()];

        // for the first four bytes
        retByteArray[0] = (byte)(data1 & 0xff);
        retByteArray[1] = (byte)((data1 & 0xff00) >> 8);
        retByteArray[2] = (byte)((data1 & 0xff0000) >> 16);
        retByteArray[3] = (byte)((data1 & 0xff000000L) >> 24);

        // for the 5th and 6th bytes
        retByteArray[4] = (byte)(data2 & 0xff);
        retByteArray[5] = (byte)((data2 & 0xff00) >> 8);

        // for the 7th and 8th bytes
        retByteArray[6] = (byte)(data3 & 0xff);
        retByteArray[7] = (byte)((data3 & 0xff00) >> 8);

        // for eight remaining bytes
        if (data4 != null) {
            for(int i = 0; i < BYTES_IN_UUID_ARRAY; i++) {
                if (i < data4.length) {
                    retByteArray[i + BYTES_IN_UUID_ARRAY] = (byte)(data4[i] & 0xff);
                } else {
                    break; // break from the for loop
                }
            }
        }

        return retByteArray;
    }

    public static PVUuid getPVUuidFromBase64EncodedString(String aEncodedString) {
        PVUuid resultUuid = null;

        if (aEncodedString != null) {
            byte[] byteValue = base64Decode(aEncodedString);
            if (byteValue != null) {
                resultUuid = getPVUuidFromByteArray(byteValue);
            }
        }

        return resultUuid;
    }

    public static PVUuid getPVUuidFromByteArray(byte[] aByteArray) {
        PVUuid resultUuid = null;

        // Null or any length other than 16 returns null. Each byte is masked with 0xff so negative
        // Java bytes do not sign-extend, and bytes 01 02 03 04 rebuild data1 as 0x04030201.
        if ((aByteArray != null) && (aByteArray.length == sizeInByte())) {
            resultUuid = new PVUuid();

            resultUuid.data1 = (aByteArray[3] & 0xff);
            resultUuid.data1 = (resultUuid.data1 << 8 | (aByteArray[2] & 0xff));
            resultUuid.data1 = (resultUuid.data1 << 8 | (aByteArray[1] & 0xff));
            resultUuid.data1 = (resultUuid.data1 << 8 | (aByteArray[0] & 0xff));
            resultUuid.data2 = (char)(aByteArray[5] & 0xff);
            resultUuid.data2 = (char)(resultUuid.data2 << 8 | (aByteArray[4] & 0xff));
            resultUuid.data3 = (char)(aByteArray[7] & 0xff);
            resultUuid.data3 = (char)(resultUuid.data3 << 8 | (aByteArray[6] & 0xff));

            // for eight remaining bytes
            for(int i = 0; i < BYTES_IN_UUID_ARRAY; i++) {
                    resultUuid.data4[i] = (char)(aByteArray[i + BYTES_IN_UUID_ARRAY] & 0xff);
            }
        }

        return resultUuid;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static byte[] base64Decode(String aEncodedString) {
        byte[] ret = null;

        if (aEncodedString == null) {
            ret = null;
        } else {
            // android.util.Base64 is looked up through reflection
            try {
                // The class is looked up by name, so if android.util.Base64 or its decode(String,
                // int) method is absent, the lookup throws and null is returned.
                Class requestedClass = Class.forName("android.util.Base64");
                if (requestedClass == null) {
                    ret = null;
                } else {
                    Class[] argClasses = new Class[2];
                    argClasses[0] = String.class;
                    argClasses[1] = int.class;
                    Method requestedMethod = requestedClass.getMethod("decode", argClasses);
                    if (requestedMethod == null) {
                        ret = null;
                    } else {
                        Object[] argObjects = new Object[2];
                        argObjects[0] = aEncodedString;
                        // Flag 0 is Base64.DEFAULT. If decode rejects malformed input, its
                        // exception reaches the catch wrapped by invoke, and null is returned.
                        argObjects[1] = new Integer(0);
                        byte[] object = (byte[])requestedMethod.invoke(null, argObjects);
                        ret = object;
                    }
                }
            } catch (Exception e) {
                // decoding failed, null is returned
            }
        }

        return ret;
    }
}
