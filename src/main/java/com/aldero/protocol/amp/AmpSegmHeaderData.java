/*
 * Plain data holder for one segment header: total message size, segment id, and flags for the last
 * segment and a SACK request.
 */
package com.aldero.protocol.amp;

public class AmpSegmHeaderData
{
    public int msgSize;
    public int segmentId;
    public boolean lastSegm;
    public boolean sackReq;

    public AmpSegmHeaderData()
    {
    }

    public AmpSegmHeaderData(int msgSize, int segmentId, boolean lastSegm, boolean sackReq)
    {
        this.msgSize = msgSize;
        this.segmentId = segmentId;
        this.lastSegm = lastSegm;
        this.sackReq = sackReq;
    }
}
