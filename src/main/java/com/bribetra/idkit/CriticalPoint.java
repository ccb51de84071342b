/*
 * Holds one critical point as raw narrow values and widens them to int on read; type code 1 means
 * core, 2 means delta, and any other code is neither.
 */
package com.bribetra.idkit;

public class CriticalPoint {
    private byte angle;
    private short x;
    private short y;
    private byte type;

    public CriticalPoint(byte angle, short x, short y, byte type) {
        this.angle = angle;
        this.x = x;
        this.y = y;
        this.type = type;
    }
    
    public boolean isDelta() {
        return type == 2;
    }

    public boolean isCore() {
        return type == 1;
    }
    
    public int getX() {
        return x;
    }
    
    public int getY() {
        return y;
    }
    
    public int getAngle256() {
        // The byte is signed, so -128 becomes 128 here.
        int a = angle;
        if (a < 0)
            a += 256;
        return a;
    }
    
    public int getAngle360() {
        return 360 * getAngle256() / 256;
    }
}
