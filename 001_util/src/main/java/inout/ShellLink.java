/*
 * Reads and writes Windows shortcut (.lnk) files. A ShellLink holds a target, working directory,
 * icon, description and arguments, and it can save them in two ways. saveTo generates a VBScript
 * and runs it with cscript. saveToBin encodes the binary format itself into a little-endian
 * buffer, in this order: header, item ID list, LinkInfo, string data and extra data blocks.
 * readLink parses the same sections in the same order, with the header's flags deciding which
 * sections are present, and fills the fields through the nested Header, ItemID, LinkInfo and
 * VolumeID parsers. getApplicationToLinkTo first uses a path that was set or resolved from a
 * relative path, and otherwise uses the path held in LinkInfo.
 */
package inout;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import inout.ShellLinkInfo.DriveType;
import inout.ShellLinkInfo.ExtraDataBlock;
import inout.ShellLinkInfo.ExtraDataBlock.ExtraData;
import inout.ShellLinkInfo.LinkHeaderFlag;
import inout.ShellLinkInfo.NetProvider;
import inout.ShellLinkInfo.ShowCommand;
import util.HyperPath;
import util.RvMutable;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class ShellLink {

	/**
	 * Every multi-byte field in the format is little-endian, so each buffer that reads or writes
	 * link data is switched to this order first.
	 */
	private final static ByteOrder MS_SHLLLNK_ENDIANNES = ByteOrder.LITTLE_ENDIAN;
	private final static char ZERO_CHAR = '\0';

	/**
	 * Set by the setters or by a relative path read from a link file; getApplicationToLinkTo
	 * prefers it over the LinkInfo path.
	 */
	private Path m_applicationToLinkTo;
	private String m_workingDir;
	private Path m_iconPath;
	private String m_description;

	/**
	 * Filled by readData; when the header lacks the ID list flag it is an empty list rather than
	 * null.
	 */
	private List<ItemID> m_itemIds;
	private Header m_header;
	private LinkInfo m_linkInfo;
	private List<ExtraData> m_extradata;
	private String m_name;
	/**
	 * Only written by saveToBin as a string-data entry; saveTo uses m_iconPath instead.
	 */
	private String m_iconLocation;

	/**
	 * The lookup order is the explicit path, then the path decoded from LinkInfo, then
	 * RvUtilFile.PATH_EMPTY when the link was neither configured nor read.
	 */
	public Path getApplicationToLinkTo() {
		if (m_applicationToLinkTo != null)
			return m_applicationToLinkTo.toAbsolutePath().normalize();
		if (m_linkInfo != null)
			return m_linkInfo.getAppPath();
		return RvUtilFile.PATH_EMPTY;
	}

	public void setApplicationToLinkTo(File applicationToLinkTo) {
		m_applicationToLinkTo = applicationToLinkTo.toPath().toAbsolutePath();
	}

	public void setApplicationToLinkTo(Path applicationToLinkTo) {
		m_applicationToLinkTo = applicationToLinkTo.toAbsolutePath();
	}

	public Path getWorkingDir() {
		return m_workingDir != null ? Paths.get(m_workingDir) : null;
	}

	public void setWorkingDir(File workingDir) {
		setWorkingDir(workingDir.toPath());
	}

	/**
	 * A path that is not an existing directory is replaced by its parent, so "C:\app\run.exe" is
	 * stored as "C:\app"; null clears the value.
	 */
	public void setWorkingDir(Path workingDir) {
		if (workingDir != null) {
			if (!workingDir.toFile().isDirectory()) {
				Rvlog.logger
						.warn(workingDir + " is not a directory. targetting parent directory");
				workingDir = workingDir.getParent();
			}

			m_workingDir = workingDir.toAbsolutePath().toString();
		} else
			m_workingDir = null;
	}

	public File getIconPath() {
		return m_iconPath.toFile();
	}

	public void setIconPath(Path iconPath) {
		m_iconPath = iconPath.toAbsolutePath();
	}

	public void setIconPath(File iconPath) {
		setIconPath(iconPath.toPath());
	}

	public String getDescription() {
		return m_description;
	}

	public boolean hasFlag(LinkHeaderFlag flag) {
		return m_header.hasFlag(flag);
	}

	/**
	 * Header values exist only after readLink, so a link built in memory reports 0.
	 */
	public int fileSize() {
		if (m_header != null)
			return m_header.m_fileSize;
		return 0;
	}

	public int iconIndex() {
		if (m_header != null)
			return m_header.m_iconIndex;
		return 0;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	/**
	 * Configures a link to the given target; nothing is saved yet.
	 *
	 * @param applicationToLinkTo
	 */
	public ShellLink(File applicationToLinkTo) {
		setApplicationToLinkTo(applicationToLinkTo);
	}

	private ShellLink() {
		// don't matter, will be changed !
	}

	public boolean saveTo(File linkPath) {
		return saveTo(linkPath.toPath());
	}

	/**
	 * Builds the whole file in a 1 MiB buffer, so content beyond that size throws
	 * BufferOverflowException; returns false only when the path lacks the lnk extension.
	 */
	public boolean saveToBin(Path linkPath) throws IOException {

		if (!RvUtilFile.isExtension(linkPath, "lnk")) {
			Rvlog.logger.error("Not a lnk !");
			return false;
		}

		ByteBuffer output = ByteBuffer.allocate(1024 * 1024);

		output.order(MS_SHLLLNK_ENDIANNES);

		// These two values start the fixed header; their 76-byte total is checked by the Header
		// constructor on read.
		output.putInt(Header.HEADER_SIZE);
		output.put(Header.GUID);

		Path appPath = getApplicationToLinkTo();
		Path workingPath = getWorkingDir();
		String name = m_name;
		// link flags
		boolean isNetwork = HyperPath.isNetworkViaNetUse(appPath);
		boolean isUNC = HyperPath.isUNC(appPath); // these two work together
		// A network path that is not UNC counts as a mapped device; only such devices and local
		// paths get an item ID list.
		boolean isDevice = isNetwork && !isUNC;

		List<String> stringData = new ArrayList<>();

		// The bits set here must match the sections written below, because the reader uses them to
		// decide which sections to parse.
		RvMutable.Int flags = new RvMutable.Int(0);
		LinkHeaderFlag.HAS_LINK_INFO.modifyFlag(flags);
		LinkHeaderFlag.IS_UNICODE.modifyFlag(flags); // should
														// always
														// be

		boolean writeIDList = !isNetwork || isDevice;
		if (writeIDList)
			LinkHeaderFlag.HAS_LINK_TARGET_ID_LIST.modifyFlag(flags);

		if (isNetwork && !isDevice) {
			LinkHeaderFlag.PREFER_ENVIRONMENT_PATH.modifyFlag(flags);
			LinkHeaderFlag.HAS_EXP_STRING.modifyFlag(flags);
		}

		if (name != null) {
			LinkHeaderFlag.HAS_NAME.modifyFlag(flags);
			// The stringData order (name, working dir, arguments, icon) matches the order readData
			// reads the string sections.
			stringData.add(name);
		}

		if (workingPath != null) {
			LinkHeaderFlag.HAS_WORKING_DIR.modifyFlag(flags);
			stringData.add(workingPath.toAbsolutePath().normalize().toString());
		}

		if (!RvUtil.isNullOrEmpty(m_arguments)) {
			LinkHeaderFlag.HAS_ARGUMENTS.modifyFlag(flags);
			stringData.add(joinedArguments());
		}

		if (!RvUtil.isNullOrEmpty(m_iconLocation)) {
			LinkHeaderFlag.HAS_ICON_LOCATION.modifyFlag(flags);
			stringData.add(m_iconLocation);
		}

		// The int after the flags is the file attributes word, written as zero.
		output.putInt(flags.get());
		output.putInt(0);

		Date now = new Date();
		// Creation, access and write times all get the current time.
		writeMSTime(output, now);
		writeMSTime(output, now);
		writeMSTime(output, now);
		File file = appPath.toFile();
		int fileSize = 0;
		// Only the low 32 bits of the target's length fit the field; a missing target gives 0.
		if (file.exists())
			fileSize = ((int) (file.length() & 0xFFFFFFFFL));
		output.putInt(fileSize);
		// This zero is the icon index.
		output.putInt(0);

		output.putInt(ShowCommand.SW_SHOWNORMAL.getValue());
		output.putShort((short) 0); // hotkey
		output.putShort((short) 0); // reserved
		output.putInt(0);
		output.putInt(0);

		// --- write header done

		RvUtil.isNullOrEmpty(m_itemIds);

		if (writeIDList) {

			int pos = output.position();
			int sizeCalc = 2;
			// Placeholder for the ID list size, patched at the position saved in pos once every
			// item is written.
			output.putShort((short) 0); // to be written later

			if (isNetwork && !isDevice) {
				Path resolvedRoot = HyperPath.extractUNCRoot(appPath);

				int size = 7 + resolvedRoot.toString().length();
				sizeCalc += size;
				// The network root item is 7 bytes plus the root string: a 2-byte size, one type
				// byte, three bytes and the NUL-terminated root.
				output.putShort((short) size);
				output.put((byte) 'C');

				output.put((byte) 0);
				output.put((byte) 1);
				output.put((byte) 1);

				writeNullTermString(output, resolvedRoot.toString());
			} else {
				// write grandParent
				output.putShort((short) 0x14);

				// The 0x14 bytes are the 2-byte size, two type bytes and the 16-byte GUID.
				sizeCalc += 0x14;
				output.put((byte) 0x1F);
				output.put((byte) 0x50);

				// guid to representation : CLSID_MyComputerFolder
				byte[] guid = createGUID(0x20D04FE0, (short) 0x3AEA, (short) 0x1069,
						0xA2D808002B30309DL);

				output.put(guid);

				// write drive
				String drive = appPath.getRoot().toString();
				// For a root "C:\" this gives 2 + 1 + 3 + 1 + 16 + 2 = 25, which matches the size
				// short, the type byte, the string with its NUL, two longs and a short.
				int driveSize = 2 + 1 + drive.length() + 1 + 16 + 2;
				output.putShort((short) driveSize);
				sizeCalc += driveSize;
				output.put((byte) 0x2F);
				writeNullTermString(output, drive);
				output.putLong(0);
				output.putLong(0);
				output.putShort((short) 0);
			}

			// Every name except the last becomes a folder item, so "C:\Users\a\app.exe" writes
			// Users and a here and app.exe below.
			for (int i = 0; i < appPath.getNameCount() - 1; i++) {
				String subPath = appPath.getName(i).toString();
				int folderFlags = 0x31;
				sizeCalc += writeFileItemID(output, subPath, folderFlags, true);
			}

			// write last file part
			int fileFlags = 0x32;
			String fileName = appPath.getFileName().toString();
			sizeCalc += writeFileItemID(output, fileName, fileFlags, false);

			// The value counts the 2-byte size field instead of the 2-byte terminator written
			// after it, so it equals the items plus terminator that readItemIds checks.
			short actualSize = (short) (output.position() - pos);
			output.putShort(pos, actualSize);
			output.putShort((short) 0); // zero item ID
		} // LinkFlags.HAS_LINK_TARGET_ID_LIST

		// section link info

		int sizeAdress = output.position();
		// sizeAdress marks the start of LinkInfo; every offset patched below is relative to it.
		output.putInt(0); // to be set

		// 0x1C covers size, header size, flags and the four offsets below; being under 0x24, it
		// tells the reader there are no Unicode offsets.
		int headerSize = 0x1C; // 36 for unicode
		output.putInt(headerSize);

		// flags : if network, exists network
		if (isNetwork)
			output.putInt(2);
		else
			output.putInt(1);

		// The four offsets (volume ID, local base path, network link, path suffix) start as zero
		// and are patched once their data has been placed.
		int volIdOffsetPos = output.position();
		output.putInt(0);
		int lBPathOffsetPos = output.position();
		output.putInt(0);
		int cnrlOffsetPos = output.position();
		output.putInt(0);
		int cpSuffixOffsetPos = output.position();
		output.putInt(0);

		Path root = appPath.getRoot();
		if (isNetwork) {
			// write cnrl for that network

			Path resolvedRoot = HyperPath.extractUNCRoot(appPath);
			int posAtCNRL = output.position();
			// Offsets inside the network structure are relative to posAtCNRL, while the
			// structure's own offset is relative to LinkInfo.
			output.putInt(cnrlOffsetPos, posAtCNRL - sizeAdress);
			output.putInt(0); // size of the cnrl, set later

			if (isDevice)
				output.putInt(3);
			else
				output.putInt(2);

			// These are the net name offset (0x14, the five ints of this header), the device name
			// offset (patched below) and the provider id. Because 0x14 is not greater than 0x14,
			// the reader expects no Unicode offsets here.
			output.putInt(0x14);
			output.putInt(0);
			output.putInt(NetProvider.WNNC_NET_SMB.getId()); // smb

			String rootStr = resolvedRoot.toString();
			// strip trailing separators
			while (rootStr.endsWith("\\") || rootStr.endsWith("/"))
				rootStr = rootStr.substring(0, rootStr.length() - 1);
			writeNullTermString(output, rootStr); // write root has to be after
													// the 3 offsets

			if (isDevice)
			// device name offset + device name
			{
				// posAtCNRL + 0xC is the fourth int, the device name offset, which stays zero for
				// UNC targets.
				output.putInt(posAtCNRL + 0xC, output.position() - posAtCNRL);
				writeNullTermString(output, root.toString());
			}

			output.putInt(posAtCNRL, output.position() - posAtCNRL);
			// write relative to
			output.putInt(cpSuffixOffsetPos, output.position() - sizeAdress);
			// This is the target relative to its root, so "Z:\dir\a.exe" yields "dir\a.exe".
			writeNullTermString(output, root.relativize(appPath).toString());
		} else {
			// write local volume

			output.putInt(volIdOffsetPos, output.position() - sizeAdress);

			// fixed VolumeID structure

			int volIDSize = 0x11;
			// 0x11 bytes are the four ints plus the one-byte empty label that label offset 16
			// points to.
			output.putInt(volIDSize);

			output.putInt(3); // by default
			output.putInt(0x11111111); // fine for non removable devices
			output.putInt(16); // label offset,not unicode
			writeNullTermString(output, ""); // write root has to be after the 3
												// offsets
			// local base path
			output.putInt(lBPathOffsetPos, output.position() - sizeAdress);
			// Here the full target path is the local base path and the common suffix is empty.
			writeNullTermString(output, appPath.toString());

			// common path suffix
			output.putInt(cpSuffixOffsetPos, output.position() - sizeAdress);
			writeNullTermString(output, "");

		} // no LinkFlags.HAS_RELATIVE_PATH for now

		int actualSize = output.position() - sizeAdress;
		// The size is patched only after all sub-structures, because it depends on the
		// variable-length strings.
		output.putInt(sizeAdress, actualSize); // size of linkinfo

		// --- write link done

		// write strings data : see flags

		for (String item : stringData) {
			// Each entry is a 16-bit length followed by UTF-16 chars, matching readUTFString.
			writeUTFString(output, item);
		}

		if (!RvUtil.isNullOrEmpty(m_extradata)) {
			for (ExtraData data : m_extradata) {
				data.write(output);
			}
		}

		if (isNetwork && !isDevice) {
			// size
			ExtraDataBlock environmentProps = ExtraDataBlock.ENVIRONMENT_PROPS;
			int size = environmentProps.getSize();
			int newPosition = output.position() + size;

			output.putInt(size);
			output.putInt(environmentProps.getId());

			String string = appPath.toString();
			writeNullTermString(output, string);
			// The ANSI copy follows the 8-byte block header, and the Unicode copy starts 0x208
			// bytes before the block end; the position then jumps to the end, leaving any gap
			// zero-filled.
			output.position(newPosition - 0x208);
			writeNullTermStringUnicode(output, string);
			output.position(newPosition);
		}

		// end block
		output.putInt(0);

		// flip sets the limit to the bytes written, so only the used part of the 1 MiB buffer
		// reaches the file.
		output.flip();

		byte[] bytes = new byte[output.limit()];
		output.get(bytes);
		Files.write(linkPath, bytes);

		return true;
	}

	private static String securizeArgument(String arg) {
		// FIXME : unescape and then escape ? or only escape untrusted ?
		return "\"" + arg + "\"";
	}

	// each argument wrapped in double quotes, the list joined by spaces
	private String joinedArguments() {
		// For {"a b", "c"} this yields "a b" and "c" each in double quotes, separated by one
		// space.
		return Stream.of(m_arguments).map(ShellLink::securizeArgument).collect(Collectors.joining(" "));
	}

	// doubles quotes so the value stays inside a VBScript string literal
	private static String escapeVbsString(String value) {
		// A value such as a"b becomes a""b.
		return value.replace("\"", "\"\"");
	}

	// make some light class of that
	private int writeFileItemID(ByteBuffer output, String subPath, int folderFlags,
			boolean isDirectory) throws IOException {
		// The size is 16 bytes plus one per char. For "Windows" that is 2 size + 1 flags + 1 zero
		// + 8 time + 2 attributes + 8 name with NUL + 1 empty string = 23.
		int size = 0x10 + subPath.length();

		int pos = output.position();
		output.putShort((short) size);
		output.put((byte) folderFlags);
		output.put((byte) 0);
		writeMSTime(output, new Date());
		// Directories and the final file item get different attribute words.
		output.putShort((short) ((isDirectory ? (0x10) : 0x80)));
		writeNullTermString(output, subPath);
		writeNullTermString(output, "");
		int actualSize = output.position() - pos;
		if (actualSize != size)
			throw new IOException("wrong size !");
		// Returns the size that was declared, which the check above has matched to the bytes
		// actually written.
		return size;
	}

	/**
	 * link must be valid
	 *
	 * @param linkPath
	 * @return true if the link file exists afterwards
	 */
	public boolean saveTo(Path linkPath) {
		// Unlike saveToBin, this path relies on the Windows script host rather than writing bytes
		// itself.
		Rvlog.logger.info("creating " + toString() + " at " + linkPath.toAbsolutePath());

		if (!linkPath.toAbsolutePath().toString().toLowerCase().endsWith(".lnk")) {
			Rvlog.logger.error("can only create shortcuts that end in '.lnk'");
			return false;
		}

		String format = "Set oWS = WScript.CreateObject(\"WScript.Shell\")\n"
				+ "sLinkFile = \"%s\"\n" + "Set oLink = oWS.CreateShortcut(sLinkFile)\n"
				+ "oLink.TargetPath = \"%s\"\n";

		// Each value is inserted inside a VBScript string literal, so quotes are doubled by
		// escapeVbsString first.
		String script = String.format(format, escapeVbsString(linkPath.toAbsolutePath().toString()),
				escapeVbsString(getApplicationToLinkTo().toString()));

		if (m_workingDir != null)
			script += String.format("oLink.WorkingDirectory = \"%s\"\n", escapeVbsString(m_workingDir));

		if (m_iconPath != null)
			script += String.format("oLink.IconLocation = \"%s\"\n",
					escapeVbsString(m_iconPath.toAbsolutePath().toString()));

		if (m_description != null)
			script += String.format("oLink.Description  = \"%s\"\n", escapeVbsString(m_description));

		if (!RvUtil.isNullOrEmpty(m_arguments))
			script += String.format("oLink.Arguments = \"%s\"\n", escapeVbsString(joinedArguments()));

		script += "oLink.Save\n";

		File linkFile = linkPath.toFile();
		// The script is written beside the link, and any earlier script with that name is removed
		// first.
		File scriptFile = linkPath.getParent().resolve("createLink.vbs").toFile();

		if (scriptFile.exists())
			scriptFile.delete();

		String scriptString = "cscript \"" + scriptFile.getAbsolutePath() + "\"";

		try (FileWriter writer = new FileWriter(scriptFile)) {
			writer.write(script);
			Rvlog.logger.info("Running the vbscript " + scriptString);
		} catch (Exception e) {
			Rvlog.logger.error("error while creating shortcut : ");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}

		boolean ret = false;

		try {
			Process myproc = Runtime.getRuntime().exec(scriptString);
			// The script must finish before it is deleted, so wait for cscript to exit.
			myproc.waitFor();
			// Success is judged only by whether the link file exists after cscript exits.
			ret = linkFile.exists();
			// If the script cannot be deleted now, it is scheduled for deletion when the JVM
			// exits.
			if (!scriptFile.delete())
				scriptFile.deleteOnExit();

			Rvlog.logger
					.info(String.format("created a link to %s at %s", m_applicationToLinkTo,
							linkFile.getAbsolutePath()));
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (InterruptedException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return ret;
	}

	public static ShellLink createLink(File applicationToLinkTo, File workingDir) {

		ShellLink ret = createLink(applicationToLinkTo);
		ret.setWorkingDir(workingDir);
		return ret;

	}

	public static ShellLink createLink(File applicationToLinkTo) {

		// A null target is rejected here because the constructor would otherwise fail inside
		// setApplicationToLinkTo.
		if (applicationToLinkTo == null)
			throw new IllegalArgumentException("trying to create link to null file");

		return new ShellLink(applicationToLinkTo);

	}

	/**
	 * Any read or parse failure is logged and turned into null, as is a missing file.
	 */
	public static ShellLink readLinkIfPossible(Path pathToLNK) {
		try {
			return readLink(pathToLNK);
		} catch (IOException | RuntimeException e) {
			Rvlog.logger.error("error in readLinkIfPossible");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}

	public static ShellLink readLink(Path pathToLNK) throws IOException {

		// A missing file gives null rather than an exception.
		if (!pathToLNK.toFile().exists())
			return null;

		byte[] bytes = Files.readAllBytes(pathToLNK);

		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(MS_SHLLLNK_ENDIANNES);
		try {
			return new ShellLink().readData(buffer, pathToLNK);
		} catch (BufferUnderflowException e) {
			// A truncated file makes a read run past the buffer end, and that case is reported as
			// an IOException.
			throw new IOException("couldn't read the link, it was malformed", e);
		}

	}

	private ShellLink readData(ByteBuffer in, Path sourcePath) throws IOException {
		// The sections must be read in this order, because each one starts where the previous one
		// ended in the buffer.
		m_header = new Header(in);
		if (m_header.hasFlag(LinkHeaderFlag.HAS_LINK_TARGET_ID_LIST))
			m_itemIds = readItemIds(in);
		else
			m_itemIds = new ArrayList<>();

		if (m_header.hasFlag(LinkHeaderFlag.HAS_LINK_INFO))
			m_linkInfo = new LinkInfo(in);
		if (m_header.hasFlag(LinkHeaderFlag.HAS_NAME)) {
			String name = readUTFString(in);
			m_name = name;
		}
		if (m_header.hasFlag(LinkHeaderFlag.HAS_RELATIVE_PATH)) {
			String relativePath = readUTFString(in);
			// A relative path is resolved against the folder holding the .lnk file, and it then
			// takes precedence over LinkInfo in getApplicationToLinkTo.
			m_applicationToLinkTo = sourcePath.getParent().resolve(relativePath);
		}
		if (m_header.hasFlag(LinkHeaderFlag.HAS_WORKING_DIR)) {
			m_workingDir = readUTFString(in);
		}
		if (m_header.hasFlag(LinkHeaderFlag.HAS_ARGUMENTS)) {
			String arguments = readUTFString(in);
			// can be improved /!\
			m_arguments = arguments.split(" ");
		} else {
			m_arguments = new String[0];
		}
		if (m_header.hasFlag(LinkHeaderFlag.HAS_ICON_LOCATION)) {
			String iconLoCation = readUTFString(in);
			m_iconLocation = iconLoCation;
		}

		m_extradata = new ArrayList<>();
		ExtraData extraData;
		// Blocks are collected until the terminal block; an invalid block is kept in the list and
		// then ends the loop.
		while ((extraData = readExtraData(in)).getType() != ExtraDataBlock.TERMINAL_BLOCK) {
			m_extradata.add(extraData);
			if (extraData.getType() == ExtraDataBlock.TERMINAL_INVALID)
				break;

		}

		return this;
	}

	// VolumeID structure of a LinkInfo
	public class VolumeID {

		private int m_size;
		private DriveType m_driveType;
		private int m_serial;
		private byte[] m_data;
		private Object m_label;

		public VolumeID(ByteBuffer data) {
			// mark and reset let the fixed fields be peeked at, then the whole structure is copied
			// by its declared size, leaving the buffer just after it.
			data.mark();
			m_size = data.getInt();
			int driveType = data.getInt();
			m_driveType = DriveType.values()[driveType];
			m_serial = data.getInt();
			int labelOffset = data.getInt();
			// A label offset of 0x14 means a Unicode label whose real offset follows in the next
			// int.
			boolean isUnicode = labelOffset == 0x14;
			if (isUnicode)
				labelOffset = data.getInt();

			data.reset();
			m_data = new byte[m_size];
			data.get(m_data);
			// The label offset is relative to the structure start, so the label is read from the
			// copied bytes.
			m_label = readNullTermString(m_data, labelOffset, isUnicode);

		}

	}

	public class LinkInfo {
		// TODO : linkinfo could have nested object, and agregate fallback linkinfo, unicode, commonnetworkrelativeLinkand pathsuffix
		private int m_size;
		private int m_headerSize;

		private boolean m_volumeIDAndLocalBasePath;
		private boolean m_commonNetworkRelativeLinkAndPathSuffix;

		private VolumeID m_volumeID;
		private String m_localBasePath;
		private String m_commonPathSuffix;

		// Common network rel link
		private String m_networkBase;
		private String m_networkDevice;

		public LinkInfo(ByteBuffer data) {
			m_size = data.getInt();
			m_headerSize = data.getInt();
			int linkInfoFlags = data.getInt();
			// Bit 1 means a volume ID and local base path are present; bit 2 means a network link
			// and path suffix are present.
			m_volumeIDAndLocalBasePath = (linkInfoFlags & 1) == 1;
			m_commonNetworkRelativeLinkAndPathSuffix = (linkInfoFlags & 2) == 2;

			// Slots 0-3 hold the four standard offsets, and slots 4-5 hold the Unicode offsets,
			// which exist only when the header is at least 0x24 bytes; otherwise they are -1.
			int[] offsets = new int[6];
			for (int i = 0; i < offsets.length - 2; i++)
				offsets[i] = data.getInt();

			offsets[4] = m_headerSize >= 0x24 ? data.getInt() : -1;
			offsets[5] = m_headerSize >= 0x24 ? data.getInt() : -1;

			// Offsets that point to sections the flags deny make the whole link rejected.
			if (!m_volumeIDAndLocalBasePath && offsets[0] + offsets[1] + offsets[4] > 0)
				throw new IllegalStateException(
						"volumeIDAndLocalBasePath is false but offsets were given");
			if (!m_commonNetworkRelativeLinkAndPathSuffix && offsets[2] > 0)
				throw new IllegalStateException(
						"commonNetworkRelativeLinkAndPathSuffix is false but offsets were given");

			// 0 1 2 3 // if flag
			// 0 4 1 5 // if header size > 0x24 (end with unicode offsets)

			if (m_volumeIDAndLocalBasePath) {
				// The strings are read one after another rather than by their offsets, so they
				// must lie in the standard order.
				m_volumeID = new VolumeID(data);
				m_localBasePath = readNullTermString(data, false);
			}

			if (m_commonNetworkRelativeLinkAndPathSuffix)
				readCommonNetworkLocation(data);

			m_commonPathSuffix = readNullTermString(data, false);
			// When Unicode strings are present, they replace the ANSI values read above.
			if (m_volumeIDAndLocalBasePath && m_headerSize >= 0x24)
				m_localBasePath = readNullTermString(data, true);
			if (m_headerSize >= 0x24)
				m_commonPathSuffix = readNullTermString(data, true);
		}

		public Path getAppPath() {
			if (m_commonNetworkRelativeLinkAndPathSuffix) {
				// A device name such as a mapped drive is preferred over the network share name;
				// when either part is missing, the local base path is used.
				String base = m_networkDevice != null ? m_networkDevice : m_networkBase;
				if (base != null && m_commonPathSuffix != null)
					return Paths.get(base, m_commonPathSuffix).toAbsolutePath().normalize(); // TODO:
																								// test
			}

			return getBasePath();
		}

		public Path getBasePath() {
			return Paths.get(m_localBasePath).toAbsolutePath().normalize(); // TODO:
																			// test
		}

		private void readCommonNetworkLocation(ByteBuffer data) {

			data.getInt(); // size
			int flags = data.getInt();
			// Bit 1 marks a valid device name and bit 2 a valid provider type; a device offset
			// without bit 1 is rejected.
			boolean validDevice = (flags & 1) == 1;
			boolean validNetType = (flags & 2) == 2;
			int netNameOffset = data.getInt();
			int deviceNameOffset = data.getInt();

			if (!validDevice && deviceNameOffset > 0)
				throw new IllegalStateException(
						"a deviceNameOffset was given but the flag was false");

			int id = data.getInt();
			NetProvider prov = validNetType ? NetProvider.valueOf(id) : NetProvider.IGNORE;
			// A net name offset beyond 0x14 means the header is longer and carries the two Unicode
			// offsets.
			int netNameOffsetUnicode = netNameOffset > 0x14 ? data.getInt() : -1;
			int deviceNameOffsetUnicode = netNameOffset > 0x14 ? data.getInt() : -1;

			m_networkBase = readNullTermString(data, false);

			if (validDevice)
				m_networkDevice = readNullTermString(data, false);

			if (netNameOffsetUnicode != -1)
				m_networkBase = readNullTermString(data, true);
			if (deviceNameOffsetUnicode != -1)
				m_networkDevice = readNullTermString(data, true);

		}

	}

	private ExtraData readExtraData(ByteBuffer in) {

		return ExtraDataBlock.read(in);

	}

	public static List<ItemID> readItemIds(ByteBuffer data) {
		List<ItemID> list = new ArrayList<>();
		// The declared size counts every item plus the 2-byte zero terminator, but not the size
		// field itself.
		short size = data.getShort();
		int savedPosition = data.position();

		short itemSize;
		do {
			itemSize = data.getShort();
			// A zero item size is the terminator; reading stops after consuming it.
			if (itemSize > 0)
				list.add(new ItemID(data, itemSize));

		} while (itemSize > 0);

		if (data.position() != savedPosition + size)
			throw new IllegalStateException("ID list was not the expected size !");

		return list;
	}

	static class ItemID {

		private final byte[] m_data;
		private int m_type;

		public ItemID(ByteBuffer data, short itemSize) {
			if (itemSize < 3)
				throw new IllegalStateException("an itemID can't have negative size.");

			m_type = data.get() & 0xff;
			// The item size includes the 2-byte size and 1-byte type already consumed, so an item
			// of size 20 holds 17 data bytes.
			m_data = new byte[itemSize - 3];
			data.get(getData());

		}

		public static void write(ByteBuffer output, Path p) {

		}

		public byte[] getData() {
			return m_data;
		}

		public byte getType() {
			return (byte) m_type;
		}

		public short getDataLength() {
			// Adds back the 3 header bytes, so this equals the size the item was read with.
			return (short) (m_data.length + 3);
		}

	}

	private static class Header {

		// CLSID_ShellLink
		// 00021401-0000-0000-C000-000000000046

		private static final int HEADER_SIZE = 76;
		/**
		 * The fourth part is stored byte-reversed by createGUID, so its bytes appear in the file
		 * in the order written in the literal.
		 */
		private static final byte[] GUID = createGUID(0x00021401, (short) 0, (short) 0,
				0xC000000000000046L);

		private int m_linkFlags;
		private int m_fileAtributeFlags;
		private Date m_creationTime;
		private Date m_writeTime;
		private Date m_accessTime;
		private int m_fileSize;
		private int m_iconIndex;
		private ShowCommand m_showCommand;
		private short m_hotKey;

		Header(ByteBuffer data) throws IOException { // maybe don't fail the stream here ?
			// Both the size and the CLSID must match, or the file is rejected before any flags are
			// trusted.
			int size = data.getInt();
			if (size != HEADER_SIZE)
				throw new IOException("wrong header size");

			byte[] guid = readGUID(data);
			if (!Arrays.equals(guid, GUID))
				throw new IOException("wrong CLSID : " + guidToString(guid) + ", should be "
						+ guidToString(GUID));

			m_linkFlags = data.getInt();
			m_fileAtributeFlags = data.getInt();

			// The on-disk order is creation, access, then write time.
			m_creationTime = readMSTime(data);
			m_accessTime = readMSTime(data);
			m_writeTime = readMSTime(data);
			m_fileSize = data.getInt();
			m_iconIndex = data.getInt();

			m_showCommand = ShowCommand.valueOf(data.getInt());
			m_hotKey = data.getShort();
			short res1 = data.getShort();
			int res2 = data.getInt();
			int res3 = data.getInt();

			// Non-zero reserved fields make the header rejected.
			if (res1 != 0 || res2 != 0 || res3 != 0)
				throw new IllegalStateException("reserved values MUST all be zero");

		}

		public boolean hasFlag(LinkHeaderFlag flag) {
			return flag.isSet(m_linkFlags);
		}

	}

	private static long MS_TIME_TO_NORMAL_TIME = 10000;
	private static long MS_TIME_OFFSET = -11644473600000l;

	public static Date readMSTime(ByteBuffer data) {
		long l = data.getLong();
		// The stored long counts ten-thousandths of a millisecond; dividing by 10000 gives
		// milliseconds, and the offset shifts the count onto Date's epoch.
		long timeStamp = (l / MS_TIME_TO_NORMAL_TIME) + MS_TIME_OFFSET;

		return new Date(timeStamp);
	}

	private void writeMSTime(ByteBuffer output, Date time) {
		// The inverse of readMSTime, so a Date written and read back keeps its millisecond value.
		long timeStamp = (time.getTime() - MS_TIME_OFFSET) * MS_TIME_TO_NORMAL_TIME;
		output.putLong(timeStamp);
	}

	public static String guidToString(byte[] guid) {

		if (guid != null && guid.length == 16) {

			// DataInputStream reads big-endian, so the groups show the stored bytes in file order
			// rather than as little-endian numbers.
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(guid));
			try {
				return String.format("0x%04x-0x%04x-0x%04x-0x%04x", data.readInt(), data.readShort(),
						data.readShort(), data.readLong());
			} catch (IOException e) {
				return "unreadable GUID";
			}
		} else
			return "invalid GUID";

	}

	@Override
	public String toString() {
		return "shortcut to " + getApplicationToLinkTo().toString();
	}

	public static byte[] readGUID(ByteBuffer data) throws IOException {
		byte[] ret = new byte[16];
		data.get(ret);
		return ret;
	}

	public static byte[] createGUID(int first, short second, short third, long fourth) {
		byte[] ret = new byte[16];
		ByteBuffer wrapper = ByteBuffer.wrap(ret);
		wrapper.order(MS_SHLLLNK_ENDIANNES);

		wrapper.putInt(first);
		wrapper.putShort(second);
		wrapper.putShort(third);
		// The first three parts follow the buffer's little-endian order, while the last 8 bytes
		// are reversed so that 0xC000000000000046L lands as C0 00 … 46.
		wrapper.putLong(Long.reverseBytes(fourth));

		return ret;
	}

	private static String readNullTermString(byte[] data, int offset, boolean isUnicode) {

		// Wraps the bytes from offset to the end of the array, so reading stops at a NUL or at the
		// array end.
		ByteBuffer buff = ByteBuffer.wrap(data, offset, data.length - offset);
		return readNullTermString(buff, isUnicode);
	}

	private static String readUTFString(ByteBuffer data) {
		// The length counts 16-bit chars, not bytes.
		int size = data.getShort();
		char[] chars = new char[size];
		for (int i = 0; i < size; i++)
			chars[i] = data.getChar();

		return new String(chars);
	}

	private void writeUTFString(ByteBuffer output, String value) {
		// The length is cast to a short, matching the 2-byte length field.
		short size = (short) (value.length());
		output.putShort(size);
		value.chars().forEach(ch -> output.putChar((char) ch));
	}

	private static int writeNullTermStringUnicode(ByteBuffer output, String value) {
		value.chars().forEach(ch -> output.putChar((char) ch));
		output.putChar((char) 0);
		// Returns the count of chars written including the terminator; each char takes two bytes.
		return value.length() + 1;
	}

	private static int writeNullTermString(ByteBuffer output, String value) {
		value.chars().forEach(ch -> output.put((byte) ch));
		output.put((byte) 0);
		// Each char is written as its low byte followed by one NUL byte.
		return value.length() + 1;
	}

	static String readNullTermString(ByteBuffer data, boolean isUnicode) {
		StringBuilder sb = new StringBuilder();
		char c;

		do {
			c = 0;
			if (data.hasRemaining())
				c = (char) (isUnicode ? data.getChar() : data.get() & 0xFF);
			if (c != ZERO_CHAR)
				sb.append(c);
		} while (c != ZERO_CHAR);

		return sb.toString();
	}

	public List<ExtraData> getExtras() {
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<>(m_extradata);
	}

	private String[] m_arguments;

	public String[] getArguments() {
		// Returns the stored array itself, so a caller's changes affect what is saved next.
		return m_arguments;
	}

	// todo : evaluate the args for serialization-nonhuman purposes
	public void setArguments(String... args) {
		m_arguments = args;
	}

}
