package io.workorder;

import io.octree.RvPointCloudIndexingOctree;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.function.Predicate;

import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.indexation.RAFBackedOutputStream;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.RvSpatialIndexingPointGroupFormat;
import util.logging.Rvlog;

/**
 * Concatenates the nodes of a source point cloud octree into the data files
 * of an output serializer.
 */
public class RvOctreeConcatWorkOrder {

	/**
	 * WARNING : hardcoded debug folders
	 */
	protected static final Path DEBUG_IN_FOLDER = Paths.get(RvUtil
			.OperatingSystem.localAppDataPath(), "Temp", "SIOC_FLAT");
	protected static final Path DEBUG_OUT_FOLDER = Paths.get("D:", "tmp",
			"SIOC");

	protected static final long SAFETY_DISK_SPACE = 400 * 1024 * 1024;

	protected RvPointCloudOctree m_octSource;
	protected RvOctreeSerializer<RvPointCloudIndexingOctree> m_serInputFlat;
	protected RvOctreeSerializer<RvPointCloudIndexingOctree> m_serOutput;
	protected RAFBackedOutputStream m_RAFStreamOut;
	protected DataOutputStream m_dataStreamOut;
	@Deprecated
	protected PrintWriter m_indexWriter;
	long m_iEstimateTotalBytesToWrite = 0;
	
	private long m_startTime;
	private Consumer<Float> m_progressReport = f -> {};
	private Consumer<String> m_stepReport = Rvlog.logger::debug;
	private boolean m_bIsRunning = false;

	public long getStartTime() {
		return m_startTime;
	}

	public float getProgress() {
		return m_serOutput.getProgress();
	}

	public boolean isRunning() {
		return m_bIsRunning;
	}

	public RvOctreeConcatWorkOrder(
			RvOctreeSerializer<? extends RvPointCloudOctree> serSource,
			Path pathTopDest) throws IOException {
		// notice the second class here! this is not generic, it must stay
		// strictly the same!
		if (serSource.m_class == RvPointCloudIndexingOctree.class) {
			@SuppressWarnings("unchecked")
			RvOctreeSerializer<RvPointCloudIndexingOctree> serSourceCast = (RvOctreeSerializer<RvPointCloudIndexingOctree>) serSource;

			// Only an exact RvPointCloudIndexingOctree serializer is kept; for any other class
			// m_serInputFlat stays null and the output serializer is built from null.
			m_serInputFlat = serSourceCast;
		}

		setSourceOctree(serSource.getOctree(), pathTopDest);
		m_serOutput = createConcatSerializerFromFlat(pathTopDest,
				m_serInputFlat);
	}

	/**
	 * reuses an existing destination serializer.
	 * 
	 * @param serDest
	 *            destination serializer, reused as the output one
	 * @param octSource
	 *            the source octree
	 * @throws IOException
	 *             the output folder couldn't be created
	 */
	public RvOctreeConcatWorkOrder(
			RvOctreeSerializer<RvPointCloudIndexingOctree> serDest,
			RvPointCloudOctree octSource) throws IOException {
		setSourceOctree(octSource, serDest.getPathTopDir());
		m_serOutput = serDest;
		// The reused serializer restarts its node-range parsing, so the concatenation walk below
		// starts from the first range again.
		m_serOutput.resetParseNodeEndIndex();
	}

	/**
	 * sets the source octree and checks the output folder and disk space.
	 * 
	 * @param octSrc
	 *            the mandatory read-only source octree
	 * @param pathDest
	 *            path of the output folder, for the size reservations
	 * @throws IOException
	 *             the output folder couldn't be created
	 */
	private void setSourceOctree(@NotNull RvPointCloudOctree octSrc,
			Path pathDest) throws IOException {
		m_octSource = octSrc;
		RvPointCloudOctreeNode root = m_octSource.getRoot();
		// Free space is read from the root of the destination volume, before the folder is
		// created, so a missing folder still yields a figure.
		long freeSpace = pathDest.toAbsolutePath().getRoot().toFile()
				.getFreeSpace();

		File outFolder = pathDest.toFile();
		if (!outFolder.exists() && !outFolder.mkdirs()) // force mkdir, throw if
														// failed
			throw new IOException("tried and failed to create folder "
					+ outFolder);
		// An existing plain file at the destination path is rejected here, after mkdirs was
		// skipped because it exists.
		if (!outFolder.isDirectory()) // safeguard against file output
			throw new IllegalArgumentException("output is not a folder");
		// count points to determine required disk size
		long estimatedSize = root.getNbEigenAndDescendantPoints()
				* root.recordByteSize();

		// Requires the estimate plus 1% plus the fixed margin; the float multiply loses precision
		// on very large sizes, but only for the comparison.
		if (freeSpace < estimatedSize * 1.01f + SAFETY_DISK_SPACE)
			throw new IllegalArgumentException("not enough space on disk.");
	}

	/**
	 * creates an output serializer configured like the input flat one.
	 * 
	 * @param pathDestTop
	 *            the top output path for serialized data
	 * @param visInputFlat
	 *            input serializer.
	 * @return a fresh output serializer configured like the flat input one,
	 *         with the bounding box and depth of {@linkplain #m_octSource the
	 *         source octree}.
	 */
	private RvOctreeSerializer<RvPointCloudIndexingOctree> createConcatSerializerFromFlat(
			Path pathDestTop,
			RvOctreeSerializer<RvPointCloudIndexingOctree> visInputFlat) {

		RvOctreeSerializer<RvPointCloudIndexingOctree> visOutput = new RvOctreeSerializer<>(
				RvPointCloudIndexingOctree.class, null,
				RvSpatialIndexingPointGroupFormat.FORMAT_POINT_CLOUD_DEFAULT,
				pathDestTop, visInputFlat);
		visOutput.setSecondsElapsedFlat(visInputFlat.getSecondsElapsedFlat());
		// be careful, be exact.
		visOutput.setCompactRangedFormat(visInputFlat.getRangedMeta());

		/**
		 * the output bounding box is the centered cube around the source
		 * octree's bounding box
		 */
		RvBoundingBox octreeBoundingBox = m_octSource
				.getOctreeBoundingBox(false);
		// A cubic box keeps the same edge length on every axis, so all children split evenly at
		// each depth.
		visOutput.m_BB = RvBoundingBox.makeCenteredCubicBB(octreeBoundingBox);

		/* very important! */
		visOutput.resetParseNodeEndIndex();
		// update the octree depth
		visOutput.setRangedMeta(visOutput.getRangedMeta(), m_octSource
				.getDepthMax(),
				RvSpatialIndexingPointFormats.defaultClass);

		return visOutput;
	}

	/**
	 * runs the concatenation on a flat octree folder. The output folder is
	 * checked to be empty first.
	 * 
	 * @param params
	 *            first : the folder containing the octree, second : the folder
	 *            to output to
	 */
	public static void main(String[] params) {
		/**
		 * grab input folder from the arguments, or the debug one
		 */
		Path folderIn = null;
		if (params.length >= 1)
			folderIn = Paths.get(params[0]);
		if (folderIn == null || !folderIn.toFile().exists())
			folderIn = DEBUG_IN_FOLDER;

		RvSpatialIndexingPointGroupFormat format = RvSpatialIndexingPointGroupFormat.FORMAT_POINT_CLOUD_DEFAULT;
		File[] files = new File[] { folderIn.resolve(
				format.getMainHeaderFileName()).toFile() };
		if (files.length == 0)
			return;

		Rvlog.logger.info(folderIn + " octree loaded successfully.");

		/**
		 * grab output destination folder
		 */
		Path folderOut = null;
		if (params.length >= 2)
			folderOut = Paths.get(params[1]);
		if (folderOut == null)
			folderOut = DEBUG_OUT_FOLDER;

		Rvlog.logger.info("Checking that directory is empty: " + folderOut);
		if (!RvUtilFile.ensureEmptyDirectory(folderOut, true))
			return;

		Consumer<Float> progressConcatReporter = new Consumer<Float>() {
			@Override
			public void accept(Float t) {
			}
		};
		/**
		 * Run procedures
		 */
		try {
			RvOctreeSerializer<RvPointCloudIndexingOctree> serLoad = new RvOctreeSerializer<>(
					RvPointCloudIndexingOctree.class, folderIn);
			serLoad.buildOctreeFromFolder();

			RvOctreeConcatWorkOrder rvOctreeConcatWorkOrder = new RvOctreeConcatWorkOrder(
					serLoad, folderOut);

			rvOctreeConcatWorkOrder.runConcat(progressConcatReporter,
					System.out::println);
			
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * same as the overload, with the default reporters
	 * 
	 */
	public boolean runConcat() {
		return runConcat(null, null);
	}

	/**
	 * Concatenates the source octree into the output serializer, then releases
	 * the source octree's RAF files.
	 * 
	 * @param progressReport
	 *            optional list write-in progress report
	 * @param stepReport
	 *            optional human-related step reports
	 * @return true if the concatenation succeeded
	 */
	public boolean runConcat(Consumer<Float> progressReport,
			Consumer<String> stepReport) {
		preConcat(progressReport, stepReport);
		boolean bOk = concatNodes();
		// Runs after concatNodes whether it succeeded or not, releasing the source files once all
		// reads are done.
		m_octSource.releaseAllRAFS();
		return bOk;
	}

	/**
	 * estimates the bytes to write and sets up the reporters before the
	 * concatenation.
	 * 
	 * @param progressReport
	 * @param stepReport
	 */
	private void preConcat(Consumer<Float> progressReport,
			Consumer<String> stepReport) {

		RvPointCloudOctreeNode root = m_octSource.getRoot();

		// Uses the record size of the root depth for every point, so the estimate assumes one
		// record size across the tree.
		m_iEstimateTotalBytesToWrite = root.getNbEigenAndDescendantPoints()
				* m_serOutput.getFormat(root.getDepth())
						.recordByteSize();

		/**
		 * setup reporting methods
		 */
		m_progressReport = progressReport == null ? (f -> {
		}) : progressReport;
		// Unlike the field default, which logs to debug, a null step reporter here prints to
		// standard output.
		m_stepReport = stepReport == null ? System.out::println : stepReport;
		m_startTime = System.currentTimeMillis();
		m_bIsRunning = true;
	}

	/**
	 * legacy concatenation into a single file, with a progress display thread.
	 * 
	 * @return false if the header couldn't be written
	 */
	@SuppressWarnings("unused")
	private boolean concatNodesLegacy() {
		final File file = m_serOutput.getPathTopDir()
				.resolve("_nodeIndex.txt").toFile();

		try {
			m_serOutput.writeFile(new FileOutputStream(file), m_progressReport);
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}

		try (WriterNodeToFile cbNodeWriter = new WriterNodeToFile();) {

			/* create a simple progress display thread */
			Thread loggerThread = new Thread(() -> {
				boolean bRun = true;
				while (bRun) {
					bRun = isRunning();
					m_serOutput.setProgress(cbNodeWriter.getProgressRatio());

					String concatOctreeTimeSpanstr = String.format(
							"Concatenation Progression: %.2f %% -- "
									+ RvUtilDate.getTimeElapsedString(m_startTime),
							m_serOutput.getProgress());

					System.out.println(concatOctreeTimeSpanstr);

					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						Rvlog.logger.debug(Rvlog.toString(e));
					}
				}
			});
			loggerThread.start();

			/* generate the concatenated octree */
			m_octSource.getRoot().walkDescendants(
					RvOctreeNode.WalkingMethod.LEVEL_BY_LEVEL, cbNodeWriter);

			// Clearing the flag here lets the display thread end on its next one-second tick.
			m_bIsRunning = false;
			m_serOutput.setProgress(cbNodeWriter.getProgressRatio());

			String concatOctreeTimeSpanstr = RvUtilDate
					.getTimeElapsedString(m_startTime);
			System.out
					.println("\n====================================================================================\n\n\n");

			Rvlog.logger
					.info("Duration : " + concatOctreeTimeSpanstr);
			System.out.println("\nConcat Octree Generation Done!");
			System.out
					.println("\n\n\n====================================================================================");

			/* walk the nodes a second time */
			m_octSource.getRoot().walkDescendants(
					RvOctreeNode.WalkingMethod.LEVEL_BY_LEVEL, cbNodeWriter);

		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return true;
	}

	private boolean concatNodes() {
		try (WriterNodeToFileV1 cbNodeWriter = new WriterNodeToFileV1()) {
			m_serOutput.setStartTime();

			/**
			 * walk the source octree if the output one still needs loading,
			 * else the output one
			 */
			RvPointCloudOctree oct = (m_serOutput.needsToLoad() ? m_octSource
					: m_serOutput.getOctree());

			oct.getRoot().walkDescendants(
					RvOctreeNode.WalkingMethod.DEPTH_FIRST, cbNodeWriter);

			/**
			 * close the last node range
			 */
			if (!m_serOutput.addNewNodeRange()) {
				return false;
			}

			/**
			 * write each file, from start to finish, in order
			 */
			m_serOutput.m_iMaxFilesNeeded = m_serOutput.m_iFileIndex;
			m_stepReport.accept("The concatenated octree format will generate "
					+ m_serOutput.m_iMaxFilesNeeded + " file(s).");
			// The index is a short, so this loop cannot reach more than 32767 files.
			for (short fileIndex = 0; fileIndex < m_serOutput.m_iMaxFilesNeeded; fileIndex++) {
				m_stepReport.accept("writing file " + (fileIndex + 1) + "/"
						+ m_serOutput.m_iMaxFilesNeeded);
				// The serializer reads m_iFileIndex while writing, so it must point at the current
				// file before writeFileI runs.
				m_serOutput.m_iFileIndex = fileIndex;
				cbNodeWriter.writeFileI(fileIndex);
				// Progress is the share of files done, in percent: with 4 files, after the second
				// one it is 2/4 * 100 = 50.
				m_serOutput.setProgress(((fileIndex + 1f)
						/ (float) m_serOutput.m_iMaxFilesNeeded) * 100f);
			}

			m_serOutput.calcElapsedConcat();
			m_serOutput.writeHumanReadable();

			m_stepReport.accept("Finished concatenating octree.");
			return true;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		} finally {
			m_bIsRunning = false;
		}
	}

	/**
	 * Registers each walked node in the output serializer, opening a new node
	 * range when the current one would overflow.
	 * <p>
	 * This is NOT thread safe
	 */
	private class WriterNodeToFile implements Predicate<RvOctreeNode>,
			AutoCloseable {
		private long m_iBytesToWrite = 0;

		WriterNodeToFile() throws IOException {
		}

		@Override
		public boolean test(RvOctreeNode n) {
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;

			// compute the byte size of the node
			int pointsInNode = node.getNbEigenPoints();
			int iRecordByteSize = m_serOutput.getFormat(node.getDepth())
					.recordByteSize();

			// Both factors are int, so the product is computed in int before widening and can
			// overflow for very large nodes.
			long addOneNodeSize = pointsInNode * iRecordByteSize;
			// When the next node would not fit in the current range, a new range, and so a new
			// file, is opened before the node is counted.
			if (m_serOutput.appendOverflows(addOneNodeSize)) {
				// we need to open a new file
				if(!m_serOutput.addNewNodeRange()){
					// Returning false stops the walk at this node.
					return false;
				}
			}
			m_iBytesToWrite += addOneNodeSize;
			// increase the point number total!
			m_serOutput.m_iNumPointsGlobal += pointsInNode;
			// count the node
			m_serOutput.m_iNumNodesGlobal++;
			
			/**
			 * we also maintain a flat list of the nodes
			 */
			m_serOutput.addNodeToFlatList(node, (int) addOneNodeSize);
			if (m_serOutput.m_indexWriter != null) {
				m_serOutput.m_indexWriter.printf("%s %d%n",
						node.getNodeStringGlobalId(), addOneNodeSize);
			}

			return true;
		}

		public float getProgress() {
			// Divides by the estimate from preConcat; before that the estimate is zero and the
			// float result is infinite or NaN.
			return (float) m_iBytesToWrite
					/ (float) m_iEstimateTotalBytesToWrite;
		}

		/**
		 * 
		 * @return progress ranging from 0 to 100
		 */
		public float getProgressRatio() {
			return getProgress() * 100f;
		}

		/**
		 * procedure to create an output file, if many are asked for
		 * 
		 * @throws IOException
		 *             couldn't create the output file
		 */
		protected void createDataFile(File file) throws IOException {
			// Any earlier file with the same name is removed so the new file starts empty.
			if (file.exists() == true) {
				Files.delete(file.toPath());
			}
			if (file.createNewFile() == false) {
				throw new IOException("couldn't create file for index");
			}
			m_stepReport.accept("Created " + file);
			// The random-access file is wrapped twice: the buffer batches writes, and the data
			// stream gives typed writes on top of it.
			RandomAccessFile dataStream = new RandomAccessFile(file, "rw");
			m_RAFStreamOut = new RAFBackedOutputStream(dataStream);
			BufferedOutputStream streamOut = new BufferedOutputStream(
					m_RAFStreamOut);
			m_dataStreamOut = new DataOutputStream(streamOut);
		}

		@Override
		public void close() throws IOException {

			Rvlog.logger.info("closing one pair");

			// safe to call more than once
			if (m_indexWriter != null) {
				m_indexWriter.close();
				m_indexWriter = null;
			}
			if (m_dataStreamOut != null) {
				// The data stream is closed first so its buffer is flushed into the RAF stream
				// before that one is closed.
				m_dataStreamOut.close();
				m_dataStreamOut = null;
			}
			if (m_RAFStreamOut != null) {
				m_RAFStreamOut.close();
				m_RAFStreamOut = null;
			}
			if (m_serOutput.m_indexWriter != null) {
				m_serOutput.m_indexWriter.close();
				m_serOutput.m_indexWriter = null;
			}
		}
	}

	/**
	 * Node writer that writes the data files one by one.
	 * 
	 */
	private class WriterNodeToFileV1 extends WriterNodeToFile {

		WriterNodeToFileV1() throws IOException {
			super();
		}

		/**
		 * returns the number of bytes written
		 * 
		 * @param iFile
		 *            [0, nbFiles - 1] inclusive
		 * @return <b>number of bytes actually written</b> to the file pertaining
		 *         to the header (if any) and data nodes
		 * @throws IOException
		 *             an error while writing the file
		 */
		protected long writeFileI(final int iFile) throws IOException {
			File file = m_serOutput.getDataFile(iFile);
			m_serOutput.m_fileCur = file;
			createDataFile(file);

			long bytesWritten = m_serOutput.writeFile(m_dataStreamOut,
					m_progressReport);
			m_stepReport.accept("Wrote " + bytesWritten + " Bytes file(" + iFile
					+ ").");

			// Closing flushes and releases the file, so the checksum and the length check below
			// see every written byte.
			close();

			/* checksum of the written file */
			m_serOutput.calcCheckSumFile(true, true);

			// A mismatch is only logged; the method still returns the count reported by the
			// serializer.
			if (bytesWritten != file.length()) {
				Rvlog.logger.error("Size mismatch detected! Expected to write " + bytesWritten + ", but actually wrote "+ file.length()+" bytes");
			}
			
			return bytesWritten;
		}
	}

}
