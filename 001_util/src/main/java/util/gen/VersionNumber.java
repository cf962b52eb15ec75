package util.gen;

import java.util.function.Function;
import java.util.regex.Pattern;

import util.logging.Rvlog;

/**
 * Small class for handling and comparing version numbers
 *
 */
public class VersionNumber
{
	public final int major;
	public final int minor;
	public final int rev;
	public final int build;

	/**
	 * @param major in [0,inf]
	 * @param minor in [0,inf]
	 */
	public VersionNumber(int major, int minor)
	{
		this(major, minor, 0, 0);
	}

	/**
	 * @param major in [0,inf]
	 * @param minor in [0,inf]
	 * @param rev in [0,inf]
	 */
	public VersionNumber(int major, int minor, int rev)
	{
		this(major, minor, rev, 0);
	}

	/**
	 * @param major in [0,inf]
	 * @param minor in [0,inf]
	 * @param rev in [0,inf]
	 * @param build in [0,inf]
	 */
	public VersionNumber(int major, int minor, int rev, int build)
	{
		this.major = major;
		this.minor = minor;
		this.rev = rev;
		this.build = build;
	}

	@Override
	public String toString()
	{
		return String.format("v%d.%d.%d.%d", major, minor, rev, build);
	}

	/**
	 * Parse version number or return default value
	 *
	 * @param from
	 * @return a valid version or default
	 */
	public static VersionNumber parseVersionNumber(String from)
	{
		final var pattern = Pattern.compile("v?(?<major>\\d+)\\.(?<minor>\\d+)(\\.(?<revision>\\d+))?(\\.(?<build>\\d+))?");
		final var m = pattern.matcher(from);
		if (m.matches())
			try
			{
				Function<String, Integer> parsef = s ->
				{
					// An absent optional group returns null and is mapped to 0.
					if (s == null)
						return 0;
					else
						return Integer.parseInt(s);
				};
				final var major = parsef.apply(m.group("major"));
				final var minor = parsef.apply(m.group("minor"));
				final var rev = parsef.apply(m.group("revision"));
				final var build = parsef.apply(m.group("build"));
				return new VersionNumber(major, minor, rev, build);
			}
			catch (final IllegalStateException e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
		// All four fields are -1 when the input fails to parse, which isInValid reports as
		// invalid. A digit run too large for int throws NumberFormatException, which is not caught
		// here.
		return new VersionNumber(-1, -1, -1, -1);
	}

	/**
	 * @return true if this version number is not a valid version
	 * @see #isValid()
	 * @see #parseVersionNumber(String)
	 */
	public boolean isInValid()
	{
		if (major < 0 || minor < 0 || rev < 0 || build < 0)
			return true;
		return false;
	}

	/**
	 * @return true if this version number is a valid version
	 * @see #isInValid()
	 */
	public boolean isValid()
	{
		return !isInValid();
	}

	/**
	 * @param versionToBeChecked
	 * @param versionBaseline
	 * @return true if {@code versionToBeChecked > versionBaseline} with strict inequality. False if both are null.
	 */
	public static boolean isStrictlyNewer(VersionNumber versionToBeChecked, VersionNumber versionBaseline)
	{
		if (versionToBeChecked == null && versionBaseline == null)
			return false;

		// Components are compared in the order major, minor, rev, build. Equal versions return
		// false. When only one argument is null, this throws.
		if (versionToBeChecked.major > versionBaseline.major)
			return true;
		else if (versionToBeChecked.major == versionBaseline.major)
		{
			if (versionToBeChecked.minor > versionBaseline.minor)
				return true;
			else if (versionToBeChecked.minor == versionBaseline.minor)
			{
				if (versionToBeChecked.rev > versionBaseline.rev)
					return true;
				else if (versionToBeChecked.rev == versionBaseline.rev)
					if (versionToBeChecked.build > versionBaseline.build)
						return true;
			}
		}
		return false;
	}

}
