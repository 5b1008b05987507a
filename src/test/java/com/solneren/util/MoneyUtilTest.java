/*
 * Checks MoneyUtil's rounding to cents, its tax on a rounded total, its parsing of typed prices
 * and its currency formatting.
 */
package com.solneren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solneren.PluginTestBase;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The money rules every sale and purchase rests on; plain arithmetic, no server needed. */
class MoneyUtilTest extends PluginTestBase {

    private static BigDecimal money(String value) {
        return new BigDecimal(value);
    }

    @Test
    void roundsHalfUpToCentsAndTaxesTheRoundedTotal() {
        // Rounding is half-up on the exact decimal: 2.675 goes up to 2.68, and 2.6749 goes down to
        // 2.67 in one step.
        assertEquals(money("2.68"), MoneyUtil.round(money("2.675")));
        assertEquals(money("2.67"), MoneyUtil.round(money("2.6749")));
        // As a double, 0.1 + 0.2 is 0.30000000000000004, and of rounds it to 0.30.
        assertEquals(money("0.30"), MoneyUtil.of(0.1 + 0.2));
        // 5% of 19.99 is 0.9995: the seller gets 18.99, not 18.9905 nor 19.00.
        BigDecimal tax = MoneyUtil.tax(money("19.99"), BigDecimal.valueOf(0.05));
        assertEquals(money("1.00"), tax);
        assertEquals(money("18.99"), MoneyUtil.sellerReceives(money("19.99"), tax));
        assertEquals(money("0.00"), MoneyUtil.tax(money("19.99"), BigDecimal.valueOf(0.0)));
    }

    @Test
    void parsesTypedPricesToCentsOrNothing() {
        // The input is trimmed and then rounded half-up, so 1.005 becomes 1.01; exponent and sign
        // forms are accepted too.
        assertEquals(money("1.01"), MoneyUtil.parse(" 1.005 "));
        assertEquals(money("1000.00"), MoneyUtil.parse("1e3"));
        assertEquals(money("-5.00"), MoneyUtil.parse("-5"));
        // Trailing text makes the whole input invalid rather than yielding the leading 12.
        assertNull(MoneyUtil.parse("12abc"));
        assertNull(MoneyUtil.parse("  "));
        assertNull(MoneyUtil.parse(null));
    }

    @Test
    void formatsWithTheConfiguredCurrencyAndNoGrouping() {
        try {
            // A null prefix gives no prefix, and 1234.5 prints with two decimals and no thousands
            // separator.
            MoneyUtil.setCurrencyFormat(null, " coins");
            assertEquals("1234.50 coins", MoneyUtil.format(1234.5));
        } finally {
            // The currency format is static state, so the finally block restores "$" for the check
            // below and for other tests.
            MoneyUtil.setCurrencyFormat("$", "");
        }
        assertEquals("$0.10", MoneyUtil.format(money("0.1")));
    }
}
