/*
 * Loads printer-related environment variables for the current user and host from an XML file in a
 * fixed directory and collects them in the sessionEnvs map. start first reads a ref-to-name table
 * of printers and three settings from the targets element. It then queries target/env entries in
 * up to three steps: user and host both matching, then host-only and user-only targets in an order
 * chosen by searchSequence. Each step turns its env nodes into name/value pairs through readENVs,
 * which resolves ref attributes against the printer table. Later steps either keep earlier values
 * or overwrite them, depending on duplicateDealing, and readWriteTest repeats the whole sequence
 * into the same map.
 */
package tests;

import de.bravania.share.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PrinterConfigTest
        extends AbstractTestClass
{
	/**
	 * Directory that holds newXML.xml; both lookup methods build their File from it, so the test
	 * only finds a config placed exactly there.
	 */
	private static String configPath = "/home/tester/Downloads";
	
	/**
	 * Result of the lookups, mapping env name to value; it is never cleared, so running start and
	 * then readWriteTest on one instance merges both runs into one map.
	 */
	private Map<String,String> sessionEnvs = new HashMap<>();

	public static void main(String[] args)
		throws Exception
	{
		// main runs only start; readWriteTest is not called from here.
		new PrinterConfigTest().start();
	}
	/**
	 * Returns nothing: results land in sessionEnvs, and a missing file or any caught parse, I/O or
	 * XPath error is only logged, so callers must inspect the map to see what was found.
	 */
	public void start()
			throws XPathExpressionException, FileNotFoundException,
				SAXException, IOException, ParserConfigurationException
	{
		File clientconfig = new File(configPath, "newXML.xml");
		// A missing file skips the whole lookup and only logs an error, leaving sessionEnvs
		// unchanged.
		if (clientconfig.exists() == true)
		{
			LOG.debug("Einladen der " + clientconfig.getAbsolutePath());
			try
			{
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// Keine externen Entitaeten oder DTDs nachladen
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document document = builder.parse(clientconfig);
				XPath xPath = XPathFactory.newInstance().newXPath();
				NodeList nodeList = null;
				Node node = null;
				String expression = null;
				String username = Utils.getLocalUserName();
				// The CLIENTNAME environment variable wins over the local host name; only when it
				// is unset or empty does the code fall back to Utils.getLocalHostName.
				String hostname = System.getenv("CLIENTNAME");
				if (hostname == null || "".equals(hostname) == true)
				{
					hostname = Utils.getLocalHostName();
				}
				// Benutzer- und Hostname als XPath-Variablen uebergeben
				final String usernameValue = String.valueOf(username);
				// String.valueOf turns a null name into the text "null", so the XPath variables
				// never resolve to a Java null.
				final String hostnameValue = String.valueOf(hostname);
				// The resolver answers by local name alone: $username gets the user name and every
				// other variable, here only $hostname, gets the host name.
				xPath.setXPathVariableResolver(variable -> "username".equals(variable.getLocalPart()) ? usernameValue : hostnameValue);
				
				// Default-Verhalten
				boolean continueOnHit = false;
				// These defaults stay in force when the targets element or any of its three
				// attributes is missing.
				String searchSequence = "fullThenHost";
				String duplicateDealing	= "keep";
				Map<String,String> printers = new HashMap<>();
				
				// Drucker einlesen
				expression = "/printerconfig/printers/printer/name";
				// Builds the ref-to-name table, e.g. a printer element with ref="p1" and name
				// Laser yields p1 -> Laser; a repeated ref keeps the last name. Each printer
				// element needs a ref attribute, since getNamedItem returns null otherwise and the
				// chained call throws.
				nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
				if (nodeList != null)
				{
					String ref = null;
					String name = null;
					for (int i=0; i < nodeList.getLength(); i++)
					{
						ref = nodeList.item(i).getParentNode().getAttributes().getNamedItem("ref").getTextContent();
						name = nodeList.item(i).getTextContent();
						printers.put(ref, name);
					}
				}
				
				// Lesen der Rahmeneinstellungen
				expression = "/printerconfig/targets";
				// Only the first targets element is read for the three settings.
				node = (Node) xPath.evaluate(expression, document, XPathConstants.NODE);
				if (node != null)
				{
					NamedNodeMap attr = node.getAttributes();
					node = attr.getNamedItem("continueOnHit");
					if (node != null)
					{
						// Boolean.parseBoolean yields true only for "true" in any letter case; any
						// other text leaves continueOnHit false.
						continueOnHit = Boolean.parseBoolean(node.getTextContent());
					}
					node = attr.getNamedItem("searchSequence");
					if (node != null)
					{
						// Any value other than exactly "fullThenHost" selects the user-first order
						// for steps two and three.
						searchSequence = node.getTextContent();
					}
					node = attr.getNamedItem("duplicateDealing");
					if (node != null)
					{
						// Any value other than exactly "keep" makes steps two and three overwrite
						// keys that are already set.
						duplicateDealing = node.getTextContent();
					}
				}
				if (LOG.isTraceEnabled() == true)
				{
					LOG.trace("Einladekonfiguration:");
					LOG.trace("\tcontinueOnHit:    "+continueOnHit);
					LOG.trace("\tsearchSequence:   "+searchSequence);
					LOG.trace("\tduplicateDealing: "+duplicateDealing);
					LOG.trace("\tHostname:         '"+hostname+"'");
					LOG.trace("\tUsername:         '"+username+"'");
				}
				// Erster Schritt
				expression = "/printerconfig/targets/target[@username=$username and @hostname=$hostname]/env";
				// Step one matches only targets that carry both attributes, equal to the current
				// user and host.
				nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
				if (nodeList != null && nodeList.getLength() > 0)
				{
					Map<String,String> envs = null;					
					envs = readENVs(nodeList, printers);
					// An empty result, for instance when readENVs skips every env, counts as no
					// hit and falls through to step two.
					if (envs.size() > 0)
					{
						LOG.debug("Druckerkonfiguration für Benutzername und Hostname als Full-Hit gefunden: "+envs.size());
						for (String key : envs.keySet())
						{
							// Full-hit values go in unconditionally, overwriting anything
							// sessionEnvs still holds from an earlier run.
							sessionEnvs.put(key, envs.get(key));
						}
						// Wenn "continue on Hit" überhaupt nicht gesetzt ist, dann überspringen wir die folgenden Schritte
						if (continueOnHit == false)
						{
							// Returning inside the try still runs the finally block, so the total
							// count is logged on this path too.
							return;
						} 
					}
					else
					{
						LOG.debug("Keine Druckerkonfiguration für Benutzername und Hostname als Full-Hit gefunden");
					}
				}
				else
				{
					LOG.debug("Keine Druckerkonfiguration für Benutzername und Hostname als Full-Hit gefunden");
				}				
				// Zweiter Schritt
				if ("fullThenHost".equals(searchSequence) == true)
				{
					// With fullThenHost, step two takes targets with a matching hostname and no
					// username attribute; a target with an empty username attribute does not count
					// as lacking one.
					expression = "/printerconfig/targets/target[not(@username) and @hostname=$hostname]/env";
				}
				else
				{
					// Otherwise step two takes user-only targets: username matches and no hostname
					// attribute is present.
					expression = "/printerconfig/targets/target[@username=$username and not(@hostname)]/env";
				}
				nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
				// With NODESET the result is a list that may be empty; an empty list goes through
				// readENVs, returns an empty map and takes the not-found branch.
				if (nodeList != null)
				{
					Map<String,String> envs = readENVs(nodeList, printers);
					if (envs.size() > 0)
					{
						if ("fullThenHost".equals(searchSequence) == true)
						{
							LOG.debug("Druckerkonfiguration für den Hostnamen allein gefunden: "+envs.size());
						}
						else
						{
							LOG.debug("Druckerkonfiguration für den Benutzernamen allein gefunden: "+envs.size());								
						}
						// Eventuelle Konfliktbehandlung
						boolean override = ("keep".equals(duplicateDealing) == false);
						for (String key : envs.keySet())
						{
							if (override == true)
							{
								// Einfach überschreiben
								sessionEnvs.put(key, envs.get(key));
							}
							else
							{
								// Keep mode fills only keys that no earlier step, or earlier run
								// on this instance, has set.
								if (sessionEnvs.containsKey(key) == false)
								{
									sessionEnvs.put(key, envs.get(key));									
								}
							}
						}								
					}
					else
					{
						if ("fullThenHost".equals(searchSequence) == true)
						{
							LOG.debug("Keine Druckerkonfiguration für den Hostnamen allein gefunden");
						}
						else
						{
							LOG.debug("Keine Druckerkonfiguration für den Benutzernamen allein gefunden");								
						}
					}
				}
				else
				{
					if ("fullThenHost".equals(searchSequence) == true)
					{
						LOG.debug("Keine Druckerkonfiguration für den Hostnamen allein gefunden");
					}
					else
					{
						LOG.debug("Keine Druckerkonfiguration für den Benutzernamen allein gefunden");								
					}
				}
				// Dritter Schritt
				if ("fullThenHost".equals(searchSequence) == true)
				{
					// Step three queries whichever single-attribute kind step two did not, so both
					// kinds are read once per run unless step one returned early.
					expression = "/printerconfig/targets/target[@username=$username and not(@hostname)]/env";
				}
				else
				{
					expression = "/printerconfig/targets/target[not(@username) and @hostname=$hostname]/env";
				}
				nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
				if (nodeList != null)
				{
					Map<String,String> envs = readENVs(nodeList, printers);
					if (envs.size() > 0)
					{
						if ("fullThenHost".equals(searchSequence) == true)
						{
							LOG.debug("Druckerkonfiguration für den Benutzernamen allein gefunden: "+envs.size());
						}
						else
						{
							LOG.debug("Druckerkonfiguration für den Hostnamen allein gefunden: "+envs.size());								
						}
						// Eventuelle Konfliktbehandlung
						boolean override = ("keep".equals(duplicateDealing) == false);
						// In override mode step three can replace values from step two as well, so
						// the last step wins; in keep mode the earliest step wins.
						for (String key : envs.keySet())
						{
							if (override == true)
							{
								// Einfach überschreiben
								sessionEnvs.put(key, envs.get(key));
							}
							else
							{
								if (sessionEnvs.containsKey(key) == false)
								{
									sessionEnvs.put(key, envs.get(key));									
								}
							}
						}								
					}
					else
					{
						if ("fullThenHost".equals(searchSequence) == true)
						{
							LOG.debug("Keine Druckerkonfiguration für den Benutzernamen allein gefunden");
						}
						else
						{
							LOG.debug("Keine Druckerkonfiguration für den Hostnamen allein gefunden");								
						}
					}
				}
				else
				{
					if ("fullThenHost".equals(searchSequence) == true)
					{
						LOG.debug("Keine Druckerkonfiguration für den Benutzernamen allein gefunden");
					}
					else
					{
						LOG.debug("Keine Druckerkonfiguration für den Hostnamen allein gefunden");								
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Only these checked exceptions are caught and logged; a runtime exception, such
				// as one from a missing attribute, leaves the method after the finally block runs.
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);
			}
			catch (ParserConfigurationException e)
			{
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);				
			}
			catch (SAXException e)
			{
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);
			}
			catch (IOException e)
			{
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);
			}
			catch (XPathExpressionException e)
			{
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);
			}
			finally
			{
				// Counts the whole sessionEnvs map, including entries kept from earlier runs on
				// this instance.
				LOG.debug("Es wurden insgesamt "+sessionEnvs.size()+" Umgebungsvariablen eingeladen");
			}
		}
		else
		{
			LOG.error("Datei "+clientconfig.getAbsolutePath()+" existiert nicht");
		}
	}
	/**
	 * Runs the same file check, settings read and three-step lookup as start and adds to the same
	 * sessionEnvs; it only reads the file and never writes it back.
	 */
	public void readWriteTest()
			throws XPathExpressionException, FileNotFoundException,
				SAXException, IOException, ParserConfigurationException
	{
		File clientconfig = new File(configPath, "newXML.xml");
		if (clientconfig.exists() == true)
		{
			LOG.debug("Einladen der " + clientconfig.getAbsolutePath());
			try
			{
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// Keine externen Entitaeten oder DTDs nachladen
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document document = builder.parse(clientconfig);
				XPath xPath = XPathFactory.newInstance().newXPath();
				NodeList nodeList = null;
				Node node = null;
				String expression = null;
				String username = Utils.getLocalUserName();
				String hostname = System.getenv("CLIENTNAME");
				if (hostname == null || "".equals(hostname) == true)
				{
					// Same host rule as in start: an empty or unset CLIENTNAME falls back to the
					// local host name.
					hostname = Utils.getLocalHostName();
				}
				// Benutzer- und Hostname als XPath-Variablen uebergeben
				final String usernameValue = String.valueOf(username);
				final String hostnameValue = String.valueOf(hostname);
				// Example: user u1 on host h1 makes $username "u1" and $hostname "h1" in every
				// query below.
				xPath.setXPathVariableResolver(variable -> "username".equals(variable.getLocalPart()) ? usernameValue : hostnameValue);
				
				// Default-Verhalten
				boolean continueOnHit = false;
				String searchSequence = "fullThenHost";
				String duplicateDealing	= "keep";
				Map<String,String> printers = new HashMap<>();
				
				// Drucker einlesen
				expression = "/printerconfig/printers/printer/name";
				nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
				if (nodeList != null)
				{
					String ref = null;
					String name = null;
					for (int i=0; i < nodeList.getLength(); i++)
					{
						// A printer element without a ref attribute throws here, and the exception
						// is not among those caught below.
						ref = nodeList.item(i).getParentNode().getAttributes().getNamedItem("ref").getTextContent();
						name = nodeList.item(i).getTextContent();
						printers.put(ref, name);
					}
				}
				
				// Lesen der Rahmeneinstellungen
				expression = "/printerconfig/targets";
				node = (Node) xPath.evaluate(expression, document, XPathConstants.NODE);
				if (node != null)
				{
					NamedNodeMap attr = node.getAttributes();
					node = attr.getNamedItem("continueOnHit");
					if (node != null)
					{
						// For example, continueOnHit="TRUE" gives true, while "yes" or "1" give
						// false.
						continueOnHit = Boolean.parseBoolean(node.getTextContent());
					}
					node = attr.getNamedItem("searchSequence");
					if (node != null)
					{
						searchSequence = node.getTextContent();
					}
					node = attr.getNamedItem("duplicateDealing");
					if (node != null)
					{
						duplicateDealing = node.getTextContent();
					}
				}
				if (LOG.isTraceEnabled() == true)
				{
					LOG.trace("Einladekonfiguration:");
					LOG.trace("\tcontinueOnHit:    "+continueOnHit);
					LOG.trace("\tsearchSequence:   "+searchSequence);
					LOG.trace("\tduplicateDealing: "+duplicateDealing);
					LOG.trace("\tHostname:         '"+hostname+"'");
					LOG.trace("\tUsername:         '"+username+"'");
				}
				// Erster Schritt
				expression = "/printerconfig/targets/target[@username=$username and @hostname=$hostname]/env";
				nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
				// The length check lets an empty step-one result skip readENVs, whereas steps two
				// and three call it anyway and get an empty map.
				if (nodeList != null && nodeList.getLength() > 0)
				{
					Map<String,String> envs = null;					
					envs = readENVs(nodeList, printers);
					if (envs.size() > 0)
					{
						LOG.debug("Druckerkonfiguration für Benutzername und Hostname als Full-Hit gefunden: "+envs.size());
						for (String key : envs.keySet())
						{
							sessionEnvs.put(key, envs.get(key));
						}
						// Wenn "continue on Hit" überhaupt nicht gesetzt ist, dann überspringen wir die folgenden Schritte
						if (continueOnHit == false)
						{
							// With continueOnHit true the method goes on instead, and steps two
							// and three add to the full-hit values under the duplicateDealing
							// rule.
							return;
						} 
					}
					else
					{
						LOG.debug("Keine Druckerkonfiguration für Benutzername und Hostname als Full-Hit gefunden");
					}
				}
				else
				{
					LOG.debug("Keine Druckerkonfiguration für Benutzername und Hostname als Full-Hit gefunden");
				}				
				// Zweiter Schritt
				if ("fullThenHost".equals(searchSequence) == true)
				{
					// A target that has both attributes never matches here or in step three, only
					// in step one.
					expression = "/printerconfig/targets/target[not(@username) and @hostname=$hostname]/env";
				}
				else
				{
					expression = "/printerconfig/targets/target[@username=$username and not(@hostname)]/env";
				}
				nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
				if (nodeList != null)
				{
					Map<String,String> envs = readENVs(nodeList, printers);
					if (envs.size() > 0)
					{
						if ("fullThenHost".equals(searchSequence) == true)
						{
							LOG.debug("Druckerkonfiguration für den Hostnamen allein gefunden: "+envs.size());
						}
						else
						{
							LOG.debug("Druckerkonfiguration für den Benutzernamen allein gefunden: "+envs.size());								
						}
						// Eventuelle Konfliktbehandlung
						boolean override = ("keep".equals(duplicateDealing) == false);
						for (String key : envs.keySet())
						{
							if (override == true)
							{
								// Einfach überschreiben
								sessionEnvs.put(key, envs.get(key));
							}
							else
							{
								if (sessionEnvs.containsKey(key) == false)
								{
									sessionEnvs.put(key, envs.get(key));									
								}
							}
						}								
					}
					else
					{
						if ("fullThenHost".equals(searchSequence) == true)
						{
							LOG.debug("Keine Druckerkonfiguration für den Hostnamen allein gefunden");
						}
						else
						{
							LOG.debug("Keine Druckerkonfiguration für den Benutzernamen allein gefunden");								
						}
					}
				}
				else
				{
					if ("fullThenHost".equals(searchSequence) == true)
					{
						LOG.debug("Keine Druckerkonfiguration für den Hostnamen allein gefunden");
					}
					else
					{
						LOG.debug("Keine Druckerkonfiguration für den Benutzernamen allein gefunden");								
					}
				}
				// Dritter Schritt
				if ("fullThenHost".equals(searchSequence) == true)
				{
					expression = "/printerconfig/targets/target[@username=$username and not(@hostname)]/env";
				}
				else
				{
					expression = "/printerconfig/targets/target[not(@username) and @hostname=$hostname]/env";
				}
				// For any searchSequence other than fullThenHost, host-only targets come last
				// here.
				nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
				if (nodeList != null)
				{
					Map<String,String> envs = readENVs(nodeList, printers);
					if (envs.size() > 0)
					{
						if ("fullThenHost".equals(searchSequence) == true)
						{
							LOG.debug("Druckerkonfiguration für den Benutzernamen allein gefunden: "+envs.size());
						}
						else
						{
							LOG.debug("Druckerkonfiguration für den Hostnamen allein gefunden: "+envs.size());								
						}
						// Eventuelle Konfliktbehandlung
						boolean override = ("keep".equals(duplicateDealing) == false);
						for (String key : envs.keySet())
						{
							if (override == true)
							{
								// Einfach überschreiben
								sessionEnvs.put(key, envs.get(key));
							}
							else
							{
								if (sessionEnvs.containsKey(key) == false)
								{
									sessionEnvs.put(key, envs.get(key));									
								}
							}
						}								
					}
					else
					{
						if ("fullThenHost".equals(searchSequence) == true)
						{
							LOG.debug("Keine Druckerkonfiguration für den Benutzernamen allein gefunden");
						}
						else
						{
							LOG.debug("Keine Druckerkonfiguration für den Hostnamen allein gefunden");								
						}
					}
				}
				else
				{
					if ("fullThenHost".equals(searchSequence) == true)
					{
						LOG.debug("Keine Druckerkonfiguration für den Benutzernamen allein gefunden");
					}
					else
					{
						LOG.debug("Keine Druckerkonfiguration für den Hostnamen allein gefunden");								
					}
				}
			}
			catch (FileNotFoundException e)
			{
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);
			}
			catch (ParserConfigurationException e)
			{
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);				
			}
			catch (SAXException e)
			{
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);
			}
			catch (IOException e)
			{
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);
			}
			catch (XPathExpressionException e)
			{
				LOG.error("Fehler beim Einladen der Druckerkonfiguration: "+e.getLocalizedMessage(), e);
			}
			finally
			{
				// Runs on every exit from the try, including the early return and caught errors.
				LOG.debug("Es wurden insgesamt "+sessionEnvs.size()+" Umgebungsvariablen eingeladen");
			}
		}
		else
		{
			LOG.error("Datei "+clientconfig.getAbsolutePath()+" existiert nicht");
		}
	}
	/**
	 * Converts env elements into an env-name-to-value map: a value attribute is used as is,
	 * otherwise a ref attribute is looked up in printers. Entries with neither, or with a ref
	 * missing from printers, are logged and left out. A repeated env name keeps the last usable
	 * entry, e.g. env=P value=x followed by env=P ref=p1 with p1 -> Laser gives P -> Laser.
	 */
	private Map<String,String> readENVs(NodeList nodeList, Map<String,String> printers)
	{
		String env = null;
		String value = null;
		String ref = null;
		Map<String,String> envs = new HashMap<>();
		NamedNodeMap attr = null;
		for (int i=0; i < nodeList.getLength(); i++)
		{
			attr = nodeList.item(i).getAttributes();
			// Every env element needs an env attribute; without one getNamedItem returns null and
			// this line throws.
			env = attr.getNamedItem("env").getTextContent();
			Node node = attr.getNamedItem("value");
			// value takes precedence: when an element has both value and ref, the ref is ignored.
			if (node != null)
			{
				value = node.getTextContent();
			}
			else
			{
				node = attr.getNamedItem("ref");
				if (node != null)
				{
					ref = node.getTextContent();
					value = printers.get(ref);
					// An unknown ref skips only this element; the loop continues with the next
					// one.
					if (value == null)
					{
						LOG.warn("ref "+ref+" have no printer-maping");
						continue;
					}
				}
				else
				{
					LOG.warn("env "+env+" contains no data - ignored");
					continue;
				}
			}
			envs.put(env, value);
		}			
		return envs;
	}
}
