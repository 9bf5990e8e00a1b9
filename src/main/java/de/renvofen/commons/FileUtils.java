package de.renvofen.commons;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	/**
	 * @return der Dateiname ohne die Endung nach dem letzten Punkt
	 */
	public static String getFilenameWithoutExtension(String fileName)
	{
		int index = fileName.lastIndexOf('.');
		return index > 0 ? fileName.substring(0, index) : fileName;
	}

	/**
	 * @return die Endung ohne Punkt oder "", wenn der Name keine hat
	 */
	public static String getFilenameExtension(File file)
	{
		String fileName = file.getName();
		int index = fileName.lastIndexOf('.');
		return index > 0 ? fileName.substring(index + 1) : "";
	}

	/**
	 * Kopiert eine Datei, eine vorhandene Zieldatei wird überschrieben.
	 */
	public static void copy(File source, File target) throws IOException
	{
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Verschiebt eine Datei (auch über Laufwerksgrenzen), eine vorhandene Zieldatei wird überschrieben.
	 */
	public static void move(File source, File target) throws IOException
	{
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
