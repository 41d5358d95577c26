package com.ellefen.jdbc.cassandracloud;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Numbered driver messages read from a resource bundle: key N holds the MessageFormat text of
 * message N; message 0 is the prefix that names the driver.
 */
public class BaseMessages {
	private ResourceBundle bundle;

	public BaseMessages() {
	}

	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Text of a message with its arguments filled in.
	 *
	 * @throws MissingResourceException when this object's bundle has no such message.
	 */
	public String getMessage(int number, String args[]) throws MissingResourceException {
		// No bundle set counts as a missing message.
		if (bundle == null)
			throw new MissingResourceException("No message bundle", getClass().getName(), String.valueOf(number));
		String text = bundle.getString(String.valueOf(number));
		// Without arguments the text is returned as is, not through MessageFormat, so quotes and
		// braces stay as written.
		return (args == null) ? text : MessageFormat.format(text, (Object[]) args);
	}

	public String getMessage(int number, String args[], boolean prefixed) {
		String text = getMessage(number, args);
		// The prefix is message 0, read from the same bundle, so a bundle without key 0 fails even
		// when message N exists.
		return prefixed ? getMessage(0, null) + text : text;
	}
}
