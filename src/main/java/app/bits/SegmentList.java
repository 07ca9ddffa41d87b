/*
 * Holds a copied list of segments together with a width and an ordered flag; equality and hashing
 * use the segments and the flag but not the width.
 */
package app.bits;

import java.util.ArrayList;
import java.util.List;

final class SegmentList {
    private final List segments;

    private final int width;

    private final boolean ordered;

    SegmentList(List segments, int width, boolean ordered) {
        // Copying here means later changes to the caller's list do not reach this object.
        this.segments = new ArrayList(segments);
        this.width = width;
        this.ordered = ordered;
    }

    List getSegments() {
        return this.segments;
    }

    int getWidth() {
        return this.width;
    }

    /**
     * Compares only the segment lists, so, unlike equals, it ignores the ordered flag.
     */
    boolean matchesSegments(List list) {
        return this.segments.equals(list);
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (!(obj instanceof SegmentList)) {
            return false;
        }
        SegmentList segmentList = (SegmentList) obj;
        return this.segments.equals(segmentList.segments) && this.ordered == segmentList.ordered;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Built from the same two parts as equals, so equal objects hash alike.
        return this.segments.hashCode() ^ Boolean.valueOf(this.ordered).hashCode();
    }

    @Override // java.lang.Object
    public String toString() {
        return "{ " + this.segments + " }";
    }
}
