/*
 * Represents a version and converts it between text and its numeric parts. parseString matches the
 * text against PATTERN, fills the numbers from the match groups and then resolves the phase name;
 * toString writes the parts back out. getPhaseInt and setPhaseInt translate the phase to and from
 * its numeric id, with 0 meaning no phase.
 */
package de.kfz3000.globals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Versionsnummer in der Form major.minor.revision[-phasephaselevel][+build], z.B. "7.6.0",
 * "7.6.0-beta2" oder "7.6.0+1887". Ohne Phase (Phase-Int 0) ist es eine freigegebene Version.
 */
public class Version
{
	/**
	 * Groups are 1 major, 2 minor, 3 optional revision, 4 phase letters, 5 optional phase level
	 * and 6 optional build. For "7.6.0-beta2+1887" they are 7, 6, 0, beta, 2 and 1887.
	 * CASE_INSENSITIVE lets "BETA" match [a-z].
	 */
	private static final Pattern	PATTERN	= Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:-([a-z]+)(\\d+)?)?(?:\\+(\\d+))?",
			Pattern.CASE_INSENSITIVE);

	public enum Phase
	{
		ALPHA(1, "alpha"),
		BETA(2, "beta"),
		RC(3, "rc");

		private final int		id;
		private final String	key;

		private Phase(int id, String key)
		{
			this.id = id;
			this.key = key;
		}
	}

	private int		major;
	private int		minor;
	private int		revision;
	private int		build;
	private Phase	phase;
	private int		phaselevel;

	public Version()
	{
	}

	public Version(int major, int minor, int revision, Phase phase, int phaselevel)
	{
		this(major, minor, revision, 0, phase, phaselevel);
	}

	public Version(int major, int minor, int revision, int build, Phase phase, int phaselevel)
	{
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.build = build;
		this.phase = phase;
		this.phaselevel = phaselevel;
	}

	/**
	 * Liest eine Version wie "16.0", "7.6.0", "7.6.0-rc1" oder "7.6.0-beta2+1887"
	 * 
	 * @throws IllegalArgumentException wenn der Text keine Version ist
	 */
	public static Version parseString(String text)
	{
		// A null text is matched as the empty string, which fails the pattern and so raises the
		// same IllegalArgumentException.
		Matcher m = PATTERN.matcher(text == null ? "" : text.trim());
		if (!m.matches())
			throw new IllegalArgumentException("Ungültige Version: " + text);

		// A missing revision, build or level becomes 0, so "16.0" yields 16.0.0. A digit run too
		// large for int makes parseInt throw NumberFormatException, which is a subclass of
		// IllegalArgumentException.
		Version version = new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3) == null ? 0 : Integer.parseInt(m.group(3)),
				m.group(6) == null ? 0 : Integer.parseInt(m.group(6)), null, m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
		if (m.group(4) != null)
		{
			for (Phase phase : Phase.values())
			{
				// The keys are distinct, so at most one phase matches; the comparison ignores
				// case, so "RC" gives RC.
				if (phase.key.equalsIgnoreCase(m.group(4)))
					version.phase = phase;
			}
			if (version.phase == null)
				throw new IllegalArgumentException("Unbekannte Phase in Version: " + text);
		}
		return version;
	}

	public int getMajor()
	{
		return major;
	}

	public void setMajor(int major)
	{
		this.major = major;
	}

	public int getMinor()
	{
		return minor;
	}

	public void setMinor(int minor)
	{
		this.minor = minor;
	}

	public int getRevision()
	{
		return revision;
	}

	public void setRevision(int revision)
	{
		this.revision = revision;
	}

	public int getBuild()
	{
		return build;
	}

	public void setBuild(int build)
	{
		this.build = build;
	}

	/**
	 * @return Die Id der Phase, 0 ohne Phase
	 */
	public int getPhaseInt()
	{
		return phase == null ? 0 : phase.id;
	}

	/**
	 * @param phaseInt Die Id der Phase, 0 ohne Phase
	 */
	public void setPhaseInt(int phaseInt)
	{
		if (phaseInt == 0)
		{
			this.phase = null;
			return;
		}
		for (Phase phase : Phase.values())
		{
			if (phase.id == phaseInt)
			{
				this.phase = phase;
				return;
			}
		}
		// An unknown id throws here and leaves the current phase unchanged.
		throw new IllegalArgumentException("Unbekannte Phase: " + phaseInt);
	}

	public int getPhaselevel()
	{
		return phaselevel;
	}

	public void setPhaselevel(int phaselevel)
	{
		this.phaselevel = phaselevel;
	}

	@Override
	public String toString()
	{
		// The revision is always written, and the level always follows the phase key, so "16.0"
		// prints as "16.0.0" and "7.6.0-rc" as "7.6.0-rc0". The build appears only when it is
		// non-zero.
		String text = major + "." + minor + "." + revision;
		if (phase != null)
			text += "-" + phase.key + phaselevel;
		if (build != 0)
			text += "+" + build;
		return text;
	}
}
