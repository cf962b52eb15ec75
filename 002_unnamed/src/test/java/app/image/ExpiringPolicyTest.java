/*
 * Checks that an expiring policy accepts values until its deadline and rejects them after it, and
 * that a reset sets a new deadline; the default filter does not expire and the no-op filter
 * accepts anything.
 */
package app.image;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExpiringPolicyTest
{
  @Test
  void keepsValuesUntilTheDeadlineThenDropsThem()
  {
    ExpiringPolicy<String> policy = new ExpiringPolicy<>(60_000);
    assertTrue(policy.isValid(null));
    assertTrue(policy.expires());

    // A negative reset puts the deadline in the past, so values are rejected at once.
    policy.reset(-1);
    assertFalse(policy.isValid(null));

    policy.reset(60_000);
    assertTrue(policy.isValid(null));
    assertTrue(Filter.<String>noop().isValid(null));
    assertFalse(Filter.<String>defaultFilter().expires());
  }
}
