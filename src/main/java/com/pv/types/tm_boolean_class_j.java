package com.pv.types;

import com.pv.playready.boolean_class_j;

/**
 * The boolean out-parameter of the twonky-jni bindings: the same holder as
 * {@link boolean_class_j}, under the class name their native signatures use.
 */
public class tm_boolean_class_j extends boolean_class_j {

    public tm_boolean_class_j(boolean value) {
        // The inherited holder keeps the value; this class adds no state.
        super(value);
    }
}
