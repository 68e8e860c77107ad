package com.pv.types;

import com.pv.playready.int32_class_j;

/**
 * The int out-parameter of the twonky-jni bindings: the same holder as {@link int32_class_j},
 * under the class name their native signatures use.
 */
public class tm_int32_class_j extends int32_class_j {

    public tm_int32_class_j(int value) {
        // The inherited holder keeps the value; this class adds no state.
        super(value);
    }
}
