/*
 * Generic encoding contract that takes and returns Object, with failures reported as Commons Codec
 * EncoderException.
 */
package com.qualatec.commu.util.md5;

import org.apache.commons.codec.EncoderException;

public interface Encoder {
    public Object encode(Object object) throws EncoderException;
}
