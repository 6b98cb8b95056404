// Stand-in for the ANT radio library's ExtendedAssignment: only what this plugin calls.
package com.dsi.ant.message;

public final class ExtendedAssignment {
    private final int mFlags;

    public ExtendedAssignment() { this(0); }

    public ExtendedAssignment(int flags) { mFlags = flags & 0xFF; }

    public int getFlagsByte() { return mFlags; }

    @Override
    public String toString() { return "Extended assignment=" + MessageUtils.getHexString(mFlags); }
}
