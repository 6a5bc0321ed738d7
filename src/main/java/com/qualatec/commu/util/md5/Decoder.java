/*
 * Generic decoding contract that takes and returns Object, with failures reported as Commons Codec
 * DecoderException.
 */
package com.qualatec.commu.util.md5;

import org.apache.commons.codec.DecoderException;

public interface Decoder {
	  public Object decode(Object object) throws DecoderException;
}
