/*
 * Connects log4j2 to the SQLAppenderManager singleton: log4j builds the appender through the
 * plugin factory from a configuration element named SQLAppender, and each event that passes the
 * filter goes unchanged to the manager, which copies, queues and writes it.
 */
package de.bravania.client.log;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * log4j2 appender "SQLAppender": hands every event to the SQLAppenderManager.
 */
@Plugin(name = "SQLAppender", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE)
public class SQLLogAppender extends AbstractAppender
{
	private SQLLogAppender(String name, Filter filter)
	{
		// ignoreExceptions is true, so log4j handles any exception thrown by append instead of
		// passing it back to the code that logged; no layout is set.
		super(name, filter, null, true, Property.EMPTY_ARRAY);
	}

	@PluginFactory
	public static SQLLogAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Filter") Filter filter)
	{
		return new SQLLogAppender(name, filter);
	}

	@Override
	public void append(LogEvent event)
	{
		SQLAppenderManager.GetInstance().append(event);
	}
}
