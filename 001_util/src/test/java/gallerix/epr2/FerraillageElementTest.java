package gallerix.epr2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import app.deitem.RvDEItem;
import gallerix.epr2.FerraillageConfig.ComplianceCriteria;
import gallerix.epr2.FerraillageConfig.ComplianceLevel;
import util.geom.RvCartesianSystem;
import util.components.RvProgressBar;

/** Rebar cages: compliance of measured spacings and offsets against the tolerance ranges. */
class FerraillageElementTest {

	/** An element measured on the given criteria only. */
	static class Measured extends FerraillageElement {
		final Map<ComplianceCriteria, Double> values = new EnumMap<>(ComplianceCriteria.class);
		boolean asBuilt = true;

		Measured(Object... criteriaAndValues) {
			for (int i = 0; i < criteriaAndValues.length; i += 2) {
				values.put((ComplianceCriteria) criteriaAndValues[i], (Double) criteriaAndValues[i + 1]);
			}
		}

		@Override public String type() { return "test"; }
		@Override public RvDEItem getBoundingGeometry() { return null; }
		@Override public RvCartesianSystem getCartesianSystem() { return null; }
		@Override public Set<RvDEItem> getAttachedItems() { return Set.of(); }
		@Override public boolean isConcerned(ComplianceCriteria c) { return values.containsKey(c); }
		@Override public double calculateCriteriaValue(ComplianceCriteria c) { return values.get(c); }
		@Override public void processAutoDetection(boolean a, boolean b, RvProgressBar p, double r, Runnable then) { }
		@Override public boolean hasAsBuiltData() { return asBuilt; }
	}

	@Test
	void measuredValuesAgainstToleranceRanges() {
		// spacings accept a gap of 0 to 0.2 over the expected 0, offsets -0.2 to 0.2, counts exactly 0
		assertEquals(ComplianceLevel.COMPLIANT, new Measured(ComplianceCriteria.SPACING_U, 0.2).getGlobalCompliance());
		assertEquals(ComplianceLevel.NOT_COMPLIANT, new Measured(ComplianceCriteria.SPACING_U, 0.21).getGlobalCompliance());
		assertEquals(ComplianceLevel.NOT_COMPLIANT, new Measured(ComplianceCriteria.SPACING_V, -0.01).getGlobalCompliance());
		assertEquals(ComplianceLevel.COMPLIANT, new Measured(ComplianceCriteria.BARRE_OFFSET_1_U, -0.2).getGlobalCompliance());
		assertEquals(ComplianceLevel.NOT_COMPLIANT, new Measured(ComplianceCriteria.NB_SPACING_NC_U, 1.0).getGlobalCompliance());

		Measured twoCriteria = new Measured(ComplianceCriteria.SPACING_U, 0.1, ComplianceCriteria.BARRE_OFFSET_2_V, 0.3);
		assertEquals(ComplianceLevel.COMPLIANT, twoCriteria.getComplianceLevel(ComplianceCriteria.SPACING_U));
		assertEquals(ComplianceLevel.NOT_COMPLIANT, twoCriteria.getComplianceLevel(ComplianceCriteria.BARRE_OFFSET_2_V));
		assertEquals(ComplianceLevel.COMPLIANCE_NOT_ASKED, twoCriteria.getComplianceLevel(ComplianceCriteria.SPACING_V));
		assertFalse(twoCriteria.isCompliant());
		assertEquals("NC", twoCriteria.isCompliantShortString());

		// a value that could not be measured, or no as-built data yet: unknown
		assertEquals(ComplianceLevel.COMPLIANCE_UNKNOWN,
				new Measured(ComplianceCriteria.SPACING_U, Double.POSITIVE_INFINITY).getGlobalCompliance());
		Measured notDetected = new Measured(ComplianceCriteria.SPACING_U, 0.1);
		notDetected.asBuilt = false;
		assertEquals(ComplianceLevel.COMPLIANCE_UNKNOWN, notDetected.getGlobalCompliance());
		// ... but a detection that ran and found nothing fails
		notDetected.m_bAsBuiltTreatmentPerformed = true;
		assertEquals(ComplianceLevel.NOT_COMPLIANT, notDetected.getGlobalCompliance());
	}

	@Test
	void complianceOfSeveralElements() {
		FerraillageElement ok = new Measured(ComplianceCriteria.SPACING_U, 0.1);
		FerraillageElement bad = new Measured(ComplianceCriteria.SPACING_U, 0.5);
		FerraillageElement unknown = new Measured(ComplianceCriteria.SPACING_U, Double.POSITIVE_INFINITY);
		FerraillageElement other = new Measured(ComplianceCriteria.SPACING_V, 0.1);
		ComplianceCriteria c = ComplianceCriteria.SPACING_U;
		assertEquals(ComplianceLevel.NOT_COMPLIANT, FerraillageElement.getComplianceLevel(c, List.of(ok, unknown, bad)));
		assertEquals(ComplianceLevel.COMPLIANCE_UNKNOWN, FerraillageElement.getComplianceLevel(c, List.of(ok, unknown)));
		// an element the criterion does not concern leaves an all-compliant set compliant
		assertEquals(ComplianceLevel.COMPLIANT, FerraillageElement.getComplianceLevel(c, List.of(ok, other)));
		assertEquals(ComplianceLevel.COMPLIANCE_NOT_ASKED, FerraillageElement.getComplianceLevel(c, List.of(other)));
		assertEquals(ComplianceLevel.COMPLIANCE_NOT_ASKED, FerraillageElement.getComplianceLevel(c, List.of()));
	}
}
