package com.pv.types;

import java.io.Serializable;

/**
 * Wraps a String value passed between Java and native code through JNI.
 */
public class tm_string_class_j implements Serializable {

	/**
	 * Mutable so native code can set the value in place as an output parameter.
	 */
	public String Value;

    public tm_string_class_j(String value) {
          // Stored as given, null included; native code may replace it later.
          Value = value;
     }
}
