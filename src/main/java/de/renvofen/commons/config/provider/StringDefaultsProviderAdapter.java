package de.renvofen.commons.config.provider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Passes every call to the wrapped provider, and answers a missing key with the default of the
 * defaults class: a public static String field X holding the key and its partner "__DEFAULT__X"
 * holding the default value.
 */
public class StringDefaultsProviderAdapter implements StringConfigPropertyProvider
{

	private static final String DEFAULT_PREFIX = "__DEFAULT__";

	private final Map<String, String> defaultValues = new HashMap<String, String>();
	private final StringConfigPropertyProvider provider;

	public StringDefaultsProviderAdapter(Class<?> defaults, StringConfigPropertyProvider provider)
	{
		this.provider = provider;
		for (Field field : defaults.getFields())
		{
			if (!Modifier.isStatic(field.getModifiers()) || field.getName().startsWith(DEFAULT_PREFIX))
			{
				continue;
			}
			try
			{
				Field defaultValue = defaults.getField(DEFAULT_PREFIX + field.getName());
				this.defaultValues.put((String) field.get(null), (String) defaultValue.get(null));
			} catch (NoSuchFieldException | IllegalAccessException | ClassCastException e)
			{
				// a field without a String partner has no default
			}
		}
	}

	@Override
	public String getProperty(String key)
	{
		String value = this.provider.getProperty(key);
		if (value == null)
		{
			value = this.defaultValues.get(key);
		}
		return value;
	}

	@Override
	public String setProperty(String key, String value)
	{
		return this.provider.setProperty(key, value);
	}

	@Override
	public String deleteProperty(String key)
	{
		return this.provider.deleteProperty(key);
	}

}
