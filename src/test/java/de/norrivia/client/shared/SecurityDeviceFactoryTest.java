package de.norrivia.client.shared;

import static de.norrivia.client.shared.SecurityDeviceFactory.ELSTERHARDTOKEN;
import static de.norrivia.client.shared.SecurityDeviceFactory.ELSTERSOFTTOKEN;
import static de.norrivia.client.shared.SecurityDeviceFactory.EXTERNHARDTOKEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.shared.cuts.NorriviaStick2;
import de.norrivia.client.shared.exceptions.NoSuchSecurityDeviceException;

import org.junit.jupiter.api.Test;

class SecurityDeviceFactoryTest {

	@Test
	void eachTypeAndSubtypeGivesItsDeviceOpenedOrCreated() throws Exception {
		// Each row gives type, subtype and expected class, for both opening and creating.
		Object[][] cases = { { ELSTERSOFTTOKEN, 0, SoftToken.class }, { ELSTERHARDTOKEN, 1, NorriviaStick.class },
				{ ELSTERHARDTOKEN, 2, NorriviaLegacyStick.class }, { ELSTERHARDTOKEN, 3, NorriviaStick2.class },
				{ EXTERNHARDTOKEN, 0, ExternalToken.class }, { EXTERNHARDTOKEN, 7, ExternalToken.class } };
		for (Object[] c : cases) {
			int type = (Integer) c[0];
			int subtype = (Integer) c[1];
			assertEquals(c[2], SecurityDeviceFactory.openSecurityDevice(type, subtype).getClass());
			assertEquals(c[2], SecurityDeviceFactory.createSecurityDevice(type, subtype).getClass());
		}
		// mCreate is the only difference between an opened device and a created one; a soft token
		// with subtype 1 is accepted too.
		for (int[] c : new int[][] { { ELSTERSOFTTOKEN, 1 }, { ELSTERHARDTOKEN, 1 }, { ELSTERHARDTOKEN, 3 } }) {
			assertFalse(((NorriviaToken) SecurityDeviceFactory.openSecurityDevice(c[0], c[1])).mCreate);
			assertTrue(((NorriviaToken) SecurityDeviceFactory.createSecurityDevice(c[0], c[1])).mCreate);
		}
	}

	@Test
	void unknownTypeOrHardTokenWithoutStickSubtypeIsRejected() {
		// A hard token needs subtype 1 to 3, so 0 and 4 fail, as do the unknown types 3 and -1.
		int[][] cases = { { ELSTERHARDTOKEN, 0 }, { ELSTERHARDTOKEN, 4 }, { 3, 0 }, { -1, 1 } };
		for (int[] c : cases) {
			assertThrows(NoSuchSecurityDeviceException.class, () -> SecurityDeviceFactory.openSecurityDevice(c[0], c[1]));
			assertThrows(NoSuchSecurityDeviceException.class, () -> SecurityDeviceFactory.createSecurityDevice(c[0], c[1]));
		}
	}
}
