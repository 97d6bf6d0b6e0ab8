/*
 * Holds where a production step took place: an upper-case country code and a single lower-case
 * step code, parsed from a "COUNTRY:step" fragment. Either code can be turned into localized text
 * through the string resource that Helper.getStringId returns for it. The string constructor
 * parses through the static factory and copies its two fields, so parse exceptions leave that
 * constructor.
 */
package com.jalvadex.android.care;

import android.content.res.Resources;

import com.jalvadex.android.util.Helper;

import java.util.StringTokenizer;

public class MadeInDescriptor {
	private static final String PRODUCTION_STEP_DELIMITER = ":";
	String productionStepCode;
	String countryCode;

	public MadeInDescriptor(String madeInString) {
		// form check of incoming madeIn descriptor string and
		// store it in canonical form
		MadeInDescriptor madeInDescriptor = createCanonicalMadeInAndCheckFormat(madeInString);

		// use value of extra attributes rather than madeIn string
		countryCode = madeInDescriptor.getCountryCode();
		productionStepCode = madeInDescriptor.getProductionStepCode();
	}

	public MadeInDescriptor(String countryCode, String productionStepCode) {
		this.countryCode = countryCode;
		this.productionStepCode = productionStepCode;
	}

	/**
	 * Default used while parsing: empty country and step "m", which stays when the fragment has no
	 * step part.
	 */
	public MadeInDescriptor() {
		this.countryCode = "";
		this.productionStepCode = "m";
	}

	/**
	 * Trims the input and splits it on ":", with repeated colons collapsing. The first token must
	 * be at least two characters and is upper-cased. Each later token must be at most one
	 * character, and the last one wins, lower-cased. " gb:D " gives GB/d, "CN" gives CN/m, "X:m"
	 * throws StringIndexOutOfBoundsException, and "" or ":" throw IllegalArgumentException.
	 */
	public static MadeInDescriptor createCanonicalMadeInAndCheckFormat(String madeInString)
		throws StringIndexOutOfBoundsException,
				IllegalArgumentException,
				NumberFormatException {
		// trim raw madeInStr found in QR code
		madeInString = madeInString.trim();

		String key;
		String value;
		// allocate string for canonical form to be created
		MadeInDescriptor madeInDescriptor = null;

		// first substring is country code 'key', the following ones are the production step 'value'
		boolean parsingForKey = true;

		StringTokenizer st = new StringTokenizer(madeInString, PRODUCTION_STEP_DELIMITER);

		while (st.hasMoreElements()) {
			if (parsingForKey) {
				key = (String) st.nextElement();
				madeInDescriptor = new MadeInDescriptor();
				if (key.length() < 2) throw new StringIndexOutOfBoundsException("Key length too short");
				madeInDescriptor.setCountryCode(key);
			}
			else {
				value = (String) st.nextElement();
				if (value.length() > 1) throw new StringIndexOutOfBoundsException("ProductionStepCode value too long");
				madeInDescriptor.setProductionStepCode(value);
			}
			// After the first token every remaining token is treated as a step value.
			parsingForKey = false;
		}
		if (madeInDescriptor == null) throw new IllegalArgumentException("Missing country code");
		return madeInDescriptor;
	}

	/**
	 * The resource id comes from Helper.getStringId(countryCode), and the declared checked
	 * exceptions pass straight to the caller; getDecodedProductionStepCode does the same with the
	 * step code.
	 */
	public String getDecodedCountryCode(Resources resources)
		throws IllegalArgumentException,
	    	   SecurityException,
	    	   IllegalAccessException,
	    	   NoSuchFieldException {
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append(resources.getText(Helper.getStringId(countryCode)));
		return stringBuilder.toString();
	}

	public String getDecodedProductionStepCode(Resources resources)
		throws IllegalArgumentException,
	       	   SecurityException,
	       	   IllegalAccessException,
	       	   NoSuchFieldException {
	    StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(resources.getText(Helper.getStringId(productionStepCode)));
		return stringBuilder.toString();
	}
	
	public String getProductionStepCode() {
		return productionStepCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Setters normalize case: country to upper, step to lower. A null argument throws
	 * NullPointerException.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode.toUpperCase();
	}

	public void setProductionStepCode(String productionStepCode) {
		this.productionStepCode = productionStepCode.toLowerCase();
	}
}
