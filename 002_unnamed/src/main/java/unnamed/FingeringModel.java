package unnamed;

import rv3D.NotNull;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public abstract class FingeringModel implements Invoker, ActionProvider, Attributed, Exportable {

    private String name;
    private String description;

    private Map<ReinforcementCriterion, Double> valueCache = new HashMap<>(); // caches the value determined for every constraint
    protected boolean violated;
    protected boolean exempt;
    private final static String[] lookupStrings;

    static {
        String[] table = new String[12];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0012';
        setStringTable((String[]) null);
        int position = -1;
        int key = 114;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 63;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 97;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 82;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                // the next chunk's length precedes it
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0004';
            position = -1;
            key = 87;
            secondPart = true;
        }
        lookupStrings = table;
    }

    /**
     * Get an indicator colour to denote model compliance.
     * @return Colour for the model's compliance.
     */
    protected Color getStatusColor() {
        switch (getCompliance()) {
            case COMPLIANT:
                return Composites.greenColor;
            case PARTIALLY_COMPLIANT:
                return new Color(255, 127, 0); // rgb(255,127,0) = orange
            case NOT_COMPLIANT:
                return Composites.redColor;
            case COMPLIANCE_UNKNOWN:
            case COMPLIANCE_NOT_ASKED:
            default:
                return Composites.whiteColor;
        }
    }

    /**
     * Refresh the value storage map.
     */
    public void refresh() {
        valueCache.clear();
        ReinforcementCriteria.forEachConstraint((constraint) -> {
            if (isRelevant(constraint))
                valueCache.put(constraint, getValue2(constraint));
        });
    }

    public double getValue2(@NotNull ReinforcementCriterion constraint) {
        if (!isRelevant(constraint))
            return 0.0;
        if (!valueCache.containsKey(constraint))
            valueCache.put(constraint, computeValue(constraint));
        return valueCache.get(constraint);
    }

    protected FingeringModel(String name) {
        this.name = name;
    }

    protected FingeringModel() {
        this("");
    }

    public String getName() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public void setDescription(String description) {
        this.description = description != null ? description : "";
    }

    /**
     * Short convenience method for querying compliance.
     * @return <code>true</code> if compliant, <code>false</code> otherwise.
     */
    public boolean isCompliant() {
        return getCompliance() == ComplianceResult.COMPLIANT;
    }

    public ComplianceResult getCompliance() {
        ComplianceResult[] result_ = new ComplianceResult[1];
        result_[0] = ComplianceResult.COMPLIANT;
        var ref = new BooleanValue(false);
        ReinforcementCriteria.forEachConstraint((constraint) -> {
            String[] table = getStringTable();
            if (ref.getValue())
                return;
            if (!isRelevant(constraint))
                return;
            switch (getComplianceOrdinals()[evaluate(constraint).ordinal()]) {
                case 2:
                    result_[0] = ComplianceResult.PARTIALLY_COMPLIANT;
                    return;
                case 3:
                    result_[0] = ComplianceResult.NOT_COMPLIANT;
                    ref.setValue(true);
                    if (table == null)
                        return;
                    // fall through
                case 4:
                    result_[0] = ComplianceResult.COMPLIANCE_UNKNOWN;
                    ref.setValue(true);
                    break;
                default:
                    return;
            }
            if (table == null)
                return;
            result_[0] = ComplianceResult.PARTIALLY_COMPLIANT;
        });
        return result_[0];
    }

    public String getMessage() {
        return isCompliant() ? "" : (lookupStrings)[7];
    }

    public boolean isCurrent() {
        ModelEvent node = Context.getCurrentEvent();
        return (node != null ? node.getContent() : null) == this;
    }

    @Override
    public Object invoke(String queryIdentifier, String... args) {
        if (queryIdentifier.equals(lookupStrings[1]))
            return getMessage();
        if (queryIdentifier.equals(lookupStrings[2]))
            return isCompliant();
        if (queryIdentifier.equals(lookupStrings[9]))
            return getName();
        if (queryIdentifier.equals(lookupStrings[10]) || queryIdentifier.equals(lookupStrings[5]))
            return getTypeName();
        if (queryIdentifier.equals(lookupStrings[3]))
            return getDescription();
        if (queryIdentifier.equals(lookupStrings[0]) || queryIdentifier.equals(lookupStrings[6])) {
            if (args.length > 0)
                return invokeArguments(args);
        }

        Logger logger = Log.Logger2;
        var strings = lookupStrings;
        logger.debug(String.format((strings)[11],
                queryIdentifier +
                        "" + String.join((strings)[4], args) + ""));
        return null;
    }

    @Override
    public Collection<MenuItem> getItems(@NotNull PointerContext context) {
        if (ApplicationState.getInstance() == null) {
            return Collections.emptyList();
        }
        String message = (lookupStrings)[8];
        Log.report(message);
        return Collections.emptyList();
    }

    /**
     * Determine the <b>combined</b> compliance state based on a selection of (<b>one or more</b>) <code>FingeringModel</code> instances.
     * @param constraint Selection of relevant constraints.
     * @param fingeringModels FingeringModel constraint partial models.
     * @return <b>Combined</b> <code>ComplianceResult</code>, evaluated from a collection of zero of more fingeringModels.
     */
    public static ComplianceResult combineCompliance(@NotNull ReinforcementCriterion constraint, @NotNull Collection<FingeringModel> fingeringModels) {
        String[] table = getStringTable();
        boolean anyRelevant = false;
        Iterator<FingeringModel> iterator = fingeringModels.iterator();
        if (table == null) {
            while (iterator.hasNext()) {
                if (iterator.next().isRelevant(constraint)) {
                    anyRelevant = true;
                    break;
                }
            }
        } else {
            do {
                if (iterator.next().isRelevant(constraint))
                    anyRelevant = true;
            } while (iterator.hasNext());
        }
        if (!anyRelevant)
            return ComplianceResult.COMPLIANCE_NOT_ASKED;

        ComplianceResult[] results = new ComplianceResult[fingeringModels.size()];
        int n = 0;
        Iterator<FingeringModel> resultIterator = fingeringModels.iterator();
        while (resultIterator.hasNext()) {
            results[n] = resultIterator.next().evaluate(constraint);
            ++n;
        }

        int compliant = 0;
        int partiallyCompliant = 0;
        int notCompliant = 0;
        int unknown = 0;
        int notAsked = 0;
        for (ComplianceResult complianceResult : results) {
            if (complianceResult == ComplianceResult.COMPLIANCE_NOT_ASKED) {
                ++notAsked;
            }
            if (complianceResult == ComplianceResult.COMPLIANT) {
                ++compliant;
            }
            if (complianceResult == ComplianceResult.PARTIALLY_COMPLIANT) {
                ++partiallyCompliant;
            }
            if (complianceResult == ComplianceResult.NOT_COMPLIANT) {
                ++notCompliant;
            }
            if (complianceResult == ComplianceResult.COMPLIANCE_UNKNOWN) {
                ++unknown;
            }
        }
        if (notCompliant > 0) return ComplianceResult.NOT_COMPLIANT;
        if (compliant + unknown == results.length) return ComplianceResult.COMPLIANT;
        if (unknown > 0) return ComplianceResult.COMPLIANCE_UNKNOWN;
        return ComplianceResult.PARTIALLY_COMPLIANT;
    }

    /**
     * Evaluate the model against a constraint.
     * @param constraint Constraint which the model state will be checked against.
     * @return model evaluation status.
     */
    public ComplianceResult evaluate(@NotNull ReinforcementCriterion constraint) {
        double regression;
        if (!isRelevant(constraint))
            return ComplianceResult.COMPLIANCE_NOT_ASKED;
        if (!isSupported()) {
            if (isViolated()) {
                return ComplianceResult.NOT_COMPLIANT;
            }
            return ComplianceResult.COMPLIANCE_UNKNOWN;
        }
        if ((regression = getValue2(constraint)) == Double.POSITIVE_INFINITY)
            return ComplianceResult.COMPLIANCE_UNKNOWN;
        boolean state = getThreshold(constraint).contains(regression);

        return state ? ComplianceResult.COMPLIANT : ComplianceResult.NOT_COMPLIANT;
    }

    public boolean isViolated() {
        return violated;
    }

    public boolean isExempt() {
        return exempt;
    }

    public abstract Set<ProjectItem> getItems();

    public abstract ProjectItem getOwner();

    public abstract AxisFrame getSettings();

    public abstract void start(boolean language, boolean reset, CellPanel panel, double value, Runnable runnable);

    public abstract boolean isRelevant(@NotNull ReinforcementCriterion constraint);

    public Tolerance getThreshold(@NotNull ReinforcementCriterion constraint) {
        return ReinforcementCriteria.thresholds.get(constraint);
    }

    /**
     * @param constraint Constraint to compute the value for.
     * @return A double containing the model's value for a certain constraint.
     */
    public abstract double computeValue(@NotNull ReinforcementCriterion constraint);

    public abstract boolean isSupported();

    public static Task createTask(@NotNull List<FingeringModel> fingeringModel, String label, CellPanel panel, double value, Runnable runnable) {
        Task c;
        (c = new SidebarHost(panel, label, fingeringModel, value)).setCallback(runnable);
        return c;
    }

    public abstract String getTypeName();

    public boolean checkCompliance(boolean language, boolean reset) {
        String[] table = getStringTable();
        boolean check = true;
        if (isSupported()) {
            if (language) {
                check = false;
                if (table == null)
                    return check;
            }
            if (reset && isExempt())
                check = false;
        }
        return check;
    }

    static int[] getComplianceOrdinals() {
        try {
            int[] cached = FingeringModel.complianceOrdinals;
            if (cached != null)
                return cached;
        } catch (NoSuchFieldError error) {
            throw FingeringModel.wrapError(error);
        }
        int[] ordinals = new int[ComplianceResult.values().length];
        try {
            ordinals[ComplianceResult.COMPLIANCE_NOT_ASKED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[ComplianceResult.COMPLIANCE_UNKNOWN.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[ComplianceResult.COMPLIANT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[ComplianceResult.NOT_COMPLIANT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[ComplianceResult.PARTIALLY_COMPLIANT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        FingeringModel.complianceOrdinals = ordinals;
        return ordinals;
    }

    private static NoSuchFieldError wrapError(NoSuchFieldError noSuchFieldError) {
        return noSuchFieldError;
    }

    public static void setStringTable(String[] strings) {
        FingeringModel.stringTable = strings;
    }

    public static String[] getStringTable() {
        return FingeringModel.stringTable;
    }

    private static String[] stringTable;

    private static volatile int[] complianceOrdinals;
}
