package de.norrivia.client.shared;

/**
 * implement this interface to be informed about the progress of the
 * registration
 */
public interface RegistrationStepListener {

	/** the Events this listener can get */
	public enum RegistrationStepEvent {
		/** keys for digital signature are generated */
		GENKEYPAIR_DIGITAL_SIGNATURE, 
		/** keys for key encryption are generated */
		GENKEYPAIR_KEY_ENCRYPTION, 
		/** request informations is generated */
		GENERATE_PKCS10_REQUESTS
	};
	
	/**
	 * @param event
	 *            the event
	 */
	public void onStep(RegistrationStepEvent event);
}
