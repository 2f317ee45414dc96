/*
 * Checked exception that carries a message and, optionally, an underlying cause.
 */
package com.telteno.psp.service.su;

public class XmlDbParseException extends Exception
{
	public XmlDbParseException(String message)
	{
		super(message);
	}

	public XmlDbParseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	private static final long serialVersionUID = 325059039264698873L;

}
