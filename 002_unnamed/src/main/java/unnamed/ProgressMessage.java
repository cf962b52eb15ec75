/*
 * Builds the text of a progress report for a render job from its phase and status, and publishes
 * it. submitReport fills the phase, status and value and derives the ratio and count from the
 * value before notifying the scheduler's listeners. describe then turns the phase and status into
 * case numbers through two lazily built, cached ordinal maps, and glues together pieces of a
 * static message table that is built once when the class loads.
 */
package unnamed;

public class ProgressMessage extends RenderReport {
	/**
	 * For a LayerDocument value this is its item count minus one, otherwise 1; it stays 0 when no
	 * value was given.
	 */
	private int count;
	private double ratio2;

	public ProgressMessage(RenderJob task2) {
		super(task2);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setRatio2(double ratio2) {
		this.ratio2 = ratio2;
	}

	/** The curve the message is about, its id and the index of its last point. */
	private LayerDocument document;
	private String id;
	private int index;

	public LayerDocument getDocument() {
		return document;
	}

	public void setDocument(LayerDocument document) {
		this.document = document;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String describe(boolean verbose) {
		// Whether this shared array is null decides if the later phase pieces are appended as
		// well.
		int[] propa = AbstractModel.getSharedArray();

//		主文
		String s = new LocalizedMessage(messages[8]).toString() + "";
		// DETECT maps to 1, PROPAG to 2 and TEXTURING to 3; any other phase maps to 0 and adds
		// nothing. For example, DETECT with a null shared array appends pieces 4, 9 and 2.
		switch (phaseOrdinalMap()[mode.ordinal()]) {
		case 1:
			s += new LocalizedMessage(messages[4]).toString();
			if (propa == null) {
				s += new LocalizedMessage(messages[9]).toString();
				s += new LocalizedMessage(messages[2]).toString();
			}
			break;
		case 2:
			s += new LocalizedMessage(messages[9]).toString();
			if (propa == null)
				s += new LocalizedMessage(messages[2]).toString();
			break;
		case 3:
			s += new LocalizedMessage(messages[2]).toString();
			break;
		}

		switch (statusOrdinalMap()[status.ordinal()]) {
		case 1:
//			継続中。
			s += new LocalizedMessage(messages[0]).toString();

			// The ratio and count detail appears only when both are nonzero, which a null value
			// passed to submitReport never satisfies.
			if (ratio2 != 0 && count != 0) {
				String k1 = "";
				k1 += messages[16];
				k1 += messages[1] + String.format(messages[6], ratio2) + messages[15] + count + messages[5];
				s = s + k1;
			}

//			進捗。
			if (ratio > 0) {
				// The cast truncates the progress value, so 42.7 shows as 42.
				String k2 = messages[19] + (int) ratio + messages[13];
				s = s + k2;
			}
			break;
		case 2:
			s += new LocalizedMessage(messages[3]).toString() + messages[12]//
					+ messages[11] + String.format(messages[10], ratio2)//
					+ messages[17] + count + messages[18];
			break;
		case 3:
			s += new LocalizedMessage(messages[14]).toString() + "";
			break;
		// PENDING (4), ABORT (5) and any status left at 0 in the map reach this branch.
		default:
//			その他の状態では文を持たない。
			s = null;
			break;
		}

//		補助文
		if (verbose && label != null) {
			s += messages[7] + label;
		}
		return s;
	}

	@Override
	public int kind() {
		return 1;
	}

	public static void submitReport(RenderJob task, Phase phase, Status status,
			ProjectItem value, String label) {
		ProgressMessage progressMessage = new ProgressMessage(task);
		progressMessage.setMode(phase);
		progressMessage.setStatus(status);
		progressMessage.setValue(value);

		if (value != null) {
			// A non-null value must be a LayerDocument or a LineSegment; any other type fails this
			// cast.
			double ratio3 = value instanceof LayerDocument ? ((LayerDocument) value).getRatio()
					: ((LineSegment) value).getRatio(false);
			// For example, a document holding 5 items gives a count of 4.
			int count = value instanceof LayerDocument ? ((LayerDocument) value).getItemCount() - 1 : 1;

			progressMessage.setRatio2(ratio3);
			progressMessage.setCount(count);
		}

		RenderScheduler.notifyListeners(new OwnerRef(progressMessage));
	}

	private static final String[] messages;

	private static volatile int[] statusMap;

	/**
	 * The volatile field publishes the array only after it is fully built, and a race can only
	 * build identical copies. Each NoSuchFieldError catch leaves a missing constant at 0.
	 */
	static int[] statusOrdinalMap() {
		try {
			int[] sts = statusMap;
			if (sts != null)
				return sts;
		} catch (NoSuchFieldError e) {
			throw e;
		}

		int[] sts = new int[Status.values().length];

		try {
			sts[Status.ONGOING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			sts[Status.DONE_SUCCESS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			sts[Status.DONE_FAIL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		try {
			sts[Status.PENDING.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}

		try {
			sts[Status.ABORT.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}

		statusMap = sts;
		return sts;
	}

	private static volatile int[] phaseMap;

	static int[] phaseOrdinalMap() {
		try {
			int[] pha = phaseMap;
			if (pha != null)
				return pha;
		} catch (NoSuchFieldError e) {
			throw e;
		}

		int[] pha = new int[Phase.values().length];

		try {
			pha[Phase.DETECT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			pha[Phase.PROPAG.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			pha[Phase.TEXTURING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		phaseMap = pha;
		return pha;
	}

//	暗号化された文字列表を復号する。
	static {
		String s;

		int index;
		char bit;
		{
			s = "";

			index = -1;
			bit = 27;
		}

		// Holds 20 entries, filled in order across both tables.
		String[] ss = new String[20];

		int i = 0;
		int mode = -1;
		int type = 112;

		index++;
		// Each chunk's length comes from the character just before it; only the first length (27)
		// is fixed here.
		String t = s.substring(index, index + bit);
		while (true) {
			char[] cs = t.toCharArray();

			int offset = 0;
			do {
				// Each character is XORed with the table's type value combined with a key that
				// repeats every 7 positions.
				cs[offset] ^= (char) (type ^ switch (offset % 7) {
				case 0:
					yield 13;
				case 1:
					yield 29;
				case 2:
					yield 29;
				case 3:
					yield 21;
				case 4:
					yield 81;
				case 5:
					yield 54;
				default:
					yield 120;
				});
				offset++;
			} while (offset < cs.length);

			String w = new String(cs);
			ss[i++] = w.intern();

			index += bit;
			// When the first table runs out, decoding moves to the second with type 38 and a first
			// length of 10; mode 0 makes the end of the second table stop the loop.
			if (index < s.length()) {
				bit = s.charAt(index);
			} else if (mode == 0) {
				break;
			} else {
//				二つ目の表へ移る。
				s = "";

				index = -1;
				bit = 10;

				type = 38;
				mode = 0;
			}

			index++;
			t = s.substring(index, index + bit);
		}

		messages = ss;
	}

}
