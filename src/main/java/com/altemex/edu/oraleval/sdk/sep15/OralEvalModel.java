package com.altemex.edu.oraleval.sdk.sep15;

/**
 * The oral text of an offline evaluation as JSON: the text to read and its language.
 */
public class OralEvalModel {
	private String DisplayText;
	/**
	 * Takes OralEvalEnum.getMode(), "en" or "cn".
	 */
	private String Language;

	public String getDisplayText() {
		return DisplayText;
	}

	public void setDisplayText(String displayText) {
		DisplayText = displayText;
	}

	public void setLanguage(String language) {
		Language = language;
	}
}
