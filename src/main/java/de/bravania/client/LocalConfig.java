/*
 * Keeps the client's local settings as Properties loaded from an XML file and resolves each key in
 * this order: a "dmsserver."-prefixed system property or environment variable, then the file
 * value, then a default collected by reflection from ConfigParameter.Client. Changes go through
 * setProperty, which notifies listeners only on a real change. It then either saves at once in
 * synchronous mode or marks the config dirty until save is called. Only the file-backed values are
 * ever written, with keys sorted.
 */
package de.bravania.client;

import de.renvofen.commons.config.impl.AbstractCombinedStringBasedConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse beschreibt die lokalen Einstellungen des Programms, die in der
 * lokalen Config-Datei abgelegt werden.
 * 
 * Werte koennen ueber System-Properties oder Umgebungsvariablen mit dem
 * Praefix "dmsserver." ueberschrieben werden.
 */
public class LocalConfig extends AbstractCombinedStringBasedConfig
{

	private static final Logger LOG = LoggerFactory.getLogger(LocalConfig.class);

	/**
	 * Maps each configuration key, which is the value of a public static field of
	 * ConfigParameter.Client, to the value of its "__DEFAULT__"-prefixed partner field.
	 */
	private static final Map<String, String> defaultValues = new HashMap<String, String>();

	static
	{
		// For a field X with a partner field __DEFAULT__X, the value of X becomes the key and the
		// value of __DEFAULT__X becomes its default. If the partner is missing, getField throws
		// and that key simply has no default; a non-String value fails the cast and is skipped the
		// same way.
		for (Field field : ConfigParameter.Client.class.getFields())
		{
			if (Modifier.isStatic(field.getModifiers()))
			{
				if (field.getName().startsWith("__DEFAULT__"))
				{
					// ignore default values
					continue;
				}
				try
				{
					Field defaultValue = ConfigParameter.Client.class
							.getField("__DEFAULT__" + field.getName());
					// The object argument to Field.get is ignored for static fields, so passing
					// the class object is enough here.
					defaultValues.put(
							(String) field.get(ConfigParameter.Client.class),
							(String) defaultValue
									.get(ConfigParameter.Client.class));
				} catch (Exception e)
				{
					// do nothing on missing default value
				}
			}
		}
	}

	private String getOverrideValue(String key)
	{
		// A system property wins over an environment variable with the same name.
		String value = System.getProperty("dmsserver." + key);
		if (value == null)
		{
			value = System.getenv("dmsserver." + key);
		}
		return value;
	}

	private String getDefaultValue(String key)
	{
		return defaultValues.get(key);
	}

	/**
	 * Listeners run on the caller's thread in the order they were registered. When called from
	 * setProperty, this happens while the instance lock is held.
	 */
	private void firePropertyChangeEvent(String property, Object oldValue,
			Object newValue)
	{
		PropertyChangeEvent evt = new PropertyChangeEvent(this, property,
				oldValue, newValue);
		for (PropertyChangeListener listener : this.propertyChangeListeners)
		{
			listener.propertyChange(evt);
		}
	}

	/**
	 * Writes a copy of the stored properties whose stringPropertyNames returns the key names as a
	 * sorted, read-only set. Write errors propagate to save, and the stream is closed even then.
	 */
	private void storePropertiesSorted(File file, String comment) throws IOException
	{
		// write the keys in sorted order
		Properties tmp = new Properties()
		{
			@Override
			public Set<String> stringPropertyNames()
			{
				return Collections.unmodifiableSet(new TreeSet<String>(
						super.stringPropertyNames()));
			}
		};
		// Only values from the file or set through setProperty are copied; overrides and
		// reflection defaults are never written.
		tmp.putAll(this.properties);
		try (FileOutputStream xmlStream = new FileOutputStream(file))
		{
			tmp.storeToXML(xmlStream, comment);
		}
	}

	private File file;
	private String comment;

	private List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();

	private Properties properties = new Properties();
	/**
	 * When true, every real change is saved immediately; when false, changes only set dirty.
	 */
	private boolean synchronous = false;
	/**
	 * True while a change has been made but not yet written by save.
	 */
	private boolean dirty = false;

	/**
	 * With a null file the constructor returns at once, leaving file and comment null and the
	 * properties empty. A missing file also starts empty and is only created by a later save. A
	 * load error is logged, and construction still completes.
	 */
	public LocalConfig(File file, String comment)
	{
		if (file == null)
		{
			return;
		}
		this.file = file;
		this.comment = comment;

		if (file.exists())
		{
			try (InputStream is = new FileInputStream(file))
			{
				this.properties.loadFromXML(is);
			} catch (FileNotFoundException e)
			{
				LOG.error("Konte Konfigurationsdatei nicht einladen", e);
				e.printStackTrace();
			} catch (Exception e)
			{
				LOG.error(e.getLocalizedMessage(), e);
				e.printStackTrace();
			}
		}
	}

	public boolean isDirty()
	{
		return this.dirty;
	}

	/**
	 * With no file, nothing is written but dirty is still cleared. A failed write leaves it set.
	 */
	public synchronized void save()
	{
		if (this.file != null)
		{
			try
			{
				storePropertiesSorted(this.file, this.comment);
			} catch (Exception e)
			{
				LOG.error("Konfiguration konnte nicht gespeichert werden!", e);
				return;
			}
		}
		this.dirty = false;
	}

	@Override
	protected String deleteProperty(String key)
	{
		// Deletion is setProperty with a null value, which removes the key from the stored
		// properties.
		return setProperty(key, null);
	}

	@Override
	protected String getProperty(String key)
	{
		// Lookup order: override, then file value, then reflection default; null if none of them
		// has the key.
		String value = getOverrideValue(key);
		if (value == null)
		{
			value = this.properties.getProperty(key);
		}
		if (value == null)
		{
			value = getDefaultValue(key);
		}
		return value;
	}

	/**
	 * The override and default checks repeat what getProperty(key) already does, so the result
	 * equals getProperty(key) with defaultValue as the last fallback. Example: a key with no
	 * override, no file entry and no ConfigParameter default returns defaultValue.
	 */
	public String getProperty(String key, String defaultValue)
	{
		String value = getOverrideValue(key);
		if (value == null)
		{
			value = getProperty(key);
		}
		if (value == null)
		{
			value = getDefaultValue(key);
		}
		if (value == null)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Returns the previous stored file value, not an override. Setting a key to the value it
	 * already holds fires no event and leaves dirty unchanged. Setting null fires an event only if
	 * the key was present.
	 */
	@Override
	protected synchronized String setProperty(String key, String value)
	{
		String previous = null;
		if (value == null)
		{
			previous = (String) this.properties.remove(key);
			if (previous != null)
			{
				firePropertyChangeEvent(key, previous, value);
				if (this.synchronous)
				{
					// save is synchronized too; the call works because the lock is reentrant for
					// the thread that already holds it.
					save();
				} else
				{
					this.dirty = true;
				}
			}
		} else
		{
			previous = (String) this.properties.setProperty(key, value);
			if (!value.equals(previous))
			{
				firePropertyChangeEvent(key, previous, value);
				if (this.synchronous)
				{
					save();
				} else
				{
					this.dirty = true;
				}
			}
		}
		return previous;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertyChangeListeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertyChangeListeners.remove(listener);
	}

	public boolean isSynchronous()
	{
		return this.synchronous;
	}

	/**
	 * Returns the old mode. Switching to synchronous does not write changes that are already
	 * pending; they stay dirty until the next save.
	 */
	public boolean setSynchronous(boolean synchronous)
	{
		boolean previousValue = this.synchronous;
		this.synchronous = synchronous;
		return previousValue;
	}

}
