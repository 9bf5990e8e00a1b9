/*
 * Declares a remote test call that takes a HelloIn message and returns a HelloOut response, and
 * may throw RemoteException. Each record has a fluent builder.
 */
package de.kfz3000.jgeneric.api;

import de.renvofen.jgeneric.RemoteException;

/**
 * Testdienst: beantwortet eine Nachricht mit einer Antwort.
 */
public interface HelloWorldService
{

	public HelloOut hello(HelloIn in) throws RemoteException;

	public record HelloIn(String message)
	{

		public static Builder builder()
		{
			return new Builder();
		}

		public static class Builder
		{
			private String message;

			public Builder message(String message)
			{
				this.message = message;
				return this;
			}

			/**
			 * A builder that never got a message builds HelloIn with a null message.
			 */
			public HelloIn build()
			{
				return new HelloIn(message);
			}
		}
	}

	public record HelloOut(String response)
	{

		public static Builder builder()
		{
			return new Builder();
		}

		public static class Builder
		{
			private String response;

			public Builder response(String response)
			{
				this.response = response;
				return this;
			}

			/**
			 * A builder that never got a response builds HelloOut with a null response.
			 */
			public HelloOut build()
			{
				return new HelloOut(response);
			}
		}
	}

}
