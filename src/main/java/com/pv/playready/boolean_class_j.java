package com.pv.playready;

import java.io.Serializable;

/**
 * Wraps a boolean value passed between Java and native code through JNI.
 */
public class boolean_class_j implements Serializable {
    /**
     * A mutable field so native code can write a result back into the caller's object.
     */
    public boolean Value;

    public boolean_class_j(boolean value) {
          Value = value;
     }
}
