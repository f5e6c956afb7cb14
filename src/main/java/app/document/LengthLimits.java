package app.document;

import java.util.Map;

public abstract class LengthLimits {
    /**
     * Fills limits with Integer values minL2, minL3, maxL2 and maxL3, and returns the same map.
     * incarType must be non-null. Every cast truncates.
     */
    static public Map computeLimits(int maxPressure, int minPressure, int recPressure, Map limits, String incarType) {
        int minL2val, minL3val;
        int maxL2val, maxL3val;

        minL2val = (int)(0.85 * recPressure);
        if (minL2val >= minPressure)
            minL2val = (int)(0.95 * minPressure);

        // Floor of 35. For example, recPressure 20 gives 17, which is raised to 35 and then forces minL3
        // to 30.
        if (minL2val < 35) minL2val = 35;

        minL3val = (int)(0.75 * recPressure);
        if (minL3val >= minL2val)
            minL3val = (int)(0.95 * minL2val);

        if (minL2val <= 35)
            minL3val = 30;

        maxL2val = (int)(1.35 * recPressure);
        if (maxL2val <= maxPressure)
            maxL2val = (int)(1.05 * maxPressure);

        // the upper caps depend on the in-car type
        if (incarType.equals("FT")) {
            if (maxL2val > 345) maxL2val = 345;
        }
        else if (incarType.equals("FT2")) {
            if (maxL2val > 795) maxL2val = 795;
        }
        else {
            if (maxL2val > 595) maxL2val = 595;
        }

        // maxL3 starts at least 5% above maxL2, and each type's maxL3 cap sits 5 above its
        // maxL2 cap.
        maxL3val = (int)(1.45 * recPressure);
        if (maxL3val <= maxL2val)
            maxL3val = (int)(1.05 * maxL2val);
        if (incarType.equals("FT")) {
            if (maxL3val > 350) maxL3val = 350;
        }
        else if (incarType.equals("FT2")) {
            if (maxL3val > 800) maxL3val = 800;
        }
        else {
            if (maxL3val > 600) maxL3val = 600;
        }

        limits.put("minL2", minL2val);
        limits.put("minL3", minL3val);
        limits.put("maxL2", maxL2val);
        limits.put("maxL3", maxL3val);
        return limits;
    }

}
