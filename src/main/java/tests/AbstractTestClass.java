package tests;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basis der Testprogramme: stellt den Logger bereit und gibt ab Level DEBUG auf der Konsole aus.
 */
public abstract class AbstractTestClass
{
	protected static final Logger	LOG	= LoggerFactory.getLogger(AbstractTestClass.class);

	static
	{
		Configurator.setRootLevel(Level.DEBUG);
	}
}
