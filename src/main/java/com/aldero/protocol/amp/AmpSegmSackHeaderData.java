/*
 * Plain data holder for SACK header fields; the constructor stores the caller's bitmap array
 * itself, not a copy.
 */
package com.aldero.protocol.amp;

public class AmpSegmSackHeaderData
{
    public byte[] sackBmp;
    public byte sackLen;
    public boolean sackForACK;

    public AmpSegmSackHeaderData()
    {
    }

    public AmpSegmSackHeaderData(byte[] sackBmp, byte sackLen, boolean sackForACK)
    {
        this.sackBmp = sackBmp;
        this.sackLen = sackLen;
        this.sackForACK = sackForACK;
    }
}
