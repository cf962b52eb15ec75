package io.workorder;

import io.octree.RvBiProgressReporter;
import io.octree.RvIndexingOctreeNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import octree.RvOctreeNode;

import pov.LocatorAsProvider;

import tuples.Vectors;

import util.datastructures.SparseBitSet;
import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;

import view.gen.RvPanelActionHelper;

public class MachineGunByteWorker {
	private double m_zipDuration = 120000.0;
	private boolean m_bIsZipDurationForced = false;
	/**
	 * Force the duration of inactivity based leaf zipping while reading a cloud.
	 * 
	 * @param isForced
	 * @param zipDuration
	 */
	public void setZipDurationForced(boolean isForced, double zipDuration) {
		m_zipDuration = zipDuration;
		m_bIsZipDurationForced = isForced;
	}

	public double getZipDuration() {
		return m_zipDuration;
	}

	public boolean m_bEmptyOutMemoryUrgency = false;

	/**
	 * This visitor takes a point provider and re-organizes its points in multiple jobs. It then queues these jobs
	 * for sorting by the churner threads.
	 */
	private final class Visitor {
		private UnaryOperator<IRvSpatialIndexingRecord> m_mapper;
		private WriteJob m_currentWriteJob;
		private long m_readPoints = 0;
		public int m_sentJobs = 0;
		private String m_sourceName;
		private long m_totalPoints;
		public long m_totalRealPoints;
		private double m_averageError;

		public Visitor(IRvSpatialIndexingProvider prov) {
			this.m_totalPoints = prov.size();
			this.m_sourceName = prov.name();
			this.m_averageError = m_params.limitGranularity;
			
			this.m_mapper = m_params.m_sourceType.transformer(prov);
			if(prov instanceof LocatorAsProvider provLoc) {
				this.m_averageError = LocatorAsProvider.calculateAverageError(provLoc);
			} 
	
		}
		

		private void acceptRecord(IRvSpatialIndexingRecord t) {
			try {
				IRvSpatialIndexingRecord rec = m_mapper.apply(t);
				if (m_filter.test(rec)) {
					//write the record to the job's bytebuffer
					m_params.m_rootRecordFormat.writeRecord(this.m_currentWriteJob.bytes, rec);
					this.m_totalRealPoints++;
				}
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}

		}

		/**
		 * Queues the current job for sorting if it holds any records.
		 */
		public void finishCurrentJob() {
			if (this.m_currentWriteJob.bytes.position() > 0) {
				//switch the buffer to read mode before queuing it
				this.m_currentWriteJob.bytes.flip();
				enqueueJobForSorting(this.m_currentWriteJob);
				m_sentJobs++;
			}
		}

		
		/**
		 * Reads up to one buffer worth of records from the iterator.
		 * 
		 * @return true once the iterator has no more records
		 */
		public boolean extinguish(Iterator<IRvSpatialIndexingRecord> iterator) {
			for (int i = 0; i < m_bufferSize; i += m_iRecordSize) {
				//if our provider runs out of points, we stop this thread and wrap up
				if (!iterator.hasNext()) {
					if (m_currentWriteJob == null) {
						Rvlog.logger.warn(
								"A visitor has stopped exactly between jobs. Error obtaining points?"
								);
						Rvlog.logger.warn(" > Source : " + m_sourceName);
						Rvlog.logger.warn(" > points read : " + m_readPoints);
						Rvlog.logger.warn(" > points total : " + m_totalRealPoints);
						Rvlog.logger.warn(" > points theoric : " + m_totalPoints);
					} else {
						m_currentWriteJob.isLast=true;
						this.finishCurrentJob();
					}
					return true;
				}
				
				//if our buffer can't hold one more record
				if(m_currentWriteJob!=null && m_currentWriteJob.bytes.remaining()<m_iRecordSize) {
					//we wrap that up in a job
					this.finishCurrentJob();
					m_currentWriteJob=null;
				}

				if(m_currentWriteJob==null) {
					//start a job if we don't have one.
					m_currentWriteJob = RvOctreeCreationWorkOrder.getJobFromPool(m_writeJobPool);
					if(m_currentWriteJob==null) {
						Rvlog.logger.error("Reading stopped! Waiting to have job available in the pool!");
						throw new EmptyPoolException();
					}
					m_currentWriteJob.averageError = this.m_averageError;
					this.m_currentWriteJob.sourceName = m_sourceName;
					this.m_currentWriteJob.id=this.m_sentJobs;
					if (this.m_currentWriteJob.id == 0) {
						this.m_currentWriteJob.isFirst=true;
					}
				}
				
				IRvSpatialIndexingRecord next = iterator.next();
				if (i >= m_bufferSize) {
					System.out.println("");
				}
				if (next != null) {
					acceptRecord(next);
					this.m_readPoints++;
				}
			}
			return false;
		}


		public float progress() {
			float done = (float) this.m_readPoints / this.m_totalPoints;
			return done;
		}
	}

	private final Queue<WriteJob> m_writeQueue;
	private List<WriteJob> m_writeJobPool;
	private final Queue<WriteJob> m_readQueue;
	public Queue<WriteJob> getReadQueue() {
		return this.m_readQueue;
	}
	private float m_readProgress = 0.0f;
	public float getReadProgress() {
		return this.m_readProgress;
	}
	private long m_bytesGained = 0;
	public long getBytesGained() {
		return this.m_bytesGained;
	}
	private final RvIndexingOctreeNode m_rootNode;
	private final ExecutorService m_pointReader;
	private final SpatialIndexingParams m_params;
	private final Predicate<IRvSpatialIndexingRecord> m_filter;
	private RvBiProgressReporter m_progressReport = new RvBiProgressReporter();
	private Consumer<String> m_stepReport = Rvlog.logger::debug;
	private int m_sourceNumberAtStart;
	private String m_indexationDir;
	private long m_totalPointsReal = 0;
	public long getTotalPointsReal() {
		return this.m_totalPointsReal;
	}
	
	private final AtomicLong m_worksFinished = new AtomicLong(0L);
	private final AtomicLong m_worksStarted = new AtomicLong(0L);
	private CompletableFuture<Boolean> m_workTodoCF;
	private List<NodeChurnerThread> m_workers;

	public MachineGunByteWorker(ExecutorService pointReaderThread, int pointsPerBuffer, 
			Queue<WriteJob> writeQueue, List<WriteJob> writeJobPool, 
			SpatialIndexingParams params,
			RvIndexingOctreeNode root) {
		
		//create a new queue for reading
		this.m_readQueue = new ArrayBlockingQueue<WriteJob>(1000000);
		//create a queue for writing
		this.m_writeQueue = writeQueue;
		//a pool of previously created jobs
		this.m_writeJobPool = writeJobPool;
		this.m_params = params;
		
		
		m_pointReader =  pointReaderThread;
	
		this.m_indexationDir = this.m_params.indexationDir.toString();
		if (this.m_params.filter == null) {
			this.m_filter = p -> true;
		} else {
			this.m_filter = this.m_params.filter;
		}
		
		//the root node to put points in
		this.m_rootNode = root;
		
		this.m_iRecordSize = this.m_params.m_rootRecordFormat.recordByteSize();
	if (pointsPerBuffer * this.m_iRecordSize >= Integer.MAX_VALUE) {
		pointsPerBuffer = Integer.MAX_VALUE / this.m_iRecordSize; // reduce buffer size ...
	}
	this.m_bufferSize = pointsPerBuffer * this.m_iRecordSize;//buffer size in bytes
	}

	/**
	 * Reduces memory usage on unused nodes by compressing their grid, if they have been in use and were not used for
	 * longer than the tolerated duration.
	 * 
	 * @param t        Node to be zipped.
	 * @param referenceTime Time compared to last time something happened in the octree.
	 * @param timeToleration if this node has not been worked on for more than this amount of time, zip it.
	 * @return the number of bytes gained
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public int zipManager(RvIndexingOctreeNode t, double referenceTime, double timeToleration) throws IOException, InterruptedException {
		try (var l = t.obtainLock();) {
			//only compresses if the last time this node was used was more than the tolerated duration.
			if (t.getNbOfUsing() > 0 && referenceTime - t.getNotUseDuration() > timeToleration) {
				return t.compressGrid();
			}
		} catch (RvIndexingOctreeNode.CouldntLockException e) {
			// don't care, it's being used
		}
		return 0;
	}

	/**
	 * @return whether a ByteWorker is currently processing points into providers
	 */
	private volatile boolean m_bIsStarted = false;
	public boolean isStarted() {
		return m_bIsStarted;
	}

	public CompletableFuture<Boolean> start(Deque<IRvSpatialIndexingProvider> m_providers, long totalPointsReal, 
			int poolSize, int threadNumber) throws InterruptedException 
	{
		Rvlog.logger.debug("The MG ByteWorker is starting");
		this.m_bIsStarted = true;
		m_totalPointsReal = totalPointsReal;	
		m_poolSize = poolSize;
		
		AtomicInteger counter = new AtomicInteger(0);
		ExecutorService service = Executors.newFixedThreadPool(threadNumber,
				r-> { return new Thread(r,"Point ripper thread #"+counter.incrementAndGet());});

		//create a list for churners with max size equal to number of threads
		this.m_workers = new ArrayList<MachineGunByteWorker.NodeChurnerThread>(threadNumber);
		
		//set the work counter to the number of providers
		int numSources = m_providers.size();
		this.m_worksStarted.set(numSources);

		//create a latch with a countdown equal to number of threads
		CountDownLatch churningLatch = new CountDownLatch(threadNumber);
		for (int i=0;i<threadNumber;i++) {
			NodeChurnerThread churner = new NodeChurnerThread(churningLatch);
			this.m_workers.add(churner);
			service.submit(churner);
		}
		Rvlog.logger.debug("The MG ByteWorker created all "+threadNumber+"threads");
		m_sourceLatch = new CountDownLatch(numSources);
		this.m_sourceNumberAtStart=numSources;
		m_workTodoCF = new CompletableFuture<Boolean>();
		
		//periodically compresses the grids of nodes unused for longer than the zip duration, until the work is done
		Thread zipManagerThread = new Thread(()->{
			while (!isStopped() && !m_workTodoCF.isDone()) {
				if(!m_bIsZipDurationForced)
				{
					if (m_bEmptyOutMemoryUrgency)
					{
						m_zipDuration = 0.0;
					}
					else if (m_readQueue.size() > 0.75 * m_poolSize) {
						m_zipDuration = 300000.0;
					} else if (m_readQueue.size() < 0.4 * m_poolSize) {
						m_zipDuration = 60000.0;
					} else {
						m_zipDuration = 120000.0;
					}
				}
				
				long currentTime = System.currentTimeMillis();
				try {
					double fthreshold = m_zipDuration;
					m_rootNode.walkDescendants(RvOctreeNode.WalkingMethod.LEVEL_BY_LEVEL, t -> {
						try {
							m_bytesGained += zipManager((RvIndexingOctreeNode)t, currentTime, fthreshold);
							return true;
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);  
						}
					});
					Thread.sleep(1000);
				} catch (UncheckedIOException e) {
					Rvlog.logger.error("Zip Error in zipManagerThread");
					Rvlog.logger.error(Rvlog.toString(e));
				} catch (RuntimeException e) { 
					if (e.getCause() instanceof InterruptedException) {
						Thread.currentThread().interrupt();
						return; 
					}
					throw e; // rethrow, this is probably very bad.
				} catch (Exception e) {
					Rvlog.logger.error("Error in zipManagerThread");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		});
		zipManagerThread.start();//start the zip manager.
		
		//start reading the first source.
		m_pointReader.submit(() -> {doOneSource(m_providers);});
		Rvlog.logger.debug("The MG ByteWorker started reading ");
				
		//the work to do of this CF is what to do when the read thread is finished.
		return this.m_workTodoCF.thenApplyAsync((Boolean bSuccess)->{
			Rvlog.logger.debug("The MG ByteWorker finished most work.");
			try{
				//wait until all sources are read
				m_sourceLatch.await();
				//wait until all churners are done
				churningLatch.await();
			}catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			if(Boolean.TRUE.equals(bSuccess)){ 
				long skipped=0,sentToWrite=0,sentToNodes=0;
				int jobsTaken=0,jobsFinished=0;
				for(NodeChurnerThread w : this.m_workers){
					skipped +=w.m_skippedPoints;sentToWrite+=w.m_keptPoints;sentToNodes+=w.m_storedPoints;
					jobsTaken+=w.m_jobsTaken;jobsFinished+=w.m_jobsDone;
				}
				Rvlog.logger.debug(String.format("======================="));
				Rvlog.logger.debug(String.format("ended point sifters."));
				Rvlog.logger.debug(String.format("  they sorted a total of %d points.",sentToWrite+skipped));
				Rvlog.logger.debug(String.format("  they kept %d points. (%d bytes)",sentToWrite,sentToWrite*20));
				Rvlog.logger.debug(String.format("  they skipped %d points. (%d bytes)",skipped,skipped*20));
				Rvlog.logger.debug(String.format("  they stored %d pointsin nodes. (%d bytes)",sentToNodes,sentToNodes*20));
				Rvlog.logger.debug(String.format("  they took a total of %d jobs and finished %d of them.",jobsTaken,jobsFinished));
				Rvlog.logger.debug(String.format("======================="));
			}else{
				Rvlog.logger.error("The MG ByteWorker failed to finish.");
			}
			service.shutdown();
			return bSuccess;
		});
	}

	public long calcNumSkippedPoints(){
		long skipped=0;
		for(NodeChurnerThread w : this.m_workers){
			skipped +=w.m_skippedPoints;
		}
		return skipped;
	}
	
	int m_poolSize=500;

	//#region source
	
	/**
	 * Take one source, create a visitor, visit, bite by bite.
	 * @param m_providers
	 */
	private void doOneSource(Deque<IRvSpatialIndexingProvider> m_providers) {
		if (!m_providers.isEmpty()) {
			IRvSpatialIndexingProvider indexingProvider = m_providers.pop();
			indexingProvider.size();
			RvOctreeCreationWorkOrder.writeLog(this.m_indexationDir,"Reading","Begin reading source : "+indexingProvider.name()+"\n");
			this.m_stepReport.accept("Begin reading source : "+indexingProvider.name());
			this.m_progressReport.setReader(indexingProvider.name());
			indexingProvider.loadData().handle((Boolean b, Throwable t)->{
				if(Boolean.TRUE.equals(b)) {
					doOneSourceChunk(indexingProvider, m_providers);
				} else {
					failReading(new IOException("Could not load source : "+indexingProvider.name(), t));
				}
				return null;
			});
		} else {
			Rvlog.logger.debug("The MG ByteWorker has no more sources.");
		}
	}


	private void doOneSourceChunk(IRvSpatialIndexingProvider indexingProvider,
			Deque<IRvSpatialIndexingProvider> m_providers) {
		try{
			indexingProvider.size();
			Visitor visitor = new Visitor(indexingProvider);//Create the visitor
			Iterator<IRvSpatialIndexingRecord> iterator = indexingProvider.iterator(1);
			visit(iterator, visitor,m_providers);
		}catch (RuntimeException e) {
			this.m_workTodoCF.cancel(false);
			if (e.getCause() instanceof InterruptedException) {
				Thread.currentThread().interrupt();
				return; // let's just close down nicely
			}
			throw e; // rethrow, this is probably very bad.
		}
	}

	
	/**
	 * Reads one buffer of the source, then resubmits itself to the point reader until the source is exhausted.
	 */
	private void visit(Iterator<IRvSpatialIndexingRecord> iterator, Visitor visitor,
			Deque<IRvSpatialIndexingProvider> m_providers) {
		try {
			float doneSources=this.m_sourceNumberAtStart-m_providers.size()-1;
			if (visitor.extinguish(iterator)) {
				RvOctreeCreationWorkOrder.writeLog(this.m_indexationDir,"Reading","Ending reading source : "+visitor.m_sourceName+"\n");
				this.m_stepReport.accept("Ending reading source : "+visitor.m_sourceName);
				long deltaEstimation = visitor.m_totalPoints-visitor.m_totalRealPoints;
				m_totalPointsReal-= deltaEstimation;
				
				m_pointReader.submit(() -> {doOneSource(m_providers);});
				
				this.m_sourceLatch.countDown();
				
				endAJob();
				this.m_readProgress=(doneSources+1)/this.m_sourceNumberAtStart;
			} else {
				//the visitor is not done yet, keep reading this source
				m_pointReader.submit(() -> {visit(iterator, visitor,m_providers);});
				this.m_readProgress=(doneSources/this.m_sourceNumberAtStart)+(visitor.progress()/this.m_sourceNumberAtStart);
			}
			} catch (EmptyPoolException e) {
				//no job available in the pool, retry reading later
				Rvlog.logger.debug("The MG ByteWorker couldn't get room to read... delaying. ");
				
				RvPanelActionHelper.callLater(() -> m_pointReader.submit(() -> visit(iterator, visitor, m_providers)), 1000000000, 1000);//equivalent to setTimeout
			} catch (Exception e) {
				Rvlog.logger.error(e.getMessage());
				RvOctreeCreationWorkOrder.writeLog(this.m_indexationDir,"Writing","Unexpected error. trying to recover, but unlikely.");
				RvOctreeCreationWorkOrder.writeLog(this.m_indexationDir,"Writing",Rvlog.toString(e));
				failReading(e);
				//fail, so open the sources.
				return;
			}
		
	}

	/**
	 * Records the failure, completes the work as failed and opens the source latch.
	 */
	private void failReading(Exception e) {
		this.m_exceptionLast = e;
		this.m_workTodoCF.complete(false); // failed.
		while(m_sourceLatch.getCount()>0){ m_sourceLatch.countDown();}
	}

	

	//#endregion
	
	private int m_bufferSize;
	private final int m_iRecordSize;

	
	/**
	 * Threads created to sort out points
	 */
	private class NodeChurnerThread implements Runnable {
		private static final double DECIMATION_ROUNDING_ORDER = 100000;
		private final ByteBuffer m_herePoints;
		private final ByteBuffer[] m_ventilatePoints = new ByteBuffer[8];
		private final int m_iRecordSize;

		private long m_skippedPoints;
		public long m_storedPoints;
		private long m_keptPoints;
		private int m_jobsTaken;
		private int m_jobsDone;

		private final CountDownLatch m_latch;

		NodeChurnerThread(CountDownLatch latch) throws InterruptedException {
			for (int i = 0; i < m_ventilatePoints.length; i++) {
				m_ventilatePoints[i] = ByteBuffer.allocateDirect(m_bufferSize);
			}
			this.m_herePoints = ByteBuffer.allocateDirect(m_bufferSize);
			this.m_iRecordSize = m_params.m_rootRecordFormat.recordByteSize();

			this.m_latch = latch;
		}

		@Override
		public void run() {
			while ((m_worksStarted.get() > m_worksFinished.get() || !m_readQueue.isEmpty()) && !(isStopped())) {
				try {
					WriteJob job = m_readQueue.poll();//take a job of points to sort
					if (job != null) {
						this.m_jobsTaken++;
						int pollPosition = job.bytes.limit();
						ByteBuffer hereBytes = resetBuffer(this.m_herePoints);
						ByteBuffer[] octantBytes = resetBuffers(this.m_ventilatePoints);
						doOneNode(job.bytes, m_rootNode, hereBytes, octantBytes, job);
						if (job.totalLength() != pollPosition) {
							System.err.println("WHAT THE HELL!");
						}
						job.bytes.rewind(); // we move to the begining for following reads.
						m_writeQueue.offer(job);//hand the job over for writing
						endAJob();
						this.m_jobsDone++;
					} else {
						Thread.sleep((long) (Math.random() * 500));
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					Rvlog.logger.error("point ripper interrupted");
					return;
				} catch (Exception e) {
					Rvlog.logger.error("point ripper threw :");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
			this.m_latch.countDown();
		}

		public ByteBuffer resetBuffer(ByteBuffer buffer) {
			buffer.limit(m_bufferSize);
			buffer.position(0);
			return buffer;
		}

		public ByteBuffer[] resetBuffers(ByteBuffer[] buffers) {
			for (ByteBuffer buffer : buffers) {
				this.resetBuffer(buffer);

			}
			return buffers;
		}

		/**
		 * Re-organises all points in WriteJob. <br> 
		 * It will walk recursively into the deepest Octree possible.</br>
		 * 
		 * @param theBytes
		 * @param node
		 * @param hereBytes
		 * @param octantBytes
		 * @param theJob records the byte ranges assigned to each node.
		 */
		private void doOneNode(ByteBuffer theBytes,
							   RvIndexingOctreeNode node, ByteBuffer hereBytes, ByteBuffer[] octantBytes, WriteJob theJob) {
			int depth = Math.max(0, node.getDepth());
			IRvSpatialIndexingFormat rootFormat = m_params.m_rootRecordFormat;

			try {
				
				double nodeGranularity = node.getNodeGranularity()+0.00001;
				boolean bLimitReached = m_params.limitGranularity>nodeGranularity/2;
				if (m_params.dynamicallyCutGranularity && theJob.averageError >nodeGranularity)
				{
					bLimitReached=true;
				}
				
				if (bLimitReached && !m_params.bDecimation) {
					int selfPoints = theBytes.remaining() / this.m_iRecordSize;
					node.addSelfDescPoints(selfPoints, 0);
					theJob.add(node, theBytes.remaining()); // just take out everything, add it to here, and go.
					this.m_keptPoints += selfPoints;
					return;
					
				}
				
				RvBoundingBox bb = node.getBoundingBox(false);
				Vectors.Vector3d dimensions = new Vectors.Vector3d(bb.lengthX(),bb.lengthY(),bb.lengthZ());
				int gridSize = node.getGridSize();
				int bufferSize = theBytes.limit();
				IRvSpatialIndexingProvider prov = IRvSpatialIndexingProvider.fromByteBuffer(theBytes, rootFormat);
				if(prov.size() <1){
					Rvlog.logger.error("Points empty");
					return;
				}

				long totalPoints = prov.size();
				
				int nX=gridSize,nY=gridSize,nZ=gridSize;//how big our search grid has to be.
				int nXminus1=gridSize-1,nYminus1=gridSize-1,nZminus1=gridSize-1;
				int descPoints=0,selfPoints = 0;
				//selfPoints counts the points falling in a grid cell not yet occupied in this node.
				int skippedX=0,skippedY=0,skippedZ=0,skippedBnds=0,skippedLimit=0;
				int prevLength = (int) theJob.totalLength();
				try (var l = node.awaitLock();) {
					SparseBitSet nodeGrid = node.getOrCreateBitGrid();
					for (IRvSpatialIndexingRecord currentPoint : prov) {
						float x = currentPoint.getX(), y = currentPoint.getY(), z = currentPoint.getZ();
						
						int ix = (int) Math.floor(((float)nXminus1)*(x - bb.min().x) / (float)dimensions.x);//grid cell index along x
						if(ix<0 || ix>=nX) {//outside of the node's bounding box
							skippedX++;continue;
						}
						int iy = (int) Math.floor(((float)nYminus1)*(y - bb.min().y) / (float)dimensions.y);//grid cell index along y
						if(iy<0 || iy>=nY) {
							skippedY++;continue;
						}
						int iz = (int) Math.floor(((float)nZminus1)*(z - bb.min().z) / (float)dimensions.z);//grid cell index along z
						if(iz<0 || iz>=nZ) {
							skippedZ++;continue;
						}
						int ind = ix+(iy*nX)+iz*(nX*nY);
						
						boolean wasSet = nodeGrid.get(ind);
						if(!wasSet) {
							nodeGrid.set(ind);
						}
						if (wasSet) {// the cell is already occupied
							if (bLimitReached ) {
								skippedLimit++;
							} else {
								int index = node.childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z);
								rootFormat.writeRecord(octantBytes[index], currentPoint);
							}
							descPoints++;

						} else {
							// Here reside points that need to be kept in this node (as separator)
							rootFormat.writeRecord(hereBytes, currentPoint);
							selfPoints++;
						}
					}
					node.updateGrid(nodeGrid);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				} catch (Throwable e) {
					Rvlog.logger.error("unexpected error while iterating : ");
					Rvlog.logger.error(Rvlog.toString(e));
					Rvlog.logger.error("");
				}
				
				theBytes.rewind();//<- rewinds the current read buffer
				this.m_skippedPoints += skippedX + skippedY + skippedZ + skippedBnds + skippedLimit;
				if (skippedX + skippedY + skippedZ + skippedBnds > 1000) {
					Rvlog.logger.error(java.text.MessageFormat.format("skipped a lot of ~ points in {0}({1}/{2})",node, skippedX, totalPoints));
				}
				if (skippedX > 1000) {
					Rvlog.logger.error(java.text.MessageFormat.format("skipped a lot of X points in {0}({1}/{2})",node, skippedX, totalPoints));
				}
				if (skippedY > 1000) {
					Rvlog.logger.error(java.text.MessageFormat.format("skipped a lot of Y points in {0}({1}/{2})",node, skippedY, totalPoints));
				}
				if (skippedZ > 1000) {
					Rvlog.logger.error(java.text.MessageFormat.format("skipped a lot of Z points in {0}({1}/{2})",node, skippedZ, totalPoints));
				}
				if (skippedBnds > 1000) {
					Rvlog.logger.error(java.text.MessageFormat.format("skipped a lot of [] points in {0}({1}/{2})",node, skippedZ, totalPoints));
				}

				int hereBytesPosition = hereBytes.position();//number of bytes in here
				if (hereBytesPosition > 0) {
					hereBytes.flip();//read mode
					theBytes.put(hereBytes);//copy this node's points back to the start of the job's bytes
					
					theJob.add(node, hereBytesPosition);
					
					this.m_keptPoints +=selfPoints;

				}
				int[] lengths = new int[8];
					
				if (!bLimitReached ) {
					node.addSelfDescPoints(selfPoints, descPoints);
					
					//append each octant's points after this node's points
					for (int i = 0; i < octantBytes.length; i++) {
						ByteBuffer octantByteBuffer = octantBytes[i];
						int octantPosition = octantByteBuffer.position();//keep the octant BB position for later
						lengths[i]=octantPosition;
						if (octantPosition > 0) {//if the octant has points
							octantByteBuffer.flip();//read mode
							theBytes.put(octantByteBuffer);
						}
					}
					
					int pos = hereBytesPosition;
					for (int i = 0; i < octantBytes.length; i++) {
						int length = lengths[i];//the octant 
						if (length != 0) {
							// create a child only on non empty octants
							RvIndexingOctreeNode child = node.getOrCreateChild((byte) i);
							theBytes.position(pos);pos+=length;
							ByteBuffer subBytes = theBytes.slice().limit(length);//slice from the master bytes, limit to this sub's length.
							doOneNode(subBytes, child, resetBuffer(hereBytes), resetBuffers(octantBytes),theJob);//recursive
						}
					}
				} else {
					
					node.addSelfDescPoints(selfPoints, 0);
					this.m_skippedPoints += descPoints;
					
					theJob.skip(descPoints * this.m_iRecordSize);
				}
				
				if (bufferSize != theJob.totalLength() - prevLength) {
					Rvlog.logger.error(String.format(
							"not all points seen : %d+%d=%d instead of %d (%d difference)", selfPoints, descPoints,
							selfPoints + descPoints, totalPoints, totalPoints - (selfPoints + descPoints)));
				}
				
				if (totalPoints != selfPoints + descPoints) {
					Rvlog.logger.error(String.format(
							"not all points seen : %d+%d=%d instead of %d (%d difference)", selfPoints, descPoints,
							selfPoints + descPoints, totalPoints, totalPoints - (selfPoints + descPoints)));
				}
				

			} catch (Exception e) {
				System.err.println(Rvlog.toString(e));
			}
		}
	}

	private void enqueueJobForSorting(WriteJob job) {
		this.m_worksStarted.incrementAndGet();
		if(job.bytes.remaining()==0){
			Rvlog.logger.error("Points empty");
		}
		else	
			this.m_readQueue.offer(job);
	}

	private void endAJob() {
		long finished =this.m_worksFinished.incrementAndGet();
		long started =this.m_worksStarted.get();
		if (finished == started) {
			m_workTodoCF.complete(true);
		}
	}

	private Exception m_exceptionLast;

	/**
	 * @return whether an exception stopped the work
	 */
	public boolean isStopped() {
		if (this.getLastException() != null) {
			return true;
		}
		return false;
	}

	public Exception getLastException() {
		return this.m_exceptionLast;
	}
	private CountDownLatch m_sourceLatch;

	public void setReporters(RvBiProgressReporter progressReport, Consumer<String> stepReport) {
		this.m_progressReport = progressReport;
		this.m_stepReport = stepReport;
	}

}
