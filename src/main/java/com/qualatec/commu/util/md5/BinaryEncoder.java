/*
 * Byte-array encoding contract built on the generic Encoder, with failures reported as Commons
 * Codec EncoderException.
 */
package com.qualatec.commu.util.md5;

import org.apache.commons.codec.EncoderException;

public interface BinaryEncoder extends Encoder {
    public byte[] encode(byte[] source) throws EncoderException;
}
