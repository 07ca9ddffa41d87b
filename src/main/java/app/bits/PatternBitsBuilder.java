/*
 * Packs a list of segments into one bit vector of 12-bit values, written most significant bit
 * first. It takes the right value of the first segment, then the left value and, when present, the
 * right value of each later segment, in list order.
 */
package app.bits;

import java.util.List;

import bitvector.BitVector;

abstract class PatternBitsBuilder {
    static BitVector toBitmap(List pairs) {
        // Sizes the vector at two values per segment, less one for the first segment's unused
        // left, and less one more when the last segment has no right. For example, 3 segments with
        // a right on the last give 6 - 1 = 5 values, which is 60 bits.
        int charCount = pairs.size() << 1;
        // The list must hold at least one segment, and the first segment must have a right value.
        if (((Segment) pairs.get(pairs.size() - 1)).getRight() == null) {
            charCount -= 2;
        } else {
            charCount--;
        }
        // every character value takes 12 bits
        BitVector bitArray = new BitVector(charCount * 12);
        // bitIndex is shared by every loop below, so the values sit back to back with no gaps.
        int bitIndex = 0;
        int firstValue = ((Segment) pairs.get(0)).getRight().getValue();
        for (int bit = 11; bit >= 0; bit--) {
            // Only the low 12 bits of each value are written; any higher bits are dropped.
            if ((firstValue & (1 << bit)) != 0) {
                bitArray.setBit(bitIndex);
            }
            bitIndex++;
        }
        for (int index = 1; index < pairs.size(); index++) {
            Segment segment = (Segment) pairs.get(index);
            int leftValue = segment.getLeft().getValue();
            int leftBit = 11;
            while (leftBit >= 0) {
                if ((leftValue & (1 << leftBit)) != 0) {
                    bitArray.setBit(bitIndex);
                }
                leftBit--;
                bitIndex++;
            }
            if (segment.getRight() != null) {
                int rightValue = segment.getRight().getValue();
                for (int rightBit = 11; rightBit >= 0; rightBit--) {
                    if ((rightValue & (1 << rightBit)) != 0) {
                        bitArray.setBit(bitIndex);
                    }
                    bitIndex++;
                }
            }
        }
        return bitArray;
    }
}
