package com.pv.playready;

import java.io.Serializable;

/**
 * Wraps an int value passed between Java and native code through JNI.
 */
public class int32_class_j implements Serializable {

	/**
	 * Mutable so native code can set the value in place as an output parameter.
	 */
	public int Value;

    public int32_class_j(int value) {
          Value = value;
     }
}
