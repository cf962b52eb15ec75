/*
 * Converts a binary, section-based model file either into fixed-width text or into a binary group
 * file. The input is a chain of sections, each opening with a four-character tag stored as 16
 * bytes and the absolute offset of the next section. readTag and readSection cut each body out,
 * and the position counter must follow that offset for each body length to come out right. For
 * text, convertSectionBinToTxt dispatches on the tag and, for PRIM sections, on the Primitives
 * constant whose index matches the stored type number, with the read* helpers printing padded
 * values and returning bytes consumed. For the group file, sectionToBaseOBS uses the matching
 * skip* helpers to build an organisation tree that is then written as groups after a header.
 */
package io.rvm;

import app.deitem.RvDEItemGroup;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;

import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

public class RvmConverter {
	/**
	 * Each tag is four characters, compared with the string readTag builds from a section's first
	 * 16 bytes; END_TAG includes its colon so it is also four characters.
	 */
	private static final String HEAD_TAG = "HEAD";
	private static final String END_TAG = "END:";
	private static final String MODL_TAG = "MODL";
	private static final String PRIM_TAG = "PRIM";
	private static final String COLR_TAG = "COLR";
	private static final String CNTB = "CNTB";
	private static final String CNTE = "CNTE";
	/**
	 * A fixed "\n" keeps the text output the same on every platform.
	 */
	private static final String NEWLINE = "\n";

	/**
	 * Constant order matters: the primitive type int read from a PRIM section indexes values()
	 * directly, so type 1 is Pyramid, 2 Box and so on up to 11 Mesh. Reordering or inserting
	 * constants changes how files are decoded. Each override prints the 72-byte matrix and
	 * bounding box first, then the type's own floats.
	 */
	private enum Primitives implements Primitive {
		UnknownPrimitive, Pyramid {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				// Pyramid adds a line of four floats, then a three-float position on its own line.
				int size = super.PrintMatrixAndBoundingBox(str, writer);
				size += readFloats(str, writer, 4);
				size += readPosition(str, writer);
				return size;
			}
		},
		Box {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				return super.PrintMatrixAndBoundingBox(str, writer) + readFloats(str, writer, 3);
			}
		},
		RectangularTorus {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				return super.PrintMatrixAndBoundingBox(str, writer) + readFloats(str, writer, 4);
			}
		},
		CircularTorus {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				return super.PrintMatrixAndBoundingBox(str, writer) + readFloats(str, writer, 3);
			}
		},
		Dish {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				return super.PrintMatrixAndBoundingBox(str, writer) + readFloats(str, writer, 2);
			}
		},
		PortionSphere {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				return super.PrintMatrixAndBoundingBox(str, writer) + readFloats(str, writer, 2);
			}
		},
		Cone {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				// Cone prints nine floats, split as a line of five and a line of four.
				return super.PrintMatrixAndBoundingBox(str, writer) + readFloats(str, writer, 5)
						+ readFloats(str, writer, 4);
			}
		},
		Cylinder {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				return super.PrintMatrixAndBoundingBox(str, writer) + readFloats(str, writer, 2);
			}
		},
		Sphere {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				return super.PrintMatrixAndBoundingBox(str, writer) + readFloats(str, writer, 1);
			}
		},
		OtherCylinder {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				return super.PrintMatrixAndBoundingBox(str, writer) + readFloats(str, writer, 2);
			}
		},
		Mesh {
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				// Mesh layout: a group count, then for each group a face count, for each face a
				// vertex count, and for each vertex two positions, with each count on its own
				// line.
				int size = super.PrintMatrixAndBoundingBox(str, writer);
				int gpes = str.readInt();
				size++;
				writer.append(padInt(gpes));
				writer.append(NEWLINE);
				for (int i = 0; i < gpes; i++) {
					int faces = str.readInt();
					size++;
					writer.append(padInt(faces));
					writer.append(NEWLINE);
					for (int j = 0; j < faces; j++) {
						int vertices = str.readInt();
						size++;
						writer.append(padInt(vertices));
						writer.append(NEWLINE);
						for (int k = 0; k < vertices; k++) {
							// Each vertex is two XYZ triples (24 bytes), printed as two lines.
							size += readPosition(str, writer);
							size += readPosition(str, writer);
						}
					}
				}
				return size;
			}
		},
		Debug {// we use this to print bounding boxes
			@Override
			public int Print(DataInputStream str, Writer writer) throws IOException {
				// The header comes from the override below, which writes Box's ordinal, so the
				// text shows a box with sides 1, 1, 1 in place of the mesh; the unread mesh bytes
				// are dropped along with the section buffer.
				this.PrintMatrixAndBoundingBox(str, writer);
				writer.append(padFloat(1));
				writer.append(padFloat(1));
				writer.append(padFloat(1));
				writer.append(NEWLINE);
				return 19;
			}

			@Override
			public int PrintMatrixAndBoundingBox(DataInputStream str, Writer writer) throws IOException {
				writer.append(padInt(Box.ordinal()));
				writer.append(NEWLINE);
				readMatrix(str, writer);
				readBB(str, writer);
				// 72 is the 48-byte matrix plus the 24-byte bounding box, the same as the default.
				return 72;
			};
		};
	};
	
	/**
	 * The binary form stores each tag character as a 4-byte int, so 16 bytes decode to four
	 * characters; a shorter array makes readInt throw, which ends in false.
	 */
	public static boolean isBinaryHeader(byte[] header16bytes) {
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(header16bytes));
		String tag = "";
		try {
			tag = readTag(input);
			return(tag.equals(HEAD_TAG));
		} catch (IOException e) {
			// if something went wrong we'll return false
		}
		return false;
	}

	/**
	 * Runs the stream conversion on the common pool. The IOException is wrapped so it can leave
	 * the lambda, and any failure is logged and turned into a false result instead of an
	 * exceptional completion.
	 */
	public CompletableFuture<Boolean> convertAsync(InputStream binary, OutputStream txt, BiConsumer<Long, Long> watcher, Long totalBytes) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return this.convert(binary, txt, watcher != null ? watcher : (i, j) -> {}, totalBytes);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).exceptionally(t -> {
			Rvlog.logger.error("error while converting BIN rvm to ASCII rvm");
			Rvlog.logger.error(Rvlog.toString(t));
			return false;
		});
	}

	/**
	 * The File overload handles its own IOException, so on I/O failure this future completes with
	 * false.
	 */
	public CompletableFuture<Boolean> convertAsync(File binary, File txt, BiConsumer<Long, Long> watcher) {
		// the default ForkJoin thread pool is used here
		return CompletableFuture.supplyAsync(() -> this.convert(binary, txt, watcher));
	}
	
	public CompletableFuture<Boolean> convertToMSZAsync(File binary, String ShareAsUser, String outputDir, String fileName, String fileExtension, String versionId, BiConsumer<Integer, Integer> watcher) {
		return CompletableFuture.supplyAsync(() -> this.convertToMSZ(binary, ShareAsUser, outputDir, fileName, fileExtension, versionId, watcher));
	}	

	/**
	 * Creates the text file if absent, then streams through buffers (4 MiB on the output side)
	 * into the stream overload, using the binary file's length as the progress total. Both streams
	 * close on exit, and an IOException is logged and yields false.
	 */
	public boolean convert(File binary, File txt, BiConsumer<Long, Long> watcher) {
		if (watcher == null) watcher = (i, j) -> {};
		try {
			if (!txt.exists()) {
				txt.createNewFile();
			}

			try (InputStream input = new BufferedInputStream(new FileInputStream(binary))) {
				try (OutputStream out = new BufferedOutputStream(new FileOutputStream(txt), 4096 * 1024)) {
					return this.convert(input, out, watcher, binary.length());
				}
			}
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Walks sections until END: or until the stream reports no bytes available. Each section holds
	 * a 16-byte tag and an int giving the absolute offset of the next section, so the body length
	 * is that offset minus the current position.
	 */
	boolean convert(InputStream in, OutputStream output, BiConsumer<Long, Long> watcher, Long totalBytes) throws IOException {
		if (watcher == null) watcher = (i, j) -> {};
		int currentpos = 0;
		Writer writer = new BufferedWriter(new OutputStreamWriter(output), 4 * 1024);
		DataInputStream input = (in instanceof DataInputStream) ? (DataInputStream)in : new DataInputStream(in);

		do {
			String sectionTag = readTag(input);
			writer.append(sectionTag);
			writer.append(NEWLINE);
			int nextSectionAdress = input.readInt();
			// the tag (4 ints) and the section address (1 int)
			currentpos += 5 * 4;
			// Example: the first section starts at 0, so after its tag and address currentpos is
			// 20; if the address is 100, the body is 80 bytes and the next section begins at 100.
			byte[] bytes = readSection(input, nextSectionAdress - currentpos);
			// Each body is decoded from its own byte array, so a printer that reads too few bytes
			// cannot shift the start of the next section.
			convertSectionBinToTxt(sectionTag, bytes, writer);
			if (END_TAG.equals(sectionTag)) {
				// we're done, there's no more sections to process
				break;
			}
			currentpos = nextSectionAdress;
			// Progress is reported after every section except END:, with the absolute offset
			// reached and the caller's total, which may be null.
			watcher.accept((long)currentpos, totalBytes);
		} while (input.available() > 0);

		writer.append(NEWLINE);
		// Closing the writer flushes its buffer and also closes the caller's output stream.
		writer.close();
		return true;
	}
	
	/**
	 * Builds outputDir/fileName.fileExtension in two passes over the input. The first pass turns
	 * sections into a tree under a fresh RvBaseOBS root through sectionToBaseOBS; that tree
	 * becomes a group structure whose groups are written after the header. The second pass rereads
	 * every section to report progress. Any exception is logged and leaves the result false.
	 */
	public boolean convertToMSZ(File binary, String ShareAsUser, String outputDir, String fileName, String fileExtension, String versionId, BiConsumer<Integer, Integer> watcher) {
		if (watcher == null) watcher = (i, j) -> {};
		boolean success = false;
		int currentpos = 0;
		DataInputStream input = null;
		try {

		  input = new DataInputStream(new BufferedInputStream(new FileInputStream(binary)));
		  
		  String outFileName = outputDir + "/" + fileName + "." + fileExtension;
		  File outputfile = new File(outFileName);
		  FileOutputStream file_output = null;
		  try {
			  file_output = new FileOutputStream(outputfile);
		  } catch (FileNotFoundException e) {
			  Rvlog.logger.debug(Rvlog.toString(e));
		  }
		  DataOutputStream data_out = new DataOutputStream(file_output);
		  
		  // 1st write MSZ header
	      String internalFormat = "light";
	      String additionalInfoStr = "internal format = " + internalFormat;
	      // The header goes first and marks the content with the "light" internal format that the
	      // groups below are written in.
	      RvIoBinaryRV3D.writeHeaderBinary("", "", null, ShareAsUser, additionalInfoStr, null, data_out, versionId);
	      
	      // 2nd convert input in BIN RVM to RvGroupStructure
	      RvBaseOBS organisationBreakdownStructure = new RvBaseOBS();//Need the root
	      organisationBreakdownStructure.setDataManager(new RvConfigurationManager());
	      RvBaseOBS currObs = organisationBreakdownStructure;		
		  RvConfigurationManager OBSManager = new RvConfigurationManager();

		  
		  Integer totalBytes = input.available();
		  // Progress spans both passes, so the reported total is twice the file size and the
		  // second pass adds its offsets to where the first one ended.
		  Integer totalBytes_TWO_PASSES = 2*totalBytes;
		  do {
				String sectionTag = readTag(input);
				int nextSectionAdress = input.readInt();
				// the tag (4 ints) and the section address (1 int)
				currentpos += 5 * 4;
				byte[] bytes = readSection(input, nextSectionAdress - currentpos);
				// sectionToBaseOBS receives the offset of the body start and uses it to record
				// where CNTB and MODL data sit in the file.
				currentpos = sectionToBaseOBS(sectionTag, bytes, currObs, currentpos, OBSManager);
				if (END_TAG.equals(sectionTag)) {
					// we're done, there's no more sections to process
					break;
				}
				currentpos = nextSectionAdress;
				watcher.accept(currentpos, totalBytes_TWO_PASSES);
			} while (input.available() > 0);
		  
		  	int currentpos_end_firstPass = currentpos;
			//Convert to GroupStructure.
			RvMessageManager messMgr = new RvMessageManager();
			Color col = Color.ORANGE;
			RvConfigurationManager groupObsMappingMgr = new RvConfigurationManager();


			// A one-element array lets createGroupStructure hand back the highest group id it
			// assigned.
			int[] maxIdGroup = new int[1];
			maxIdGroup[0] = 0;
			int groupIdIncr = 1;
			RvGroupStructure groupStructure = RvIoRVM.createGroupStructure(organisationBreakdownStructure, col, messMgr, groupObsMappingMgr, maxIdGroup, groupIdIncr);
			List<RvDEItemGroup> theGroups = new ArrayList<RvDEItemGroup>();
			// The walk includes the root, so the count written below covers the root as well.
			groupStructure.root().forAllGroupsRecursiveIncludingMe(g -> theGroups.add(g));


			try{
				// Readers need the group count before the groups themselves.
				data_out.writeInt(theGroups.size()); // write the number of groups at start
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			for (RvDEItemGroup grp : theGroups) {
				grp.writeBinary(new WriteBinaryParameters()
						.setDataOut(data_out)
						.setVersionId(versionId)
						.setFormat(internalFormat));
			}
			//continue reading primitive geometry in RVM from 2nd file reading.
			input.close();
			// A DataInputStream cannot rewind, so the file is opened again for the second pass.
			input = new DataInputStream(new BufferedInputStream(new FileInputStream(binary)));
			totalBytes = input.available();
			// position in the file for this pass; currentpos keeps the overall progress
			int readpos = 0;
			do {
				String sectionTag = readTag(input);
				int nextSectionAdress = input.readInt();
				// the tag (4 ints) and the section address (1 int)
				readpos += 5 * 4;
				byte[] bytes = readSection(input, nextSectionAdress - readpos);
				if (END_TAG.equals(sectionTag)) {
					// we're done, there's no more sections to process
					break;
				}
				readpos = nextSectionAdress;
				// Example: for a 1000-byte file the total is 2000; if the first pass ended at
				// 1000, a section ending at offset 300 in this pass reports 1300.
				currentpos = currentpos_end_firstPass  + nextSectionAdress;
				watcher.accept(currentpos, totalBytes_TWO_PASSES);
			} while (input.available() > 0);
				// TODO - build groups and primitivies.
			
			
			
			
			
			
			try {
				file_output.close();
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			try {
				data_out.close();
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}

			file_output = null;
			data_out = null;
			success  = true;
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		finally {
			// Closes whichever input stream is current, including after a failure in either pass.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		}
	  return success;
	}

	/**
	 * Reads exactly length bytes in 8 KiB chunks because a single read may return fewer. A
	 * negative length, meaning an address behind the current position, is rejected, and an early
	 * end of stream throws EOFException. The starting buffer is capped at 64 KiB so a large
	 * claimed length is not allocated up front.
	 */
	private static byte[] readSection(DataInputStream input, int length) throws IOException {
		if (length < 0) {
			throw new IOException("invalid section address");
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 64 * 1024));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	/**
	 * Each character comes from a full 4-byte int cast to char, so a tag consumes 16 bytes.
	 */
	private static String readTag(DataInputStream input) throws IOException {
		StringBuilder ret = new StringBuilder(4);
		for (int i = 0; i < 4; i++) {
			int zechar = input.readInt();
			ret.append((char)zechar);
		}
		return ret.toString();
	}
	
	/**
	 * Mirrors convertSectionBinToTxt but builds the organisation tree instead of text, returning
	 * currentpos plus the bytes consumed from the body. Tags without a case here, such as COLR,
	 * leave the offset unchanged.
	 */
	protected static int sectionToBaseOBS(String nameTag, byte[] bytes, RvBaseOBS currObs, int currentpos, RvConfigurationManager OBSManager) throws IOException {
		int newpos = currentpos;
		DataInputStream str = new DataInputStream(new ByteArrayInputStream(bytes));
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		switch (nameTag) {
		case CNTB:
			newpos += skipTwoHeadInts(str);
			// The name is collected in sw and passed on trimmed, together with the offset reached
			// just after it.
			newpos += readPrefixedString(str, pw);
			currObs = RvLoaderRVM.processTagInfoCNTB(currObs, sw.toString().trim(), null, newpos, false);
			newpos += skipPosition(str);
			str.readInt(); // Number of Children.
			// The child count is read only to advance past it.
			newpos += 4;
			break;
		case CNTE:
			newpos += skipTwoHeadInts(str);
			// CNTE closes the current level, so the tree moves up to the parent; at the root it
			// stays put.
			RvBaseOBS currParent = currObs.parent();
			if (currParent != null)
				currObs = currParent; 
			break;
		case HEAD_TAG:
			newpos += skipTwoHeadInts(str);
			while (str.available() > 0) {
				newpos += skipPrefixedString(str);
			}
			break;
		case MODL_TAG:
			newpos += skipTwoHeadInts(str);
			while (str.available() > 0) {
				newpos += readPrefixedString(str, pw);
			}
			// The MODL strings are joined with newlines in sw before being handed over.
			RvLoaderRVM.processTagInfo_MODL(currObs, sw.toString().trim(), newpos); 
			// The cast requires the data manager of currObs to hold an Integer under "UNIQUE ID";
			// a missing item or another type throws and aborts the conversion.
			OBSManager.setConfigurationItem(((Integer)currObs.dataManager().getConfigurationItem("UNIQUE ID")).intValue(), currObs);
			break;
		case PRIM_TAG:
			newpos += skipTwoHeadInts(str);
			int primType = str.readInt();
			newpos += 4;
			// Type numbers past the last constant fall back to UnknownPrimitive. Skip is not
			// overridden, so every type skips only the 72-byte matrix and bounding box.
			Primitive thePrim = (primType >= Primitives.values().length) ? Primitives.UnknownPrimitive
					: Primitives.values()[primType];
			newpos += thePrim.Skip(str);
			break;
		case END_TAG:
			newpos += skipTwoHeadInts(str);
			break;
		}
		return newpos;
	}
	
	/**
	 * Writes one text block per section. Each case first prints the two ints that open every
	 * section body, then its own fields.
	 */
	protected static void convertSectionBinToTxt(String nameTag, byte[] bytes, Writer writer) throws IOException {
		DataInputStream str = new DataInputStream(new ByteArrayInputStream(bytes));
		switch (nameTag) {
		case CNTB:
			readTwoHeadInts(str, writer);
			readPrefixedString(str, writer);
			readPosition(str, writer);
			writer.append(padInt(str.readInt()));
			writer.append(NEWLINE);
			break;
		case CNTE:
			readTwoHeadInts(str, writer);
			break;
		case COLR_TAG:
			readTwoHeadInts(str, writer);
			// A COLR body holds a colour index followed by four colour bytes.
			readColorInfo(str, writer);
			break;
		case HEAD_TAG:
			readTwoHeadInts(str, writer);
			while (str.available() > 0) {
				readPrefixedString(str, writer);
			}
			break;
		case MODL_TAG:
			readTwoHeadInts(str, writer);
			while (str.available() > 0) {
				readPrefixedString(str, writer);
			}
			break;
		case PRIM_TAG:
			readTwoHeadInts(str, writer);
			int primType = str.readInt();
			Primitive thePrim = (primType >= Primitives.values().length) ? Primitives.UnknownPrimitive
					: Primitives.values()[primType];
			// When DEBUG_SKIP_MESH is set, meshes are replaced by Debug's placeholder box.
			if (!DEBUG_SKIP_MESH || thePrim != Primitives.Mesh) {
				thePrim.Print(str, writer);
			} else {
				Primitives.Debug.Print(str, writer);
			}
			writer.flush();
			break;
		case END_TAG:
			readTwoHeadInts(str, writer);
			break;
		}
	}

	/**
	 * The abstract ordinal and name are satisfied by the enum's built-in methods, which lets the
	 * defaults print the type number and name.
	 */
	interface Primitive {
		public abstract int ordinal();

		public abstract String name();

		/**
		 * Fallback for types with no known layout: prints the common block and a message, leaving
		 * the rest of the body unread.
		 */
		public default int Print(DataInputStream str, Writer writer) throws IOException {
			int size = this.PrintMatrixAndBoundingBox(str, writer);
			writer.append(String.format("unable to read primitive (%d) : %s", this.ordinal(), this.name()));
			writer.append(NEWLINE);
			return size;
		}

		public default int Skip(DataInputStream str) throws IOException {
			return this.SkipMatrixAndBoundingBox(str);
		}

		/**
		 * Prints the type number, three matrix lines and two bounding-box lines; 72 is 48 matrix
		 * bytes plus 24 bounding-box bytes.
		 */
		public default int PrintMatrixAndBoundingBox(DataInputStream str, Writer writer) throws IOException {
			writer.append(padInt(this.ordinal()));
			writer.append(NEWLINE);
			readMatrix(str, writer);
			readBB(str, writer);
			return 72;
		}

		public default int SkipMatrixAndBoundingBox(DataInputStream str) throws IOException {
			return skipMatrix(str) + skipBB(str);
		}
	}

	private static boolean DEBUG_SKIP_MESH = false;
	/**
	 * Floats are right-aligned in 14-character columns and ints in 6-character columns.
	 */
	private static final int FLOATS_SIZE = 14;
	private static final String FLOATS_PADDER = String.join("", Collections.nCopies(FLOATS_SIZE, " "));
	private static final int INTS_SIZE = 6;
	private static final String INTS_PADDER = String.join("", Collections.nCopies(INTS_SIZE, " "));

	private static int readBB(DataInputStream str, Writer writer) throws IOException {
		return readPosition(str, writer) + readPosition(str, writer);
	}

	private static int skipBB(DataInputStream str) throws IOException {
		return skipPosition(str) + skipPosition(str);
	}

	/**
	 * Returns the 12 bytes consumed (three 4-byte floats).
	 */
	private static int readPosition(DataInputStream str, Writer writer) throws IOException {
		float X = str.readFloat();
		float Y = str.readFloat();
		float Z = str.readFloat();
		writer.append(padFloat(X));
		writer.append(padFloat(Y));
		writer.append(padFloat(Z));
		writer.append(NEWLINE);
		return 12;
	}

	private static int skipPosition(DataInputStream str) throws IOException {
		str.readFloat();
		str.readFloat();
		str.readFloat();
		return 12;
	}

	/**
	 * Example: num 3 prints three columns on one line and returns 12.
	 */
	private static int readFloats(DataInputStream str, Writer writer, int num) throws IOException {
		for (int i = 0; i < num; i++) {
			writer.append(padFloat(str.readFloat()));
		}
		writer.append(NEWLINE);
		return num * 4;
	}

	private static int skipFloats(DataInputStream str, int num) throws IOException {
		for (int i = 0; i < num; i++) {
			str.readFloat();
		}
		return num * 4;
	}

	/**
	 * The leading int counts 4-byte words, so a count of 2 reads 8 bytes, and zero bytes used as
	 * padding are dropped from the text. A negative or too-large count throws. With a null writer
	 * nothing is written but the byte count is still returned, which is how skipPrefixedString
	 * works.
	 */
	private static int readPrefixedString(DataInputStream str, Writer writer) throws IOException {
		int length = str.readInt() * 4;
		if (length < 0 || length > str.available()) {
			throw new IOException("couldn't read string");
		}
		byte[] bytes = new byte[length];
		if (str.read(bytes) != length) {
			throw new IOException("couldn't read string");
		}
		if (writer != null) {
			for (int i = 0; i < length; i++) {
				byte readByte = bytes[i];
				if (readByte != 0x00) {
					writer.append((char) readByte);
				}
			}
			writer.append(NEWLINE);
			return length;
		} else {
			return length;
		}
	}

	private static int skipPrefixedString(DataInputStream str) throws IOException {
		return readPrefixedString(str, null);
	}

	/**
	 * The file stores the 12 floats column by column (4 columns of 3), and they are transposed so
	 * the text shows 3 rows of 4. A null writer only consumes the 48 bytes.
	 */
	private static int readMatrix(DataInputStream str, Writer writer) throws IOException {
		float[][] mtx = new float[3][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				mtx[j][i] = str.readFloat();
			}
		}
		if (writer != null) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					writer.append(padFloat(mtx[i][j]));
				}
				writer.append(NEWLINE);
			}
			return 48;
		} else {
			return 48;
		}
	}

	private static int skipMatrix(DataInputStream str) throws IOException {
		return readMatrix(str, null);
	}

	private static int readTwoHeadInts(DataInputStream str, Writer writer) throws IOException {
		writer.append(padInt(str.readInt()));
		writer.append(padInt(str.readInt()));
		writer.append(NEWLINE);
		return 8;
	}

	/**
	 * An index int followed by four unsigned colour bytes, all printed on one line.
	 */
	private static int readColorInfo(DataInputStream str, Writer writer) throws IOException {
		int index = str.readInt();
		int r = str.readByte() & 0xFF;
		int g = str.readByte() & 0xFF;
		int b = str.readByte() & 0xFF;
		int a = str.readByte() & 0xFF;
		writer.append(padInt(index) + padInt(r) + padInt(g) + padInt(b) + padInt(a));
		writer.append(NEWLINE);
		return 8;
	}
	
	private static int skipTwoHeadInts(DataInputStream str) throws IOException {
		str.readInt();
		str.readInt();
		return 8;
	}

	/**
	 * Example: 42 becomes four spaces then "42"; 1234567 is wider than 6, so it gets only one
	 * leading space.
	 */
	private static String padInt(int theInt) {
		String theString = String.valueOf(theInt);
		int padlength = INTS_SIZE - theString.length();
		if (padlength < 1) {
			padlength = 1; // add at least one space between each value so we can still read the file if its too big
		}
		return INTS_PADDER.substring(0, padlength) + theString;
	}

	/**
	 * Seven decimals in the English locale so the decimal separator is always a dot. Example: 1.5
	 * gives "1.5000000", 9 characters, padded with 5 spaces to 14; 123456.5 gives 14 characters,
	 * so a space is added and the last digit cut to keep the width.
	 */
	private static String padFloat(float theFloat) {
		String theString = String.format(Locale.ENGLISH, "%.7f", theFloat);
		int padlength = FLOATS_SIZE - theString.length();
		if (padlength < 1) {
			return " " + theString.substring(0, FLOATS_SIZE - 1);
		} else {
			return FLOATS_PADDER.substring(0, padlength) + theString;
		}
	}
}
