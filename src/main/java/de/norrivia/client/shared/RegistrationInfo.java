package de.norrivia.client.shared;

import iaik.pkcs.pkcs10.CertificateRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RegistrationInfo} informations relevant for registration at server
 */
public class RegistrationInfo {
	/**
	 * Starts empty. The byte[] constructors leave it that way, while the list constructors replace
	 * it with the caller's list itself, which may be null.
	 */
	private List<CertificateRequest> certificateRequestList = new ArrayList<CertificateRequest>();

	/**
	 * Set only by the byte[] constructors; it is null otherwise.
	 */
	private byte[] registrationData;

	/**
	 * Kept as char[]. getPuk returns this same array, so a caller can overwrite it after use. A
	 * null puk stays null.
	 */
	private char[] puk;

	/**
	 * C'tor
	 * 
	 * @param certificateRequestList
	 *            requests
	 * @param puk
	 *            puk
	 */
	public RegistrationInfo(
			final List<CertificateRequest> certificateRequestList,
			final String puk) {
		this.setCertificateRequestList(certificateRequestList);
		setPuk(puk);
	}

	/**
	 * C'tor
	 * 
	 * @param certificateRequestList
	 *            requests
	 */
	public RegistrationInfo(
			final List<CertificateRequest> certificateRequestList) {
		this(certificateRequestList, null);
	}

	/**
	 * C'tor for scheme independence token binding
	 * 
	 * @param registrationData
	 *            the registration data for the registration for the scheme
	 *            independence token binding
	 * @param puk
	 *            the puk
	 */
	public RegistrationInfo(final byte[] registrationData, final String puk) {
		setRegistrationData(registrationData);
		setPuk(puk);
	}

	/**
	 * C'tor for scheme independence token binding
	 * 
	 * @param registrationData
	 *            the registration data for the registration for the scheme
	 *            independence token binding
	 */
	public RegistrationInfo(final byte[] registrationData) {
		this(registrationData, null);
	}

	/**
	 * @return registrationData
	 */
	public byte[] getRegistrationData() {
		return registrationData;
	}

	/**
	 * @param registrationData
	 *            the registrationData to set
	 */
	private void setRegistrationData(final byte[] registrationData) {
		this.registrationData = registrationData;
	}

	/**
	 * @param certificateRequestList
	 *            the certificateRequestList to set
	 */
	private void setCertificateRequestList(
			final List<CertificateRequest> certificateRequestList) {
		this.certificateRequestList = certificateRequestList;
	}

	/**
	 * @return the certificateRequestList
	 */
	public List<CertificateRequest> getCertificateRequestList() {
		return certificateRequestList;
	}

	/**
	 * @return the puk
	 */
	public char[] getPuk() {
		return puk;
	}

	/**
	 * @param puk
	 *            the puk to set
	 */
	private void setPuk(String puk) {
		this.puk = puk == null ? null : puk.toCharArray();
	}
}
