// stands in (off Windows) for Jacob's com.jacob.com.ComFailException, a failed COM call
package com.jacob.com;

public class ComFailException extends RuntimeException
{
	private static final long	serialVersionUID	= 1L;

	public ComFailException(String message)
	{
		super(message);
	}
}
