/*
 * Tracks which phases a load uses as a bitmask, with bits 1, 2 and 4 for the three phases plus
 * mobile and flex flags, and a confidence out of 1000. The mask is either given to a constructor
 * or derived from observations. addObservation counts each distinct set of active phases and
 * clears the cached value. getValue rebuilds the mask and confidence from those counts on the next
 * read. The is/has queries and getPhaseString go through getValue, but getConfidence does not, so
 * after addObservation the confidence is stale until getValue has run.
 */
package com.brarano.base.persistence;

import java.util.HashMap;

public class PhaseType {
    private static final long SINGLE_P1 = 1;
    private static final long SINGLE_P2 = 2;
    private static final long SINGLE_P3 = 4;
    private static final long THREE_PHASE = SINGLE_P1 | SINGLE_P2 | SINGLE_P3;
    private static final long SINGLE_MOBILE = 8;
    private static final long FLEX_PHASE = 16;

    private HashMap<Long, Long> typeMap = new HashMap<>();

    private Long value = null;
    private Long confidence = 0L;

    public PhaseType() {
    }

    /**
     * Phases 1, 2 and 3 give a fixed single-phase mask with confidence 1000. Any other number
     * leaves value null, so the first getValue computes 0 from the empty map.
     */
    public PhaseType(long phase) {
        switch ((int) phase) {
            case 1:
                this.value = SINGLE_P1;
                this.confidence = 1000L;
                break;
            case 2:
                this.value = SINGLE_P2;
                this.confidence = 1000L;
                break;
            case 3:
                this.value = SINGLE_P3;
                this.confidence = 1000L;
                break;
            default:
                break;
        }
    }

    public PhaseType(Long value, Long confidence) {
        this.value = value;
        this.confidence = confidence;
    }

    /**
     * Reads only phases[0] to phases[2], so the array needs at least three entries. With no
     * positive entry it returns false and keeps the cache. Otherwise the cache is cleared, which
     * also drops any mask given to a constructor.
     */
    public boolean addObservation(long[] phases) {
        Long v = 0L;
        if (phases[0] > 0) {
            v |= SINGLE_P1;
        }
        if (phases[1] > 0) {
            v |= SINGLE_P2;
        }
        if (phases[2] > 0) {
            v |= SINGLE_P3;
        }
        if (v == 0) return false;
        if (typeMap.get(v) == null) {
            typeMap.put(v, 1L);
        } else {
            typeMap.put(v, typeMap.get(v) + 1L);
        }
        this.value = null;
        return true;
    }

    public long getValue() {
        if (this.value == null) {
            long valid = 0;
            long count = 0;
            long phaseType = 0L;
            for (Long type : typeMap.keySet()) {
                if (typeMap.get(type) >= 1) {
                    // Adds the mobile flag when the mask built so far and the next key are both
                    // single-phase. For example, keys 1 then 2 give 1, then 1|8|2 = 11. FLEX_PHASE
                    // is never set here, only through the two-argument constructor.
                    if (phaseType != 0 && isSinglePhase(phaseType) && isSinglePhase(type)) {
                        phaseType |= SINGLE_MOBILE;
                    }
                    phaseType |= type;
                    valid += typeMap.get(type);
                }
                count += typeMap.get(type);
            }
            // Every stored count is at least 1, so valid equals count and confidence is
            // count*1000/max(3,count). One observation gives 333, two give 666, three or more give
            // 1000, and an empty map gives 0.
            this.confidence = count == 0 ? 0L : ((valid * 1000L) / Math.max(3L, count));
            this.value = phaseType;
        }
        return this.value;
    }

    public long getConfidence() {
        return (confidence == null) ? 0L : confidence;
    }

    private boolean isSinglePhase(long val) {
        long x = (val & THREE_PHASE);
        if (x == SINGLE_P1 || x == SINGLE_P2 || x == SINGLE_P3) {
            return true;
        }
        return false;
    }

    public boolean isSinglePhase() {
        long x = (getValue() & THREE_PHASE);
        if (x == SINGLE_P1 || x == SINGLE_P2 || x == SINGLE_P3) {
            return true;
        }
        return false;
    }

    public boolean isThreePhase() {
        return ((getValue() & THREE_PHASE) == THREE_PHASE) && !isMobilePhase();
    }

    public boolean isFlexPhase() {
        if ((getValue() & FLEX_PHASE) != 0) {
            return true;
        }
        return false;
    }

    public boolean isMobilePhase() {
        if ((getValue() & SINGLE_MOBILE) != 0) {
            return true;
        }
        return false;
    }

    public boolean hasPhase(long phase) {
        switch ((int) phase) {
            case 1:
                return ((getValue() & SINGLE_P1) != 0);
            case 2:
                return ((getValue() & SINGLE_P2) != 0);
            case 3:
                return ((getValue() & SINGLE_P3) != 0);
            default:
                return false;
        }
    }

    public String getPhaseString() {
        String result = "";
        // A mask with the mobile flag is never three-phase: value 15 prints L123-MOBILE, value 7
        // prints ALL, and 0 prints just L.
        if (!isThreePhase()) {
            result = "L";
            for (long p = 1; p <= 3; p++) {
                if (hasPhase(p)) {
                    result += p;
                }

            }
        } else {
            result = "ALL";
        }
        if (isFlexPhase()) {
            result += "-FLEX";
        }
        if (isMobilePhase()) {
            result += "-MOBILE";
        }
        return result;
    }

    @Override
    public String toString() {
        return "phase: " + getPhaseString() + " confidence: " + getConfidence();
    }

}
