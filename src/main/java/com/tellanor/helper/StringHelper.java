package com.tellanor.helper;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

import java.io.IOException;

public class StringHelper {

	/**
	 * Returns indent spaces; zero or a negative value gives an empty string.
	 */
	public static String generateIndentation(int indent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Recursively renders an ASN.1 tree, adding two spaces of indentation per nesting level.
	 */
	public static String formatASN1Object(ASN1Object obj, int indent) throws CodingException {

		StringBuilder sb = new StringBuilder();
		String indentation = generateIndentation(indent);
		sb.append(indentation).append(obj.getAsnType().getName());

		if (obj.isConstructed()) {
			sb.append(" [\n");
			for (int c = 0; c < obj.countComponents(); c++) {
				ASN1Object child = obj.getComponentAt(c);
				sb.append(formatASN1Object(child, indent + 2));
			}
			sb.append(indentation).append("]\n");
		} else {
			if (obj instanceof OCTET_STRING) {
				try {
					byte[] wholeValue = ((OCTET_STRING) obj).getWholeValue();
					// Octet strings are shown both as text in the platform charset and as hex,
					// since they may hold either.
					sb.append(": ").append("\"").append(new String(wholeValue)).append("\"")
							.append(" (").append(formatByteArray(wholeValue)).append(")").append("\n");
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				sb.append(": ").append(obj.getValue()).append("\n");
			}
		}

		return sb.toString();
	}


	public static String formatByteArray(final byte[] byteArray) {
		StringBuilder hexString = new StringBuilder();

		for (byte b : byteArray) {
			// Uppercase hex pairs separated by spaces, e.g. {0x0a, 0xff} gives "0A FF"; trim drops
			// the trailing space.
			hexString.append(String.format("%02X ", b)); //$NON-NLS-1$
		}
		return hexString.toString().trim();
	}
}
