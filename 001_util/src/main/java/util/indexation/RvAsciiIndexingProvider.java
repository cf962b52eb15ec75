package util.indexation;

import io.files.CloudFileFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.jogamp.java3d.loaders.IncorrectFormatException;

import util.logging.Rvlog;

final class RvAsciiIndexingProvider implements IRvSpatialIndexingProvider {

	
	private final int m_nbRecordsInFile;
	private final int m_linesToSkip;
	private final File m_fileToRead;
	
	/**
	 * Counts the file's lines once at construction, so size() reflects the file at that moment.
	 */
	RvAsciiIndexingProvider(CloudFileFormat format, File fileToRead) throws IOException {
		int nbRecordsInFile = RvPointCloudBaseSupportFields.countLines(fileToRead, format);
		if(nbRecordsInFile == -1) { throw new IOException("could not determine lines in file : " +fileToRead); }

		int linesToSkip = RvPointCloudBaseSupportFields.linesToSkip(format);	
		m_nbRecordsInFile = nbRecordsInFile;
		m_linesToSkip = linesToSkip;
		m_fileToRead = fileToRead;		
	}
	
	@Override
	public boolean isLoaded() { return true; }

	@Override
	public boolean canLoad() { return true; }

	/**
	 * Header lines are counted in the file but are not records.
	 */
	@Override
	public long size() { return m_nbRecordsInFile-m_linesToSkip; }

	@Override
	public String name() { return "records in "+m_fileToRead; }

	@Override
	public CompletableFuture<Boolean> loadData() { return CompletableFuture.completedFuture(Boolean.valueOf(true)); }

	/**
	 * After the header is skipped, only every granularity-th line is kept: with granularity 3,
	 * lines 3, 6, 9 and so on. Errors opening the file give an empty stream.
	 */
	@Override
	public Stream<IRvSpatialIndexingRecord> stream(int granularity, boolean bParallelWhenPossible) {

		//for granularity, we can feed lines through granularity,
		//and only return the ith element
		//so we can count lines read, and if lineRead%granularty ==0, then we process
		AtomicInteger lineNum = new AtomicInteger(0);
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(m_fileToRead));
			return  reader.lines()
				.skip(m_linesToSkip)
				.filter(line->{return lineNum.incrementAndGet()%granularity==0;})
				.map(line -> {
					// lineNum has already been incremented by the filter, so this is true only for
					// the first kept line, and only when granularity is 1.
					return RvPointCloudBaseSupportFields.lineToRecord(line, (lineNum.get()==1));
			});
		} catch(ArrayIndexOutOfBoundsException|FileNotFoundException e) { 
			Rvlog.logger.error("error reading PTS line in file : "+m_fileToRead);
			Rvlog.logger.error("at line "+lineNum.get());
			Rvlog.logger.error(Rvlog.toString(e));
		}catch(Exception e) {Rvlog.logger.error(Rvlog.toString(e));}

		return Stream.of();
	}

	@Override
	public Iterator<IRvSpatialIndexingRecord> iterator(int granularity) {
		BufferedReader reader = null;
		AtomicInteger lineNumber = new AtomicInteger();
		try {
			reader = new BufferedReader(new FileReader(m_fileToRead));
			BufferedReader fReader = reader;
			// After the loop, lineNumber is m_linesToSkip + 1: skipping 2 tests 0, 1 and 2, then
			// stops at 3.
			while(lineNumber.getAndIncrement()<m_linesToSkip) { fReader.readLine(); }
			// One mutable record is refilled by each hasNext call.
			IRvMutableSpatialIndexingRecord record = new IRvMutableSpatialIndexingRecord.Default();
			return new Iterator<IRvSpatialIndexingRecord>() {
				boolean m_hasNext = false;
				@Override
				public IRvSpatialIndexingRecord next() {
					if(m_hasNext) {
						IRvSpatialIndexingRecord.Default returnedRecord = new IRvSpatialIndexingRecord.Default(record);
						return returnedRecord;
					}
					throw new NoSuchElementException("file "+m_fileToRead+" has been exhausted");
				}
				@Override
				public boolean hasNext() {
					try {
						m_hasNext = RvPointCloudBaseSupportFields.readLine(
								fReader,record, lineNumber.get()==1);
						boolean reachedEnd = !m_hasNext;
						int i=1;
						for(; i<granularity&&!reachedEnd; ++i) {
							reachedEnd=fReader.readLine()==null;
						}
						if(!m_hasNext || reachedEnd) { fReader.close(); }
					} catch (IncorrectFormatException | IOException |ArrayIndexOutOfBoundsException e) {
						throw new IndexingException(e.getMessage(), m_fileToRead, lineNumber.get());
					}
					return m_hasNext;
				}
			};
		}catch(FileNotFoundException e) { 
			Rvlog.logger.error("no such file : "+m_fileToRead);
		}catch(IOException e) {
			try {reader.close();}catch(IOException e1) {}
			Rvlog.logger.error("could not skip "+m_linesToSkip+" lines  : "+m_fileToRead);		}
		// An open or skip failure is logged and yields an empty iterator instead of an exception.
		return new ArrayList<IRvSpatialIndexingRecord>().iterator();
 	}
	class IndexingException extends RuntimeException {
		
		private File m_fileToRead; private int m_i;
		public IndexingException(String sMessage, File fileToRead, int i) { super(sMessage); m_fileToRead = fileToRead; m_i = i; }		
		public IndexingException(Exception cause, File fileToRead, int i) { super(cause); m_fileToRead = fileToRead; m_i = i; }		
	}
}
