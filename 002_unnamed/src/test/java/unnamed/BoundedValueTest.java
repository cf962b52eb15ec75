package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** BoundedValue.convertTo: a value moved between units of the same kind by their factors. */
class BoundedValueTest {

	@Test
	void convertsLengthsAndDurations() {
		assertEquals(2.5, new BoundedValue<>(LengthUnit.CENTIMETER, 250).convertTo(LengthUnit.METRE).doubleValue(), 1e-12);
		assertEquals(120, new BoundedValue<>(DurationUnit.HOURS, 2).getValue(DurationUnit.MINUTES), 1e-12);
		assertEquals(QuantityKind.TIME, new BoundedValue<>(DurationUnit.DAY, 1).getKind());
	}

	@Test
	void unknownUnitKeepsTheValue() {
		BoundedValue<String> v = new BoundedValue<>(LengthUnit.METRE, 3).convertTo("furlong");
		assertEquals(3, v.doubleValue());
		assertEquals("furlong", v.getUnit());
		assertNull(v.getKind());
	}
}
