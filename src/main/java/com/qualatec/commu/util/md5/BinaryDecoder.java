/*
 * Byte-array decoding contract built on the generic Decoder, with failures reported as Commons
 * Codec DecoderException.
 */
package com.qualatec.commu.util.md5;

import org.apache.commons.codec.DecoderException;

public interface BinaryDecoder extends Decoder {
    public byte[] decode(byte[] source) throws DecoderException;
}
