/*
 * Builds the localized text of a render report from its phase and status, with optional ratio
 * figures and label. Two static helpers post a finished detection report to RenderScheduler
 * listeners. Every text fragment comes from a 17-entry string table that the static initializer
 * fills once. Phase and status enums become case numbers through lazily cached tables. describe
 * switches first on the phase for a prefix, then on the status for the body.
 */
package unnamed;

public class ResultFilter extends RenderReport {
	/**
	 * Extra ratio shown by describe; left at 0.0, it is hidden in the ongoing text.
	 */
	private double ratio3;
	private static volatile int[] phaseOrdinals;
	private static volatile int[] statusOrdinals;
	private static final String[] strings;

	public ResultFilter(RenderJob task) {
		super(task);
	}

	public void setRatio3(double ratio3) {
		this.ratio3 = ratio3;
	}

	@Override
	public String describe(boolean includeLabel) {
		// When this shared array is null, DETECT falls into the TEXTURING case and gets both
		// fragments; PROPAG adds nothing.
		int[] flags = AbstractModel.getSharedArray();
		String result = new LocalizedMessage(ResultFilter.strings[7]).toString() + "";
		switch (getPhaseOrdinals()[this.mode.ordinal()]) {
		case 1:
			result = result + new LocalizedMessage(ResultFilter.strings[8]).toString();
			if (flags != null)
				break;
			// falls through when flags is null
		case 3:
			result = result + new LocalizedMessage(ResultFilter.strings[6]).toString();
		}
		String preview = null;
		// ABORT, PENDING and any unmapped status match no case, so preview stays null here.
		switch (getStatusOrdinals()[this.status.ordinal()]) {
		case 1:
			preview = result + new LocalizedMessage(ResultFilter.strings[4]).toString();
			if (this.ratio3 != 0.0D) {
				preview = preview + ResultFilter.strings[9];
				String number = String.format(ResultFilter.strings[15], new Object[] { Double.valueOf(this.ratio3) });
				preview = preview + ResultFilter.strings[14] + number + ResultFilter.strings[2];
			}
			// The base ratio is truncated toward zero, so 2.7 shows as 2; zero or negative values
			// are left out.
			if (this.ratio > 0.0D) {
				int segments = (int) this.ratio;
				preview = preview + ResultFilter.strings[3] + segments + ResultFilter.strings[11];
			}
			break;
		case 2:
			String name = new LocalizedMessage(ResultFilter.strings[1]).toString();
			preview = result + name;
			preview = preview + ResultFilter.strings[13];
			// Unlike the ongoing case, this always formats ratio3, even when it is 0.0.
			String size = String.format(ResultFilter.strings[12], new Object[] { Double.valueOf(this.ratio3) });
			preview = preview + ResultFilter.strings[5] + size + ResultFilter.strings[10];
			break;
		case 3:
			preview = result + new LocalizedMessage(ResultFilter.strings[16]).toString();
			preview = preview + "";
			break;
		}
		if (includeLabel && this.label != null) {
			String label = this.label;
			preview = preview + ResultFilter.strings[0] + label;
		}
		return preview;
	}

	public static void reportFailure(RenderJob task) {
		ResultFilter report = new ResultFilter(task);
		// Failure reports are always in the DETECT phase; ratio3 keeps its default 0.0.
		report.setMode(Phase.DETECT);
		report.setStatus(Status.DONE_FAIL);
		RenderScheduler.notifyListeners(new OwnerRef(report));
	}

	public static void reportSuccess(RenderJob task, double ratio) {
		ResultFilter report = new ResultFilter(task);
		report.setMode(Phase.DETECT);
		report.setStatus(Status.DONE_SUCCESS);
		// The success ratio goes into ratio3, which the DONE_SUCCESS branch of describe formats.
		report.setRatio3(ratio);
		RenderScheduler.notifyListeners(new OwnerRef(report));
	}

	@Override
	public int kind() {
		return 3;
	}

	// Decodes the string table from two encoded sources
	static {
		String[] decoded = new String[17];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 3;
		int offset = -1;
		int key = 83;
		boolean secondSource = false;
		// Each chunk's characters are XORed with key ^ a mask chosen by position modulo 7, then
		// interned into the next table slot. After a chunk, the character at the new offset gives
		// the next chunk's length, and the pre-increment steps past it. When the first source runs
		// out, the loop restarts once on the second source with its own key and first chunk
		// length, then stops.
		while (true) {
			String chunk = encoded.substring(++offset, offset + chunkLength);
			char[] chars = chunk.toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 113;
					break;
				case 1:
					mask = 85;
					break;
				case 2:
					mask = 77;
					break;
				case 3:
					mask = 36;
					break;
				case 4:
					mask = 108;
					break;
				case 5:
					mask = 127;
					break;
				default:
					mask = 75;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			if (secondSource)
				break;
			encoded = "";
			encodedLength = "".length();
			chunkLength = 4;
			offset = -1;
			key = 123;
			secondSource = true;
		}
		strings = decoded;
	}

	static int[] getPhaseOrdinals() {
		try {
			int[] cached = phaseOrdinals;
			if (cached != null)
				return cached;
		} catch (NoSuchFieldError e) {
			throw wrapError(e);
		}
		// Built once like the status table; a Phase constant missing at run time leaves its slot
		// 0, which describe skips.
		int[] ordinals = new int[Phase.values().length];

		try {
			ordinals[Phase.DETECT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Phase.PROPAG.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Phase.TEXTURING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		phaseOrdinals = ordinals;
		return ordinals;
	}

	static int[] getStatusOrdinals() {
		try {
			int[] cached = statusOrdinals;
			if (cached != null)
				return cached;
		} catch (NoSuchFieldError e) {
			throw wrapError(e);
		}
		// Status case numbers: ONGOING 1, DONE_SUCCESS 2, DONE_FAIL 3; ABORT 5 and PENDING 4 have
		// no branch in describe.
		int[] ordinals = new int[Status.values().length];

		try {
			ordinals[Status.ABORT.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Status.DONE_FAIL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Status.DONE_SUCCESS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Status.ONGOING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Status.PENDING.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}

		statusOrdinals = ordinals;
		return ordinals;
	}

	/**
	 * Returns the error unchanged so the cache getters rethrow it.
	 */
	private static NoSuchFieldError wrapError(NoSuchFieldError error) {
		return error;
	}
}
