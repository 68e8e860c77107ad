package com.pv.playready;

import java.io.Serializable;

/**
 * Wraps a long value passed between Java and native code through JNI.
 */
public class int64_class_j  implements Serializable {

	/**
	 * Mutable so native code can set the value in place as an output parameter.
	 */
	public long Value;

    public int64_class_j(long value) {
          Value = value;
     }

}
