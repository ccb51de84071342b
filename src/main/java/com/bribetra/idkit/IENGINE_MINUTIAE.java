/*
 * JNA mapping of a native minutia; MinutiaPoint.convert fills one from its own fields.
 */
package com.bribetra.idkit;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class IENGINE_MINUTIAE extends Structure {
    public byte angle;
    public short x;
    public short y;
    public byte type;
    public byte quality;
    
    /**
     * The listed order sets the native field layout.
     */
    @Override
    protected List getFieldOrder() {
        return Arrays.asList("angle", "x", "y", "type", "quality");
    }
}
