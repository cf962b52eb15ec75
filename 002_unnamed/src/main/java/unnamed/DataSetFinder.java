package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points.Point3d;

import java.util.Iterator;

public class DataSetFinder {

	private static final String message;

	static {

		if (getStrings() == null) {
			setStrings(new String[2]);
		}

		{
			// decode the constructor's message
			char[] chars = "".toCharArray();
			int i = 0;
			do {
				chars[i] = (char) (chars[i] ^ (45 ^ (i % 7 == 0 ? 114 : i % 7 == 1 ? 10 : i % 7 == 2 ? 43 : i % 7 == 3 ? 13 : i % 7 == 4 ? 3 : i % 7 == 5 ? 118 : 112)));
				i++;
			} while (i < chars.length);
			message = new String(chars).intern();
		}

	}

	/**
	 * This class should not be instanted.
	 */
	private DataSetFinder() {

		throw new IllegalStateException(message);

	}

	/**
	 * Get a {@link DataSet} referenced by the point p3.
	 * @param p3 A point referenced by a {@link DataSet}.
	 * @return The {@link DataSet}.
	 */
	@Nullable
	public static DataSet find(@Nullable Point3d p3) {

		return (p3 == null) ? null : findWithFilter(p3, null);

	}

	/**
	 * Find a {@link DataSet} referenced by the {@link Point3d}
	 * If project is null or includes all projects, all projects are searched first, then the project itself.
	 * @param p3 The {@link Point3d}.
	 * @param project The project to search.
	 * @return The {@link DataSet} referenced by {@code p3}
	 */
	@Nullable
	public static DataSet findWithFilter(final @NotNull Point3d p3, final @Nullable Project2 project) {

		String[] current = getStrings();
		if (project == null || project.isSiteMode()) {
			Iterator iterator = OpenProjects.current().getProjects().iterator();
			boolean checkNext = current != null;
			if (!checkNext) {
				Logger2.log("");
			}
			while (!checkNext || iterator.hasNext()) {
				checkNext = true;
				DataSet data = findInNode((ProjectInfo2) iterator.next(), p3);
				if (data != null) {
					return data;
				}
			}
		}

		return findInNode(project, p3);

	}

	/**
	 * Find a {@link DataSet} referenced by the {@link Point3d}
	 * @param info The project to search
	 * @param p3 The Point3d
	 * @return The {@link DataSet} referenced by the point Point3d
	 */
	@Nullable
	public static DataSet findInNode(@Nullable ProjectInfo2 info, @Nullable Point3d p3) {

		if ((info == null) || (p3 == null)) {
			return null;
		}

		ConflictChecker checker = info.getConflictChecker();
		return (checker == null) ? null : checker.check(ProjectInfo2.pointToLocal(p3, info).toPoint3f());

	}

	public static void setStrings(String[] input) {
		DataSetFinder.strings = input;
	}

	public static String[] getStrings() {
		return DataSetFinder.strings;
	}

	private static String[] strings;

}
