/*
 * JNA mapping of a native critical point, with the same four fields as CriticalPoint.
 */
package com.bribetra.idkit;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class IENGINE_CRITICAL_POINT extends Structure {
    public byte angle;
    public short x;
    public short y;
    public byte type;
    
    /**
     * The listed order sets the native memory layout.
     */
    @Override
    protected List getFieldOrder() {
        return Arrays.asList("angle", "x", "y", "type");
    }
}
