/*
 * Static helpers that derive rates, widths and coefficients from a single input. Most of them fall
 * back to a fixed default when the input is zero or negative. computeSteps and computeSpan also
 * depend on whether the model's shared array is present.
 */
package unnamed;

public class FreqMath {
    public static final boolean FLAG = false;

    public static final double MIN_RATE = 5e-03;

    public static final double[] PRESETS = new double[5];
    static {
        int index = 0;
        PRESETS[index++] = 0.0075;
        PRESETS[index++] = 0.00625;
        PRESETS[index++] = 0.005;
        PRESETS[index++] = 0.00375;
        PRESETS[index++] = 0.0025;
    }

    public static double computeGain(double n1) {
        // For example, an input of 0.32 gives a step of 0.02, and times 20 that is 0.4; results
        // are capped at 1.
        return Math.min(1, 20 * computeStep(n1));
    }

    public static double computeDamping(double n1) {
        return (n1 > 0) ? 0.4 * n1 : 0.05d;
    }

    public static double[] defaultValues() {
        return new double[] { 0.01 };
    }

    public static double computeWidth(double n1) {
        return (n1 > 0) ? 2.0 * Constants.aj * n1 : 2;
    }

    public static double computeRatio(double n1) {
        return (n1 > 0) ? 0.8 * n1 : 0;
    }

    public static double computeOffset(double n1) {
        return (n1 > 0) ? 1.3 * n1 : Constants.u;
    }

    public static double computeStep(double d1) {
        // The step is one sixteenth of the input but never below MIN_RATE: 0.16 gives 0.01, 0.04
        // gives 0.0025, which is raised to 0.005, and zero or a negative input gives 0.005.
        return Math.max((d1 > 0) ? d1 / 16 : MIN_RATE, MIN_RATE);
    }

    public static double[] computeSteps(double n1) {
        int[] array = AbstractModel.getSharedArray();
        double[] a1;

        // A single computed step is returned only when the input is positive and the shared array
        // exists; otherwise the PRESETS array itself is returned, not a copy.
        if (n1 > 0) {
            a1 = new double[1];
            a1[0] = computeStep(n1);
            if (array != null) {
                return a1;
            }
        }

        a1 = PRESETS;
        return a1;
    }

    public static double computeSpan(double n1, boolean b) {
        int[] array = AbstractModel.getSharedArray();
        double n3 = computeWidth(n1);
        double n4;

        if (n1 > 0) {
            n4 = n1 * 8;
            if (array != null) {
                return n4;
            }
        }

        // This line is reached when the input is not positive or the shared array is null; the
        // width is then divided by 8 when b is true.
        n4 = n3 / ((b) ? 8 : 1);
        return n4;
    }

    public static double computeScaled(double n1) {
        return 10 * (n1 * 2);
    }

    public static double doubleValue(double a) {
        return a * 2;
    }

    public static double computeCoefficient(double a1, double a2) {
        double a3 = computeStep(a1);
        // The result is 2π times a1 over the step, times a2 over the step; for example, a1 = 0.16
        // gives a step of 0.01, so the result is 2π·16·100·a2.
        return 6.283185307179586 * a1 / a3 * (a2 / a3);
    }

    public static double computeLowCoefficient(double a1, double a2) {
        return 0.1 * computeCoefficient(a1, a2);
    }

    public static double computeHighCoefficient(double a1, double a2) {
        return 0.8 * computeCoefficient(a1, a2);
    }
}
