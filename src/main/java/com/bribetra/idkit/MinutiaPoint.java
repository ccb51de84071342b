/*
 * Immutable minutia value that keeps the raw byte and short fields and exposes them widened to
 * int. It compares by all five fields and copies itself into the JNA structure IENGINE_MINUTIAE
 * through convert.
 */
package com.bribetra.idkit;

public class MinutiaPoint {
    private final byte angle;
    private final short x;
    private final short y;
    private final byte type;
    private final byte quality;

    public MinutiaPoint(byte angle, short x, short y, byte type, byte quality) {
        this.angle = angle;
        this.x = x;
        this.y = y;
        this.type = type;
        this.quality = quality;
    }
    
    public boolean isBifurcation() {
        return type == 0;
    }

    /**
     * Any nonzero type counts as an ending, so exactly one of these two tests holds.
     */
    public boolean isEnding() {
        return type != 0;
    }

    public int getX() {
        return x;
    }
    
    public int getY() {
        return y;
    }
    
    /**
     * Reads the signed byte as unsigned 0 to 255, so -64 becomes 192.
     */
    public int getAngle256() {
        int a = angle;
        if (a < 0)
            a += 256;
        return a;
    }
    
    /**
     * Integer division truncates: 192 gives 270, and 255 gives 358.
     */
    public int getAngle360() {
        return 360 * getAngle256() / 256;
    }
    
    public int getQuality() {
        return quality;
    }

    @Override
    public String toString() {
        return "MinutiaPoint{" + "angle=" + angle + ", x=" + x + ", y=" + y + ", type=" + type + ", quality=" + quality + '}';
    }
    
    /**
     * Every instance returns the same value, so equal points still hash alike.
     */
    @Override
    public int hashCode() {
        return 5;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final MinutiaPoint other = (MinutiaPoint) obj;
        if (this.angle != other.angle)
            return false;
        if (this.x != other.x)
            return false;
        if (this.y != other.y)
            return false;
        if (this.type != other.type)
            return false;
        if (this.quality != other.quality)
            return false;
        return true;
    }
    
    /**
     * Each call returns a new, separate structure, so later changes to it do not affect this
     * point.
     */
    public IENGINE_MINUTIAE convert() {
        IENGINE_MINUTIAE point = new IENGINE_MINUTIAE();
        point.angle = this.angle;
        point.type = this.type;
        point.x = this.x;
        point.y = this.y;
        point.quality = this.quality;
        return point;
    }
}
