/*
 * Defines enumerations for reading a binary link record (header flag bits, file attribute bits,
 * drive types, network provider ids, show commands) and a reader and writer for its extra data
 * blocks. Flag enums get their bit masks from IFlagEnum, which derives each mask from the
 * constant's ordinal, so declaration order is the bit position. ExtraDataBlock.read consumes one
 * size-prefixed block from a ByteBuffer and returns an ExtraData bound to the matching block type.
 * ExtraData.write emits the same size, id and payload layout back.
 */
package inout;

import java.nio.ByteBuffer;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import util.RvMutable;


public class ShellLinkInfo {

	public static enum LinkHeaderFlag implements IFlagEnum {

		HAS_LINK_TARGET_ID_LIST(0),

		HAS_LINK_INFO(1),
		HAS_NAME(2),
		HAS_RELATIVE_PATH(3),
		HAS_WORKING_DIR(4),
		HAS_ARGUMENTS(5),
		HAS_ICON_LOCATION(6),

		IS_UNICODE(7),

		FORCE_NO_LINK_INFO(8),

		HAS_EXP_STRING(9),
		RUN_IN_SEPARATE_PROCESS(10),

		UNUSED1(11),

		HAS_DARWIN_ID(12),

		RUN_AS_USER(13),

		HAS_EXP_ICON(14),

		NO_PIDL_ALIAS(15),
		UNUSED2(16),

		RUN_WITH_SHIM_LAYER(17),

		FORCE_NO_LINK_TRACK(18),

		ENABLE_TARGET_METADATA(19),

		DISABLE_LINK_PATH_TRACKING(20),

		DISABLE_KNOWN_FOLDER_TRACKING(21),

		DISABLE_KNOWN_FOLDER_ALIAS(22),

		ALLOW_LINK_TO_LINK(23),
		UNALIAS_ON_SAVE(24),
		PREFER_ENVIRONMENT_PATH(25),

		KEEP_LOCAL_ID_LIST_FOR_U_N_C_TARGET(26);

		private int m_mask;

		/**
		 * Guards the bit layout: each constant's declared number must equal its ordinal, so
		 * reordering or inserting a constant makes class initialization fail with
		 * IllegalStateException. The mask is 1 shifted left by that position; IS_UNICODE at 7
		 * gives 0x80.
		 */
		private LinkHeaderFlag(int order) {
			if (order != ordinal())
				throw new IllegalStateException("link header flags must be in order");
			m_mask = 1 << ordinal();
		}
	}


	/**
	 * There are no explicit numbers, so bit positions come from declaration order alone.
	 * FILE_ATTRIBUTE_DIRECTORY at ordinal 4 has mask 0x10, and the UNUSED entries keep their
	 * positions.
	 */
	public static enum FileAttributesFlag implements IFlagEnum {
		FILE_ATTRIBUTE_READONLY,

		FILE_ATTRIBUTE_HIDDEN,

		FILE_ATTRIBUTE_SYSTEM,

		UNUSED1,

		FILE_ATTRIBUTE_DIRECTORY,

		FILE_ATTRIBUTE_ARCHIVE,

		UNUSED2;
	}

	public static enum DriveType {
		DRIVE_UNKNOWN,
		DRIVE_NO_ROOT_DIR,
		DRIVE_REMOVABLE,
		DRIVE_FIXED,
		DRIVE_REMOTE,
		DRIVE_CDROM,
		DRIVE_RAMDISK
	}

	public static enum NetProvider {

		WNNC_NET_MSNET(65536),

		WNNC_NET_SMB(131072),

		WNNC_NET_LANMAN(131072),

		WNNC_NET_NETWARE(196608),

		WNNC_NET_VINES(262144),

		WNNC_NET_10NET(327680),

		WNNC_NET_LOCUS(393216),

		WNNC_NET_SUN_PC_NFS(458752),

		WNNC_NET_LANSTEP(524288),

		WNNC_NET_9TILES(589824),

		WNNC_NET_LANTASTIC(655360),

		WNNC_NET_AS400(720896),

		WNNC_NET_FTP_NFS(786432),

		WNNC_NET_PATHWORKS(851968),

		WNNC_NET_LIFENET(917504),

		WNNC_NET_POWERLAN(983040),

		WNNC_NET_BWNFS(1048576),

		WNNC_NET_COGENT(1114112),

		WNNC_NET_FARALLON(1179648),

		WNNC_NET_APPLETALK(1245184),

		WNNC_NET_INTERGRAPH(1310720),

		WNNC_NET_SYMFONET(1376256),

		WNNC_NET_CLEARCASE(1441792),

		WNNC_NET_FRONTIER(1507328),

		WNNC_NET_BMC(1572864),

		WNNC_NET_DCE(1638400),

		WNNC_NET_AVID(1703936),

		WNNC_NET_DOCUSPACE(1769472),

		WNNC_NET_MANGOSOFT(1835008),

		WNNC_NET_SERNET(1900544),

		WNNC_NET_RIVERFRONT1(1966080),

		WNNC_NET_RIVERFRONT2(2031616),

		WNNC_NET_DECORB(2097152),

		WNNC_NET_PROTSTOR(2162688),

		WNNC_NET_FJ_REDIR(2228224),

		WNNC_NET_DISTINCT(2293760),

		WNNC_NET_TWINS(2359296),

		WNNC_NET_RDR2SAMPLE(2424832),

		WNNC_NET_CSC(2490368),

		WNNC_NET_3IN1(2555904),

		WNNC_NET_EXTENDNET(2686976),

		WNNC_NET_STAC(2752512),

		WNNC_NET_FOXBAT(2818048),

		WNNC_NET_YAHOO(2883584),

		WNNC_NET_EXIFS(2949120),

		WNNC_NET_DAV(3014656),

		WNNC_NET_KNOWARE(3080192),

		WNNC_NET_OBJECT_DIRE(3145728),

		WNNC_NET_MASFAX(3211264),

		WNNC_NET_HOB_NFS(3276800),

		WNNC_NET_SHIVA(3342336),

		WNNC_NET_IBMAL(3407872),

		WNNC_NET_LOCK(3473408),

		WNNC_NET_TERMSRV(3538944),

		WNNC_NET_SRT(3604480),

		WNNC_NET_QUINCY(3670016),

		WNNC_NET_OPENAFS(3735552),

		WNNC_NET_AVID1(3801088),

		WNNC_NET_DFS(3866624),

		WNNC_NET_KWNP(3932160),

		WNNC_NET_ZENWORKS(3997696),

		WNNC_NET_DRIVEONWEB(4063232),

		WNNC_NET_VMWARE(4128768),

		WNNC_NET_RSFX(4194304),

		WNNC_NET_MFILES(4259840),

		WNNC_NET_MS_NFS(4325376),

		WNNC_NET_GOOGLE(4390912),

		WNNC_NET_NDFS(4456448),

		IGNORE(0),

		INVALID(0);

		private final int m_id;

		private NetProvider(int id) {
			m_id = id;
		}

		/**
		 * Finds a constant by id. sorted() uses the enum's natural order, so the search runs in
		 * declaration order and the first match wins; 0 yields IGNORE rather than INVALID. An
		 * unknown id yields INVALID.
		 */
		static NetProvider valueOf(final int id) {

			NetProvider prov = Stream.of(NetProvider.values())
					.sorted()
					.filter(v -> v.getId() == id)
					.findFirst()
					.orElse(INVALID);

			return prov;

		}

		public int getId() {
			return m_id;
		}
	}

	public static enum ShowCommand {
		SW_SHOWNORMAL(1),
		SW_SHOWMAXIMIZED(3),
		SW_SHOWMINNOACTIVE(7);

		private final int m_value;

		private ShowCommand(final int x_val) {
			m_value = x_val;
		}

		/**
		 * Unknown values fall back to SW_SHOWNORMAL; 2, for example, maps to SW_SHOWNORMAL.
		 */
		public static ShowCommand valueOf(final int x_val) {
			for (ShowCommand c : ShowCommand.values())
				if (c.getValue() == x_val)
					return c;
			return SW_SHOWNORMAL;
		}

		public int getValue() {
			return m_value;
		}
	}

	/**
	 * Shared behaviour for flag enums; each enum's own ordinal() fulfils the abstract method.
	 */
	private static interface IFlagEnum {
		int ordinal();

		default public int mask() {
			return 1 << ordinal();
		}

		/**
		 * True only when every bit of mask() is set in field; field 0x81 tests true for the flag
		 * at ordinal 7.
		 */
		default boolean isSet(final int field) {
			final int mask = mask();
			if ((field & mask) == mask)
				return true;
			return false;
		}

		/**
		 * Only ORs the bit in; it never clears a flag.
		 */
		default void modifyFlag(final RvMutable.Int flags) {
			flags.set(flags.get() | mask());
		}
	}

	/**
	 * Each constant pairs a block id with a reference size and a rule for comparing a read size
	 * against that reference.
	 */
	public static enum ExtraDataBlock {
		INVALID(0, 0),

		TERMINAL_INVALID(0xFFFFFFFE, 0x04),

		TERMINAL_BLOCK(0x00000000, 0x04, ExtraDataBlock::lte),

		CONSOLE_PROPS(0xA0000002, 0xCC),

		CONSOLE_FE_PROPS(0xA0000004, 0x0C),

		DARWIN_PROPS(0xA0000006, 0x314),

		ENVIRONMENT_PROPS(0xA0000001, 0x314),

		ICON_ENVIRONMENT_PROPS(0xA0000007, 0x314),

		KNOWN_FOLDER_PROPS(0xA000000B, 0x1C),

		PROPERTY_STORE_PROPS(0xA0000009, 0x0C, ExtraDataBlock::gte),

		SHIM_PROPS(0xA0000008, 0x88, ExtraDataBlock::gte),

		SPECIAL_FOLDER_PROPS(0xA0000005, 0x10),

		TRACKER_PROPS(0xA0000003, 0x60),

		VISTA_AND_ABOVE_IDLIST_PROPS(0xA000000C, 0x0A, ExtraDataBlock::gte);

		private final int m_id;
		private final int m_size;
		/**
		 * The size rule is equality by default (two-argument constructor); otherwise it is the gte
		 * or lte rule given.
		 */
		private BiPredicate<Integer, Integer> m_sizeComparison;

		public int getId() {
			return m_id;
		}

		public int getSize() {
			return m_size;
		}

		private ExtraDataBlock(final int x_id, final int x_size) {
			this(x_id, x_size, ExtraDataBlock::eq);
		}

		private ExtraDataBlock(final int x_id, final int x_size, final BiPredicate<Integer, Integer> x_sizeComparison) {
			m_id = x_id;
			m_size = x_size;
			m_sizeComparison = x_sizeComparison;
		}

		/**
		 * Reads one block starting at the buffer's position, using the buffer's byte order for
		 * ints. A size below 4 ends the list as TERMINAL_BLOCK, with the size field consumed. A
		 * size claiming more bytes than remain consumes the rest as TERMINAL_INVALID, and sizes 4
		 * to 7 skip the block as INVALID. Otherwise the payload is size minus 8 bytes after the
		 * id, so size 12 gives 4 payload bytes.
		 */
		static public ExtraData read(final ByteBuffer x_data) {
			final int position = x_data.position();

			final int size = x_data.getInt();

			if (size < TERMINAL_BLOCK.getSize())
				return TERMINAL_BLOCK.create(new byte[0], position);

			final byte[] term = new byte[x_data.remaining()];
			if (size - 4 > x_data.remaining()) {
				x_data.get(term);
				return TERMINAL_INVALID.create(term, position);
			}

			if (size < 8) {
				x_data.position(position + size);
				return INVALID.create(new byte[0], position);
			}

			final byte[] data = new byte[size - 8];
			final int id = x_data.getInt();
			x_data.get(data);

			// Only the first constant with the id is tried; an id match with a wrong size stops
			// the search and yields INVALID, keeping the payload.
			for (final ExtraDataBlock type : ExtraDataBlock.values())
				if (type.getId() == id) {
					if (type.isValidSize(size)) {
						return type.create(data, position);
					}
					break;
				}

			return INVALID.create(data, position);
		}

		/**
		 * Applies the constant's own rule with the read size first: gte constants accept larger
		 * blocks, eq constants only the exact size.
		 */
		private boolean isValidSize(final int x_sizeRead) {
			return m_sizeComparison.test(x_sizeRead, getSize());
		}

		private ExtraData create(final byte[] data, final int pos) {

			return new ExtraData(data, pos);
		}

		private static boolean eq(final int x_readSize, final int x_mySize) {
			if (x_readSize == x_mySize)
				return true;
			return false;
		}

		private static boolean gte(final int x_readSize, final int x_mySize) {
			if (x_readSize >= x_mySize)
				return true;
			return false;
		}

		private static boolean lte(final int x_readSize, final int x_mySize) {
			if (x_readSize < x_mySize)
				return true;
			return false;
		}

		/**
		 * Non-static inner class: each instance is created through a constant's create() and
		 * reports that constant as its type. m_position is the offset where the block's size field
		 * began.
		 */
		public class ExtraData {
			private final byte[] m_data;
			private final int m_position;
			private String m_asString;

			public ExtraDataBlock getType() {
				return ExtraDataBlock.this;
			}

			public ExtraData(final byte[] data, final int position) {
				m_data = data;
				m_position = position;
				m_asString = new String(data);

				if (getType() == ENVIRONMENT_PROPS) {
					final ByteBuffer buf = ByteBuffer.wrap(data);
					final String title = ShellLink.readNullTermString(buf, false);
					System.out.println(title);
				}
			}

			public byte[] getData() {
				return m_data;
			}

			/**
			 * Writes through the owning constant, so a block read as INVALID or as a terminal
			 * block produces no output.
			 */
			public void write(final ByteBuffer output) {
				ExtraDataBlock.this.write(output, m_data);
			}
		}

		/**
		 * Relies on INVALID, TERMINAL_INVALID and TERMINAL_BLOCK being declared first. The written
		 * size counts the 4-byte size field and the 4-byte id, matching the 8 bytes that read()
		 * subtracts.
		 */
		public void write(final ByteBuffer output, byte[] data) {

			// Terminal and invalid blocks are never written
			if (ordinal() <= TERMINAL_BLOCK.ordinal())
				return;

			output.putInt(data.length + 8);
			output.putInt(getId());
			output.put(data);
		}

	}

}
