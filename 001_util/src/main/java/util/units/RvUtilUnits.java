package util.units;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Static store for the language and units locales, the global decimal count, and one Observable
 * per Measurable that notifies listeners when that measurable's display settings change.
 */
public class RvUtilUnits {

	private static final String UNIT = "unit";

	private static final String DECIMALS = "decimals";

	private static final String DEFAULT = "default";

	protected static Locale s_localeLang = Locale.getDefault();

	protected static Locale s_localeUnits = Locale.getDefault();

	/**
	 * This is initialised before s_defaultDecimalPlaces, which is declared further down. That
	 * ordering is fine because createObservers does not read the decimal count.
	 */
	static final Map<Measurable, MeasureableObservable> s_observableTypes = RvUtilUnits.createObservers();

	private RvUtilUnits() {
		// Do nothing.
	}

	public static void setLocaleBoth(Locale localeBoth) {
		setLang(localeBoth);
		setLocaleUnits(localeBoth);
	}

	public static Locale getLang() {
		return s_localeLang;
	}

	public static void setLang(Locale locale) {
		s_localeLang = locale;
	}

	/** @return la locale des unités. */
	public static Locale getLocaleUnits() {
		return s_localeUnits;
	}

	/**
	 * @param locale la locale des unités.
	 */
	public static void setLocaleUnits(Locale locale) {
		s_localeUnits = locale;
	}

	/**
	 * A null measurable returns the global count. A dimensionless measurable gets two more than
	 * the global count, for example 2 → 4. Any other measurable returns its own setting.
	 */
	static Integer getDisplayedDecimalsOrNull(Measurable eMable) {
		if (eMable == null)
			return s_defaultDecimalPlaces;
		DimensionUniverse dim = eMable.getDimension();
		if (dim == DimensionUniverse.NONE)
			return s_defaultDecimalPlaces + 2;
		return eMable.getNumDecimals();
	}

	/**
	 * With a null measurable, a non-null count replaces the global default and null is ignored.
	 * With a measurable, null stores the current global value as a plain number; it does not keep
	 * a link to the default.
	 */
	public static void setDisplayedDecimals(@Nullable Measurable eMable, Integer iNumDec) {
		if (eMable == null) {
			if (iNumDec != null)
				setNumDecimalDefault(iNumDec);
			return;
		}
		if (iNumDec == null)
			iNumDec = s_defaultDecimalPlaces;

		eMable.setNumDecimals(iNumDec);
		broadcastUnitChanged(eMable);
	}

	public static void broadcastUnitChanged(Measurable mable) {
		// Every measurable of every DimensionUniverse has an entry, built by createObservers.
		s_observableTypes.get(mable).broadcast();
	}

	/**
	 * Notifies every measurable, since any of them may be displaying the default.
	 */
	public static void setNumDecimalDefault(int number) {
		s_defaultDecimalPlaces = number;
		for (MeasureableObservable observableType : s_observableTypes.values()) {
			observableType.broadcast();
		}
	}

	static Map<Measurable, MeasureableObservable> createObservers() {
		Map<Measurable, MeasureableObservable> map = new EnumMap<Measurable, MeasureableObservable>(Measurable.class);
		for (DimensionUniverse type : DimensionUniverse.values()) {
			for (Measurable mable : type.getMeasurables()) {
				MeasureableObservable comp = new MeasureableObservable(mable);
				map.put(mable, comp);
			}
		}
		return map;
	}

	/** Nombre de décimales affichées par défaut. */
	protected static int s_defaultDecimalPlaces = 2;

	/**
	 * Interprète la chaîne de caractères comme étant une mesure (véhiculée par un nombre, suivi d'une unité).
	 * @param type la dimension attendue ; si {@code null}, toutes les dimensions seront essayées.
	 * @return une {@link RvMeasurement mesure} si le texte a pu être interprété, {@code null} sinon
	 */
	public static RvMeasurement<IRvUnit> interpretString(String string, DimensionUniverse type) {
		if (type == null)
			return interpretString(string);
		else
			return type.interpretString(string, false);
	}

	/**
	 * Interprète la chaîne de caractères comme étant une mesure (véhiculée par un nombre, suivi d'une unité).
	 * @return une {@link RvMeasurement mesure} si le texte a pu être interprété, {@code null} sinon
	 */
	public static RvMeasurement<IRvUnit> interpretString(String string) {
		for (DimensionUniverse type : DimensionUniverse.values()) {
			RvMeasurement<IRvUnit> m = type.interpretString(string, false);
			if (m != null)
				return m;
		}
		return null;
	}

	public static void observe(Observer obs, @Nullable Measurable... mables) {
		if (mables == null) {
			Rvlog.logger.error("Measurable is null! Did you forget to add a Measurable to its constructor?");
			return;
		}
		for (final Measurable mable : mables)
			s_observableTypes.get(mable).addObserver(obs);
	}

	public static void observe(@NotNull Observer obs, @NotNull Collection<Measurable> mables) {
		for (final Measurable mable : mables)
			s_observableTypes.get(mable).addObserver(obs);
	}

	/** @param obs observateur notifié pour toutes les mesures. */
	public static void observe(@NotNull Observer obs) {
		for (final Observable o : s_observableTypes.values())
			o.addObserver(obs);
	}

	public static void unObserve(@NotNull Observer obs, @NotNull Measurable mable) {
		s_observableTypes.get(mable).deleteObserver(obs);
	}

	public static void unObserve(@NotNull Observer obs) {
		for (final Observable o : s_observableTypes.values())
			o.deleteObserver(obs);
	}

	/**
	 * Matches an optional minus sign followed by digits, whitespace, dots or commas, so both
	 * decimal separators and grouping spaces pass.
	 */
	static final Pattern NUMBER_MATCHER = Pattern.compile("-?[\\d\\s\\.,]+");

	static class MeasureableObservable extends Observable {
		private final Measurable m_measurable;

		public MeasureableObservable(Measurable mable) {
			m_measurable = mable;
		}

		void broadcast() {
			// Observable.notifyObservers does nothing unless setChanged was called first.
			setChanged();
			notifyObservers(m_measurable);
		}
	}

	/**
	 * Writes "RvUnit.defaultDecimals" followed by "RvUnit.<measurable>.decimals" and
	 * "RvUnit.<measurable>.unit" for each measurable. readConfigLine accepts these keys back.
	 */
	public static void writeUserConfigLines(ILineWriter lineWriter, PrintWriter printer) {
		printer.println("## User's unit preferences ##");
		lineWriter.writeLine(printer, "RvUnit.defaultDecimals", Integer.toString(s_defaultDecimalPlaces));
		for (DimensionUniverse type : DimensionUniverse.values()) {
			for (final Measurable m : type.getMeasurables()) {
				int numDec = m.getNumDecimals();
				// With bDefault true, a count equal to the global default is saved as "default".
				// If the global value changes later, a measurable saved this way is read back with
				// the new default.
				String sNumDec = getStringNumDecimals(numDec, true);
				String sUnit = m.getCurrent().name();
				lineWriter.writeLine(printer, "RvUnit." + m.name() + '.' + DECIMALS, sNumDec);
				lineWriter.writeLine(printer, "RvUnit." + m.name() + '.' + UNIT, sUnit);
			}
		}
		printer.println("## end of unit prefs ##");
	}

	public static String getStringNumDecimals(Integer numDec, boolean bDefault) {
		// For example, with a default of 2: (2, true) gives "default", (2, false) gives "2", and
		// null gives "default".
		return (numDec == null || (numDec == s_defaultDecimalPlaces && bDefault)) ? DEFAULT : String.format("%d", numDec);
	}

	/**
	 * Expects the list [key, value]. Returns true only when the line was consumed. A non-numeric
	 * decimal value throws NumberFormatException.
	 */
	public static boolean readConfigLine(List<String> tmpSplit) {
		if (tmpSplit.size() != 2)
			return false;
		String[] path = tmpSplit.get(0).split("\\.");
		String value = tmpSplit.get(1).trim();
		if (path.length <= 1 || !path[0].equals("RvUnit"))
			return false;
		if (path[1].equals("defaultDecimals")) {
			setNumDecimalDefault(Integer.valueOf(value));
			return true;
		} else {
			String sFlag = path[path.length - 1].trim();
			if (path.length == 3) {
				// Structure of specific unit line: "RvUnit." + dimension or measurable name + ".unit/decimals"
				String sType = path[1].trim();
				// The middle key part may name a dimension, which then stands for its generic
				// measurable, or a measurable directly.
				DimensionUniverse dim = RvUtil.valueOf(DimensionUniverse.class, sType, null);
				Measurable eMable = null;
				if (dim == null) {
					eMable = RvUtil.valueOf(Measurable.class, sType, null, true);
					if (eMable == null)
						return false;
					dim = eMable.getDimension();
				} else {
					eMable = dim.getGenericMeasurable();
				}
				if (dim != null) {
					switch (sFlag) {
						case UNIT:
							return selectStringUnit(value, eMable);
						case DECIMALS:
							return setDecimalsString(value, eMable);
					}
				}
			}
		}
		return false;
	}

	private static boolean selectStringUnit(@Nullable String sValue, @NotNull Measurable eMable) {
		if (eMable == null)
			return false;
		IRvUnit[] aUnits = eMable.getDimension().getUnits();
		if (aUnits != null) {
			for (IRvUnit unit : aUnits) {
				if (unit.name().equals(sValue)) {
					return eMable.setUnit(unit, false);
				}
			}
		}
		return false;
	}

	private static boolean setDecimalsString(String value, Measurable eMable) {
		// "default" goes through setDisplayedDecimals with null, which stores the current global
		// count.
		if (value.equals(DEFAULT)) {
			setDisplayedDecimals(eMable, null);
		} else
			setDisplayedDecimals(eMable, Integer.valueOf(value));
		return true;
	}

	/**
	 * Convertit une quantité exprimée dans l'unité donnée vers l'unité courante de la mesure de la propriété.
	 * @param unit      l'unité de la quantité
	 * @param fQuantity la quantité à convertir
	 * @param eProp     la propriété dont la mesure donne l'unité cible
	 * @return la quantité dans l'unité courante
	 */
	public static RvMeasurement<IRvUnit> unitToUser(@NotNull final IRvUnit unit, double fQuantity, @NotNull IProperty eProp) {
		return unitToUser(unit, fQuantity, eProp.getTypeField().getMeasurable());
	}

	/**
	 * Convertit une quantité exprimée dans l'unité donnée vers l'unité courante de la mesure.
	 * @param unit      l'unité de la quantité
	 * @param fQuantity la quantité à convertir
	 * @param eMable    le type de la mesure
	 * @return la quantité dans l'unité courante de la mesure
	 */
	public static RvMeasurement<IRvUnit> unitToUser(@NotNull final IRvUnit unit, double fQuantity, @NotNull Measurable eMable) {
		RvMeasurement<IRvUnit> m = new RvMeasurement<IRvUnit>(unit, fQuantity);
		return m.convertTo(eMable.getCurrent());
	}

	public static RvMeasurement<IRvUnit> metersToUser(double fMeters, @NotNull IProperty eProp) {
		return metersToOther(fMeters, eProp.getTypeField().getMeasurable());
	}

	public static RvMeasurement<IRvUnit> metersToOther(double fMeters, Measurable eMable) {
		// The quantity is read in the pivot of the measurable's current unit and converted into
		// that current unit.
		return unitToUser(eMable.getCurrent().getPivot(), fMeters, eMable);
	}

	public static RvMeasurement<IRvUnit> metersToUser(double fMeters) {
		return unitToUser(UnitOfLength.PIVOT, fMeters);
	}

	public static RvMeasurement<IRvUnit> radiansToUser(double fRadians) {
		return unitToUser(UnitOfAngle.PIVOT, fRadians);
	}

	public static RvMeasurement<IRvUnit> unitToUser(final IRvUnit unit, double fQuantity) {
		return unitToUser(unit, fQuantity, unit.getGenericMeasurable());
	}

	public static RvMeasurement<IRvUnit> motorToUser(@NotNull final IProperty prop, double valMotor) {
		TypeField type = prop.getTypeField();
		// Motor values are read in the pivot of the dimension's default unit.
		IRvUnit unitMotor = type.getDimension().getDefault().getPivot();
		return unitToUser(unitMotor, valMotor, type.getMeasurable());
	}

	public static String prettyPrintFromMeters(double fMeters, @NotNull IProperty eProp, boolean bShowUnits) {
		final Measurable m = eProp.getTypeField().getMeasurable();
		final RvMeasurement<IRvUnit> unit = metersToOther(fMeters, m);
		return m.prettyPrint(unit, bShowUnits);
	}

}
