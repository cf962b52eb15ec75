package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import algo.detection.IRvMeanSquareFitter;
import settings.RvAlgoSettings;
import util.gen.RvUtilStatistics;

public abstract class AbstractModel implements Model {
    protected double rate;
    protected double maxDistance = Double.POSITIVE_INFINITY;
    protected double[] startValues;
    protected double[] targets;
    protected double offset;
    protected double[][] matrix;
    protected int dimension;
    protected int count;
    protected Histogram info;
    private static int[] sharedArray;

    static {
        // Decodes the string table used for the keys of the text form.
        String[] table = new String[22];
        int[] marker = new int[5];
        int filled = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0010';
        int position = -1;
        setSharedArray(marker);
        decode: while (true) {
            int key = 25;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int currentKey = key;
                int done = charCount <= 1 ? 0 : 1;
                while (true) {
                    if (done != 0) {
                        if (charCount <= pos) {
                            String value = new String(chars).intern();
                            switch (currentMode) {
                                case 0:
                                    table[filled++] = value;
                                    if ((position += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(position);
                                        break;
                                    }
                                    strings = table;
                                    break decode;
                                default:
                                    table[filled++] = value;
                                    if ((position += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(position);
                                        continue decode;
                                    }
                                    data = "";
                                    dataLength = ""
                                            .length();
                                    chunkLength = '\u000e';
                                    position = -1;
                                    break;
                            }
                            key = 72;
                            position++;
                            chunk = data.substring(position, position + chunkLength);
                            mode = 0;
                            break;
                        }
                        done = 0;
                        continue;
                    }
                    int target = pos;
                    while (true) {
                        int salt;
                        switch (pos % 7) {
                            case 0:
                                salt = 20;
                                break;
                            case 1:
                                salt = 42;
                                break;
                            case 2:
                                salt = 59;
                                break;
                            case 3:
                                salt = 6;
                                break;
                            case 4:
                                salt = 46;
                                break;
                            case 5:
                                salt = 15;
                                break;
                            default:
                                salt = 122;
                                break;
                        }
                        chars[target] = (char) (chars[target] ^ (currentKey ^ salt));
                        pos++;
                        if (currentKey != 0) {
                            done = 1;
                            break;
                        }
                        target = currentKey;
                    }
                }
            }
        }
    }

    public abstract int getType();

    /** The number of points of the last fit (001 getNbPoints). */
    @Override
    public int getIndex() {
        return dimension;
    }

    /** The mean square distance of the points to the model after the last fit (001 getScore). */
    @Override
    public double getResidual() {
        return maxDistance;
    }

    /** The root mean square distance of the last fit (001 getRMS). */
    public double getError() {
        return Math.sqrt(maxDistance);
    }

    /** Values derived from the parameters, computed once for the distance evaluations; none by default. */
    protected double[] computeStarts(double[] parameters) {
        return null;
    }

    /** Adds the squared distance of a point to the scores and its part of the Gauss-Newton matrix. */
    protected void fit(CloudPoint item, double[] parameters, double[] support, List<Double> scores, double[][] normal) {
        double[] g = new double[parameters.length];
        double r = residualOf(item.getX(), item.getY(), item.getZ(), parameters, support, g);
        scores.add(r * r);
        for (int i = 0; i < g.length; i++) {
            for (int j = 0; j < g.length; j++) {
                normal[i][j] += 2 * g[i] * g[j];
            }
        }
    }

    /** The signed distance of a point to the model; {@code partials} (may be null) receives its derivatives. */
    private double residualOf(double x, double y, double z, double[] parameters, double[] support, double[] partials) {
        double d = distanceTo(x, y, z, parameters, support);
        if (partials != null) {
            for (int i = 0; i < partials.length; i++) {
                partials[i] = partialDerivative(i, x, y, z, parameters, support, d);
            }
        }
        return radialError(x, y, z, parameters, support, d);
    }

    /**
     * Takes the results of a fit from the squared distances of the points ({@code active}, may be null:
     * those marked 1 count) and the Gauss-Newton matrix, as 001 IRvMeanSquareFitter.calculateMeanSquareFitResults:
     * the sum (rate), the mean (maxDistance), the point count (dimension), the outliers (count), the distance
     * histogram (info), the standard deviation (offset), the matrix and the uncertainties (startValues).
     */
    protected void applyResults(List<Double> scores, short[] active, double[][] normal) {
        if (scores == null || scores.isEmpty()) {
            return;
        }
        double[] values = new double[scores.size()];
        double sum = 0;
        int n = 0;
        int outliers = 0;
        Histogram histogram = new Histogram(100, IRvMeanSquareFitter.distanceHistoStep, 0.);
        for (int i = 0; i < values.length; i++) {
            values[i] = scores.get(i);
            if (active == null || active[i] == 1) {
                sum += values[i];
                n++;
                if (values[i] > RvAlgoSettings.acceptableFitScore) {
                    outliers++;
                }
                histogram.add(Math.sqrt(values[i]));
            }
        }
        rate = sum;
        maxDistance = sum / n;
        dimension = n;
        count = outliers;
        info = histogram;
        offset = RvUtilStatistics.getStandardDeviation(values, active);
        setMatrix(normal);
        try {
            Jama.Matrix inverse = new Jama.Matrix(normal).inverse();
            for (int i = 0; i < normal.length; i++) {
                startValues[i] = offset * Math.sqrt(inverse.get(i, i));
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Fits the parameters to the points by Levenberg-Marquardt as 001 IRvMeanSquareFitter.methodeLevenbergMarquardt,
     * starting from the targets; only the points marked 1 in {@code active} count (all when null); {@code scores}
     * (may be null) receives the squared distance of each point at the last parameters tried (-1 when inactive).
     */
    @Override
    public void fitItems(List<CloudPoint> items, short[] active, double[] scores) {
        if (items == null || items.isEmpty() || targets == null) {
            return;
        }
        int m = targets.length;
        double[] params = targets.clone();
        double f = sumOfSquares(items, active, scores, params);
        double lambda = IRvMeanSquareFitter.dLambdaInitial;
        double[] g = new double[m];
        double[][] h = new double[m][m];
        boolean moved = true;
        for (int iter = 0; ; iter++) {
            if (moved) {
                g = new double[m];
                h = new double[m][m];
                double[] support = computeStarts(params);
                double[] partials = new double[m];
                for (int k = 0; k < items.size(); k++) {
                    if (active != null && active[k] != 1) {
                        continue;
                    }
                    CloudPoint it = items.get(k);
                    double r = residualOf(it.getX(), it.getY(), it.getZ(), params, support, partials);
                    for (int i = 0; i < m; i++) {
                        g[i] -= r * partials[i];
                        for (int j = 0; j < m; j++) {
                            h[i][j] += partials[i] * partials[j];
                        }
                    }
                }
            }
            double[][] damped = new double[m][];
            for (int i = 0; i < m; i++) {
                damped[i] = h[i].clone();
                damped[i][i] *= 1 + lambda;
            }
            double[] step;
            try {
                step = new Jama.Matrix(damped).solve(new Jama.Matrix(g, m)).getColumnPackedCopy();
            } catch (RuntimeException e) {
                lambda *= 10;
                moved = false;
                if (lambda >= Double.MAX_VALUE || iter > IRvMeanSquareFitter.ITER_MAX) {
                    break;
                }
                continue;
            }
            double[] trial = new double[m];
            for (int i = 0; i < m; i++) {
                trial[i] = params[i] + step[i];
            }
            double newF = sumOfSquares(items, active, scores, trial);
            moved = newF < f;
            if (moved) {
                params = trial;
                lambda /= 10;
            } else {
                lambda *= 10;
            }
            // 001 applies the stop tests after a rejected step as well, against F from before the step.
            boolean stop = lambda <= Double.MIN_VALUE || lambda >= Double.MAX_VALUE
                    || Math.abs(newF - f) / newF < IRvMeanSquareFitter.thresholdDeltaF || iter > IRvMeanSquareFitter.ITER_MAX;
            if (moved) {
                f = newF;
            }
            if (stop) {
                break;
            }
        }
        setTargets(params);
        double[] support = computeStarts(params);
        List<Double> all = new ArrayList<>();
        double[][] normal = new double[m][m];
        for (int k = 0; k < items.size(); k++) {
            if (active == null || active[k] == 1) {
                fit(items.get(k), params, support, all, normal);
            } else {
                all.add(-1.);
            }
        }
        applyResults(all, active, normal);
    }

    private double sumOfSquares(List<CloudPoint> items, short[] active, double[] scores, double[] params) {
        double[] support = computeStarts(params);
        double sum = 0;
        for (int k = 0; k < items.size(); k++) {
            if (active != null && active[k] != 1) {
                if (scores != null) {
                    scores[k] = -1;
                }
                continue;
            }
            CloudPoint it = items.get(k);
            double r = residualOf(it.getX(), it.getY(), it.getZ(), params, support, null);
            if (scores != null) {
                scores[k] = r * r;
            }
            sum += r * r;
        }
        return sum;
    }

    public void allocate(int size) {
        targets = new double[size];
        startValues = new double[size];
        matrix = new double[size][size];
    }




    public void fit(AbstractStore reader, List<Constraint> items, List<Constraint> extraItems,
                    boolean useDate, int date, double weight) {

        if (reader == null) {return;}
        double[] targetArr = getTargets();
        double[] startValues = computeStarts(targetArr);
        int m = targetArr.length;
        List<Double> residuals = new ArrayList<Double>();
        double[][] jacobian = new double[m][m];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < m; j++) {
                jacobian[i][j] = 0.0;
            }
        }
        Consumer<CloudPoint> cons = item -> accumulate(item, targetArr, startValues, residuals,
                jacobian);
        Predicate<CloudPoint> pred = (item -> item.matches(date));
        reader.fetchWeighted(cons, new QueryBuilder().setSource(reader.getRoot()).
                        setItems(items).setExtraItems(extraItems).setFilter(
                        useDate ? pred : null).setDepth(1).setTarget(null, 0).
                setMapper(ParsedRecord::new).setMapping(null),
                false, false, null, weight, 1, false);
        applyResults(residuals, null, jacobian);

    }

    private void accumulate(CloudPoint item, double[] targetArr, double[] startValues,
                            List<Double> residuals, double[][] jacobian) {
        fit(item, targetArr, startValues, residuals, jacobian);
    }

    @Override
    public void setTargets(double[] targets) {
        if (this.targets == null) {this.targets = new double[targets.length];}
        for (int i = 0; i < targets.length; i++) {
            this.targets[i] = targets[i];
        }

    }

    @Override
    public double[] getTargets() {
        return targets;
    }

    @Override
    public void setRate(double rate) {
        this.rate = rate;
    }

    @Override
    public void setOffset(double offset) {
        this.offset = offset;
    }

    @Override
    public void setStartValues(double[] startvalues) {
        for (int i = 0; i < startvalues.length; i++) {
            this.startValues[i] = startvalues[i];
        }

    }

    @Override
    public void setDimension(int dimension) {
        this.dimension = dimension;

    }

    @Override
    public void setCount(int count) {
        this.count = count;

    }

    @Override
    public void setInfo(Histogram info) {
        this.info = info;

    }

    @Override
    public double getRate() {return rate;}

    @Override
    public int getCount() {return count;}

    @Override
    public int getDimension() {
        return dimension;
    }

    @Override
    public Histogram getInfo() {
        return info;
    }

    @Override
    public double getMaxDistance() {
        return maxDistance;
    }

    @Override
    public void setMatrix(double[][] matrix) {
        if (this.matrix == null) {this.matrix = new double[matrix.length][matrix.length];}
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix.length; j++) {
                this.matrix[i][j] = matrix[i][j];
            }
        }

    }

    @Override
    public void setMaxDistance(double maxDistance) {
        this.maxDistance = maxDistance;
    }


    @Override
    public String toString() {
        return String.join("\n", describe());
    }

    public void parseLines(String[] allLines) {
        if (CollectionUtil.isEmpty(allLines)) {return;}
        int size = 0;
        String startString = "";
        String targetString = "";
        boolean onInfo = false;
        List<String> infoLines = null;
        for (int i = 0; i < allLines.length; i++) {
            String[] keyValue = allLines[i].split(strings[12]);
            String key = keyValue[0];
            String value = (keyValue.length == 2) ? keyValue[1] : "";
            if (key.equals(strings[9])) {
                if (!onInfo) {size = Integer.parseInt(value.trim());}
            } else if (key.equals(strings[3])) {
                if (!onInfo) {dimension = Integer.parseInt(value.trim());}
            } else if (key.equals(strings[17])) {
                if (!onInfo) {count = Integer.parseInt(value.trim());}
            } else if (key.equals(strings[18])) {
                if (!onInfo) {rate = Double.parseDouble(value.trim());}
            } else if (key.equals(strings[2])) {
                if (!onInfo) {offset = Double.parseDouble(value.trim());}
            } else if (key.equals(strings[19])) {
                if (!onInfo) {maxDistance = Double.parseDouble(value.trim());}
            } else if (key.equals(strings[15])) {
                if (!onInfo) {startString = value.trim();}
            } else if (key.equals(strings[5])) {
                if (!onInfo) {targetString = value.trim();}
            } else if (key.equals(strings[10])) {
                onInfo = true;
                infoLines = new ArrayList<>();
            } else if (key.equals(strings[7])) {
                onInfo = false;
            } else {
                if (onInfo) {infoLines.add(value.trim());}
            }

        }
        if (size > 0) {
            allocate(size);
        } else {return;}
        if (!CollectionUtil.isEmpty(startString)) {
            allLines = startString.split("");
            for (int i = 0; i < allLines.length; i++) {
                startValues[i] = Double.parseDouble(allLines[i].trim());
            }
        }
        if (!CollectionUtil.isEmpty(targetString)) {
            allLines = targetString.split("");
            for (int i = 0; i < allLines.length; i++) {
                targets[i] = Double.parseDouble(allLines[i].trim());
            }
        }
        if (!CollectionUtil.isEmpty(infoLines)) {
            info = Histogram.fromString(String.join("\n", infoLines));
        }

    }

    public void parse(String allLines) {
        String[] lineArr = allLines.split("\n");
        parseLines(lineArr);
    }

    public List<String> describe() {
        int dim = (targets != null) ? targets.length : 0;
        List<String> result = new ArrayList<>();
        int nameIndex = getType();
        result.add(strings[4] + nameIndex);
        nameIndex = dim;
        result.add(strings[8] + nameIndex);
        nameIndex = dimension;
        result.add(strings[20] + nameIndex);
        nameIndex = count;
        result.add(strings[0] + nameIndex);
        double value = rate;

        result.add(strings[1] + value);

        value = offset;
        result.add(strings[14] + value);

        value = maxDistance;
        result.add(strings[11] + value);
        if (startValues != null) {
            String str = "";

            for (int j = 0; j < dim; j++) {
                str = str + startValues[j];

                if (j < dim - 1) {
                    str = str + "";
                }
            }
            result.add(strings[21] + str);
        }
        if (targets != null) {
            String str = "";
            for (int j = 0; j < dim; j++) {
                str = str + targets[j];
                if (j < dim - 1) {
                    str = str + "";
                }
            }
            result.add(strings[13] + str);
        }
        if (info != null) {
            nameIndex = 6;
            result.add(strings[nameIndex]);
            result.addAll(info.describe());
            nameIndex = 16;
            result.add(strings[nameIndex]);
        }
        return result;
    }

    public static void setSharedArray(int[] temp) {AbstractModel.sharedArray = temp;}

    public static int[] getSharedArray() {return AbstractModel.sharedArray;}

    /** The shared flag array, as getSharedArray gives it. */
    public static int[] newMarker() {return getSharedArray();}

    private static final String[] strings;

}
