package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.norrivia.client.shared.Constants.EbaXpathValue;
import de.norrivia.client.shared.Constants.PinState;

/** The parsers of Constants: the XPath names with their aliases, and the PIN states by code. */
class ConstantsTest {

	@Test
	void xpathValuesTakeTheirAliasesInAnyCaseAndRejectOthers() {
		// Aliases match in any case: "send-AUTH" gives DATENTEIL, and "Send-Sig" and "nutzdaten"
		// give NUTZDATEN.
		assertEquals(EbaXpathValue.DATENTEIL, EbaXpathValue.parseString("send-AUTH"));
		assertEquals(EbaXpathValue.NUTZDATEN, EbaXpathValue.parseString("Send-Sig"));
		assertEquals(EbaXpathValue.NUTZDATEN, EbaXpathValue.parseString("nutzdaten"));
		assertEquals(EbaXpathValue.ANTRAGSDATEN, EbaXpathValue.parseString("Antragsdaten"));
		assertEquals("//norriviaDefaultNs:DatenTeil", EbaXpathValue.DATENTEIL.getValue());
		// Unknown names and null both throw rather than returning null.
		assertThrows(RuntimeException.class, () -> EbaXpathValue.parseString("send"));
		assertThrows(RuntimeException.class, () -> EbaXpathValue.parseString(null));
	}

	@Test
	void pinStatesAreFoundByTheirCode() {
		assertEquals(PinState.statusNone, PinState.valueOf(0));
		assertEquals(PinState.statusLockedIfPinError, PinState.valueOf(3));
		// valueOf(int) returns null for a code without a state, unlike the enum's valueOf(String),
		// which throws.
		assertNull(PinState.valueOf(4));
	}
}
