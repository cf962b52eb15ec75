/*
 * Imports point data from a file into a point-cloud node through the source project's level, whose
 * store must be a CheckboxTree. The import is filtered to isolate the node's child, and the point
 * count and bounds are read back from the returned property map. One or two messages go to the
 * reporter depending on whether any points were loaded, and then progress is driven to 100.
 */
package unnamed;

import demolition.RvClippingManager.ClippingState;

import app.filter.FilterRule;

import resource.RvDepthBuffer.DepthBufferPointQuality;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class ImportTask extends Task {

	final PointCloudNode model;
	private final ProjectInfo2 source;
	private final Path inputPath;
	private final ParseOptions options;
	private final Reporter resultSink;

	ImportTask(PointCloudNode pointCloud, Cancellation panel, ProjectInfo2 projectSource, Path importPath, ParseOptions parseOptions, Reporter reporter) {
		super(panel);

		model = pointCloud;
		source = projectSource;
		inputPath = importPath;
		options = parseOptions;
		resultSink = reporter;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();

		// When this is null, an empty import still reports the second message.
		final int[] flags = ConstraintEditor.flags();
		publish(0);

		if (null != progressDialog) {
			progressDialog.open(true, true, true, LocalizedMessage.format(strings[3]), 0);
			progressDialog.setCancelAction(new StartAction(this, ""));
		}

		AbstractStore store = null;
		final Level2 level = source.getLevel();
		if (null != level) store = level.getSource();
		// Without a level or a CheckboxTree store, the task logs an error and ends before any
		// import or progress update.
		if (null == store || !(store instanceof CheckboxTree)) {
			Log.logger.error(strings[0]);
			return null;
		}

		final List<FilterRule> filters = new ArrayList<>();
		filters.add(new FilterRule(model.child, ClippingState.ISOLATE));
		final ApplicationState pf = model.settings;
		// Uses the point filter from the node's settings when present, and otherwise the default
		// pickable quality filter.
		final PropertyMap props = ((CheckboxTree) store).importData(filters, false, 0, inputPath, this, source, null != pf ? pf.getPointFilter() : DepthBufferPointQuality.pickableFilterPointQuality, options);
		// Bounds and count are reset first, so a null property map leaves the node with zero
		// points and no bounds.
		model.bounds = null;
		model.numPoints = 0;
		if (null != props) {
			model.numPoints = (Integer) props.get(strings[5]);
			model.bounds = (SceneBox) props.get(strings[2]);
		}
		// An empty import reports the first message and, only if flags is null, also the second; a
		// non-empty import reports only the second. Paths are shortened to 40 characters in both.
		if (0 == model.numPoints) {
			resultSink.report(LocalizedMessage.format(strings[4], FileUtil.shorten(inputPath, 40)));
			if (null == flags) {
				resultSink.report(LocalizedMessage.format(strings[1], FileUtil.shorten(inputPath, 40)));
			}
		} else {
			resultSink.report(LocalizedMessage.format(strings[1], FileUtil.shorten(inputPath, 40)));
		}

		// Completion is signalled three ways: on the monitor, through publish and to the reporter.
		getMonitor().setValue(Math.min(100, 100));
		publish(Math.min(100, 100));
		resultSink.progress((float) 100);
		if (null != progressDialog) progressDialog.setActive(false);

		return null;
	}

	private static final String[] strings;

	// decodes the string table: two encoded parts, each made of length-prefixed chunks
	static {
		// The table holds 6 entries, decoded in the same way as the other tasks' tables but with
		// different keys and masks.
		final String[] out = new String[6];
		int outIdx = 0;
		String enc = "";
		int encLength = "".length();
		char shift = '=';
		int pos = -1;
		int key = 126;
		boolean secondPart = false;
		while (true) {
			final char[] chars = enc.substring(++pos, pos + shift).toCharArray();
			int j = 0;
			do {
				final int mask = switch (j % 7) {
					case 0 -> 47;
					case 1 -> 64;
					case 2 -> 55;
					case 3 -> 109;
					case 4 -> 110;
					case 5 -> 111;
					default -> 9;
				};
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			out[outIdx++] = new String(chars).intern();
			if ((pos += shift) < encLength) {
				shift = enc.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			enc = "";
			encLength = "".length();
			shift = '\u001c';
			pos = -1;
			key = 40;
			secondPart = true;
		}
		strings = out;
	}
}
