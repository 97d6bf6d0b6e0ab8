/*
 * Parses and normalises textile fibre codes made of a letter, a number, a colon and a percentage,
 * such as "s1:50", into a fibre name padded to two digits and a percentage string, and looks up
 * the fibre's display name in the textilefibrescoding XML resource through Helper. The
 * one-argument constructor runs the same parser and copies its result. Bad input surfaces as the
 * runtime exceptions the parser throws.
 */
package com.jalvadex.android.care;

import android.content.res.Resources;

import com.jalvadex.android.util.Helper;

import java.util.StringTokenizer;

public class TextileFibreDescriptor {
	private static final String PERCENT_DELIMITER = ":";
	String textileFibreName;
	String percentage;

	public TextileFibreDescriptor(String shortCode) {
		TextileFibreDescriptor code = createCanonicalTextileFibreNumberAndCheckFormat(shortCode);
		this.textileFibreName = code.getTextileFibreName();
		this.percentage = code.getPercentage();
	}

	/**
	 * Checks the format of a textile fibre code with percentage (eg s1:50)
	 * and normalises the code to two digits (eg s01 instead of s1).
	 * 
	 * @return {@link TextileFibreDescriptor}
	 */
	public static TextileFibreDescriptor createCanonicalTextileFibreNumberAndCheckFormat(String textileFibreCode)
			throws StringIndexOutOfBoundsException, IllegalArgumentException, NumberFormatException {
		TextileFibreDescriptor result = null;
		int indexFirstCharacter = 0;
		Integer number;
		Character firstCharacter;
		
		// Checked before trimming; with no colon there can be no percentage token.
		if (textileFibreCode.indexOf(PERCENT_DELIMITER) < 0) {
			throw new IllegalArgumentException("Missing percentage value");
		}
		textileFibreCode = textileFibreCode.trim();
		// Empty tokens are skipped, so "s1::50" parses like "s1:50".
		StringTokenizer tokenizer = new StringTokenizer(textileFibreCode, PERCENT_DELIMITER);

		boolean isLabelSection = true;
		while (tokenizer.hasMoreElements()) {
			String token = (String) tokenizer.nextElement();
			if (isLabelSection) {
				isLabelSection = false;
				result = new TextileFibreDescriptor();
				if (token.length() < 2) {
					throw new StringIndexOutOfBoundsException("Key length too short");
				}
				firstCharacter = Character.toLowerCase(token.charAt(indexFirstCharacter));
				if ('n' != firstCharacter && 's' != firstCharacter) {
					throw new IllegalArgumentException("First character must be letter 'S' or 'N'");
				}
				// drop the first character and pass the rest to the parser.
				// This will generate a NumberFormatException for illegal codes.
				number = Integer.parseInt(token.substring(indexFirstCharacter + 1));

				// Example: "S7" gives first character 's' and number 7, so "s07"; "n123" stays
				// "n123" because %02d only pads.
				result.setTextileFibreName(String.valueOf(firstCharacter).concat(String.format("%02d", number)));
			} else {
				// Every token after the label is a percentage of at most three characters;
				// parseInt only validates it, the text is what gets stored, and with several, as
				// in "s1:50:30", the last one ("30") wins.
				if (token.length() > 3) {
					throw new StringIndexOutOfBoundsException("Percentage value too long");
				}
				Integer.parseInt(token);
				result.setPercentage(token);
			}
		}
		// Covers input like "s1:", where only the label token exists.
		if (result == null || result.getPercentage() == null) {
			throw new IllegalArgumentException("Missing percentage value");
		}
		return result;
	}

	public TextileFibreDescriptor(String code, String percent) {
		this.textileFibreName = code;
		this.percentage = percent;

	}

	public TextileFibreDescriptor() {

	}

	public String getDecodedTextileFibreName(Resources resources) {
		return Helper.getAttribute(resources, R.xml.textilefibrescoding, textileFibreName, "coding", "name");
	}

	public String getPercentage() {
		return percentage;
	}

	public String getTextileFibreName() {
		return textileFibreName;
	}

	public void setTextileFibreName(String textileFibreName) {
		this.textileFibreName = textileFibreName;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}
}
