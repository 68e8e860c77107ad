package com.pv.types;

import com.pv.playready.int64_class_j;

/**
 * The long out-parameter of the twonky-jni bindings: the same holder as {@link int64_class_j},
 * under the class name their native signatures use.
 */
public class tm_int64_class_j extends int64_class_j {

    public tm_int64_class_j(long value) {
        // The inherited holder keeps the value; this class adds no state.
        super(value);
    }
}
