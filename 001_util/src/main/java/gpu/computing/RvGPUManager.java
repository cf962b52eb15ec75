/*
 * Manages one process-wide OpenCL session through JOCL: it picks a device, builds a program from
 * .cl source files, discovers the program's kernels and moves data between host buffers and device
 * memory. getInstance lazily activates the shared instance. init lists every platform's devices,
 * tries the device name saved in configuration, and otherwise takes the highest-scoring device;
 * selectDevice then stores the platform, context, device and a command queue and marks the status
 * READY. Compilation is staged: appendSourceCode, addDefine and includeHeaderDir fill lists that
 * compileCode strips of comments and undefined #ifdef blocks, concatenates, builds and parses to
 * match kernel signatures, and then clears. Buffer factories wrap JOCL buffers in RvBuffer and
 * keep a running byte count, and the send and receive methods move those buffers over the single
 * queue. release tears down code, program, device and context in that order and returns the status
 * to UNACTIVATED.
 */
package gpu.computing;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLException;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLPlatform;
import com.jogamp.opencl.CLProgram;
import com.jogamp.opencl.JoclVersion;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

import javax.swing.JOptionPane;

import org.jogamp.vecmath.Tuple3f;

import resource.ResourceManager;
import resource.StreamResource;
import resource.StringDescriptor;
import resource.StringResource;

import rv3D.Nullable;

import tuples.Matrices;

import util.RvDebug;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.RvUtilImage;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;
import util.orga.Feature;

import lorranix.RegionContainer;
import lorranix.RvGPUManListener;

public class RvGPUManager
{

	/**
	 * Aliases of the JOCL memory flags for passing to the create*Buffer methods without referring
	 * to CLMemory.
	 */
	public static final CLMemory.Mem WRITE_ONLY = CLMemory.Mem.WRITE_ONLY;
	public static final CLMemory.Mem READ_ONLY = CLMemory.Mem.READ_ONLY;
	public static final CLMemory.Mem READ_WRITE = CLMemory.Mem.READ_WRITE;
	public static final Path OUTDIR = Paths.get("C:\\tmp\\DEMOL");

	/**
	 * Copied from the selected device in selectDevice and reset to 0 by releaseDevice;
	 * correctGlobalSize reads it, so it is 0 whenever no device is selected.
	 */
	private int m_maxWorkGroupSize=0;
	private CLPlatform  m_platform;
	private CLContext   m_context;
	private CLDevice    m_device;
	private CLCommandQueue m_queue;
	/**
	 * Every device of every platform that yielded a context, filled once by createAllDevices; null
	 * before that and again after release(). releaseContext removes the devices that share the
	 * released context.
	 */
	private ArrayList<CLDevice> m_allDevices;
	public List<CLDevice> getAllDevices(){return m_allDevices;}
	/**
	 * Running total of bytes held by buffers made through the create*Buffer methods, raised by
	 * allocateBytes and lowered by freeBytes; it is bookkeeping only and does not query the
	 * device.
	 */
	private long m_iAllocatedBytes=0;
	public long getAllocatedBytes() { return m_iAllocatedBytes;}

	/**
	 * -cl-mad-enable lets the OpenCL compiler fuse a*b+c into a mad with reduced accuracy; every
	 * build option string starts with it.
	 */
	private String m_strDefaultFlags="-cl-mad-enable";
	/**
	 * Staging lists for the next compileCode: include dirs passed as -I, (file name, source) pairs
	 * in append order, and (macro, value or null) defines. Only releaseCode creates them, which
	 * release() runs before init, and compileCode empties them after each build.
	 */
	private List<String> m_vHeaderList;
	private List<Pair<String,String>> m_vSources;
	private List<Pair<String,String>> m_vDefines;

	private CLProgram m_program;
	/**
	 * Kernel descriptions produced by parseCode for the current program; m_kernelsToFind holds the
	 * JOCL kernels by name from createCLKernels and is handed to RvKernel.parseArgs while parsing.
	 */
	private List<RvKernel> m_infoKernels;
	private Map<String, CLKernel> m_kernelsToFind;
	
	public enum OCL_STATUS { UNACTIVATED, NOCL, NODEVICE, READY };
	/**
	 * Name of the last program compileCode built successfully; compileProgram returns the cached
	 * m_program for the same name, and releaseProgram clears it so a released program is not
	 * returned from the cache.
	 */
	private String m_programName="";
	private OCL_STATUS m_status=OCL_STATUS.UNACTIVATED;
	public OCL_STATUS getStatus() {return m_status; }

	public CLPlatform getPlatform() { return m_platform;}
	public CLContext getContext() { return m_context;}
	public CLDevice getDevice() { return m_device;}
	public CLCommandQueue getCommandQueue() { return m_queue;}
	public List<Pair<String, String>> getCode() { return m_vSources;}
	public final List<RvKernel> getKernels() { return m_infoKernels;}
	public CLProgram getProgram() { return m_program;	}
	public int getMaxWorkGroupSize() { return m_maxWorkGroupSize;}
	public boolean isReady(){ if(m_status==OCL_STATUS.READY) return true; return false;}

	/**
	 * Cooperative lock for the shared GPU: setBusyIfNot claims it atomically and freeBusy hands it
	 * back.
	 */
	private AtomicBoolean m_bGPUBusy=new AtomicBoolean(false);

	
	public static final int STPOINTRECORD=20;
	public static final int STPIXELRECORD=28;
	public static boolean isRecompileForced() { return false;}
	public static String m_args = "";


	private static float getBlinkMaxAmplitude() { return 1f; }

	/**
	 * Global mutable switches: each constant starts active or not as given and keeps its state for
	 * the whole process; amplitude() delegates to getBlinkAmplitude(Blinkers).
	 */
	public static enum Blinkers
	{
		DEFAULT(true),
		DEMOLITION(true),
		CLASHES(false);

		private boolean m_active;

		Blinkers(boolean b) { m_active = b; }

		public boolean isActive() { return m_active; }

		public void setActive(boolean val) { m_active = val; }
		public boolean toggleActive() { m_active = !m_active; return m_active; }

		public float amplitude() { return getBlinkAmplitude(this); }
	}

	public static float getBlinkAmplitude(Blinkers blinker)
	{
		// An inactive blinker is held at the maximum amplitude of 1 instead of oscillating.
		if (blinker.isActive()) { return getBlinkAmplitude(); }
		else { return getBlinkMaxAmplitude(); }
	}

	private static float getBlinkAmplitude()
	{
		// The value 0.8 + 0.8·cos(2t), with t in seconds, spans 0 to 1.6, so the clamp flattens
		// the top of each cycle at 1: cos = 1 gives 1.6, clamped to 1, and cos = −1 gives 0. The
		// cosine repeats every π seconds.
		long time = System.currentTimeMillis();
		float amp = 0.8f;
		float val = amp + (amp * (float)Math.cos((time / 1000.0) * 2.0));
		val = RvUtil.clamp(val, 0f, 1f);
		return val;
	}

	
	/**
	 * Created at class load and activated by getInstance on first use. Only the UNACTIVATED state
	 * triggers activation, so after NOCL or NODEVICE later calls return the same instance without
	 * retrying unless release() runs first.
	 */
	private static RvGPUManager s_instance = new RvGPUManager();
	public static RvGPUManager getInstance()
	{
		if(s_instance.getStatus() == OCL_STATUS.UNACTIVATED)
		{
			if (!s_instance.activate())
			{
				Rvlog.logger.error("Failed to activate GPUManager!");
			}
		}
		return s_instance;
	}

	
	public void printAll()
	{
		Rvlog.logger.info("---------------------------------");
		printAllPlatforms(true);
	}

	public boolean activate()
	{
		// Default activation uses no name filter and the GPU type; useMaxFlopsDevice falls back to
		// any device when no GPU qualifies.
		if(activate(null, CLDevice.Type.GPU) == OCL_STATUS.READY)
		{
			return true;
		}
		return false;
	}

	public OCL_STATUS activate(String strFilter, CLDevice.Type type)
	{
		// Activation only proceeds from UNACTIVATED, and a repeat call just reports the current
		// status. release() runs before init so the staging lists exist and no earlier device or
		// context survives.
		if (m_status == OCL_STATUS.UNACTIVATED)
		{
			if (!Feature.OCL.isAvailable())
			{
				Rvlog.logger.info("GPUManager skipping OCL initialization...");
				m_status = OCL_STATUS.NOCL;
			}
			else
			{

				release();

				m_status = init(strFilter, type);
			}
		}


		return m_status;
	}

	/**
	 * Steps run in order: check the native libraries, initialize JOCL, list every device, try the
	 * saved device, then pick by score. Out-of-memory and internal errors are rethrown; any other
	 * throwable during setup yields NOCL.
	 */
	private OCL_STATUS init(String strFilter, CLDevice.Type type)
	{

		if ( !CLPlatform.isAvailable() ) { Rvlog.logger.error("OpenCL is not available on this machine. Not all native libraries could be loaded (CL and CL/JNI)."); return OCL_STATUS.NOCL; }
		try
		{
			CLPlatform.initialize();

			if (RvDebug.isDevelopmentEnvironment()) printAll();

			// createAllDevices also writes m_status, but activate overwrites it with the value
			// returned from here.
			if (createAllDevices().isEmpty()) return OCL_STATUS.NODEVICE;

			if (useSavedDevice()) return OCL_STATUS.READY;

		}
		catch (OutOfMemoryError | InternalError ex) { throw ex; }
		catch (Throwable ex) { Rvlog.logger.error(ex.getMessage()); return OCL_STATUS.NOCL; }


		return useMaxFlopsDevice(strFilter, type);
	}

	private boolean useSavedDevice()
	{
		// The name stored by onNewDeviceSelected is matched as a case-insensitive substring across
		// the GPU, accelerator and CPU types in that order, and the first type with a match is
		// used; a null name makes findDevices accept every device.
		String savedName =  RvConfiguration.getUSEROCLDEVICE();
		if(!RvUtil.isNullOrEmpty(savedName))
			Rvlog.logger.info("Found saved OpenCL device: " + savedName);

		return findThenUseBestDevice(savedName);
	}

	private OCL_STATUS useMaxFlopsDevice(String strFilter, CLDevice.Type type)
	{
		// Searches with the given filter and type. If that fails, it retries once with both null,
		// which accepts every device, and that inner call cannot recurse again because its guard
		// then fails. Exceptions during the filtered search are logged and fall through to the
		// retry.
		try
		{
			Rvlog.logger.info("Searching for best OpenCL device named '" + strFilter + "' of type " + type + " ...");
			if(findThenUseBestDevice(strFilter, type))
				return OCL_STATUS.READY;
		}
		catch (Exception ex)
		{
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
		}
		if (strFilter != null || type != null)
		{
			Rvlog.logger.error("No OpenCL devices found matching name '" + strFilter + "' and type " + type + ". Getting best device ignoring filters...");
			if(useMaxFlopsDevice(null, null) == OCL_STATUS.READY)
				return OCL_STATUS.READY;
		}
		Rvlog.logger.error("No OpenCL devices found!");
		return OCL_STATUS.NODEVICE;
	}

	private boolean findThenUseBestDevice(String strFilter, CLDevice.Type... types)
	{
		// Types are tried in order, and within a type the highest-scoring matching device goes to
		// selectDevice, whose result is returned directly, so a failing selectDevice ends the
		// search instead of moving to the next type. A single null type passed through the varargs
		// becomes a one-element array and matches any type.
		for(CLDevice.Type type : types)
		{
			List<CLDevice> allDevices = findDevices(strFilter, type);
			CLDevice device = findMaxFlopsDevice(allDevices);
			if (device != null) { return selectDevice(device); }
		}
		return false;
	}

	private boolean findThenUseBestDevice(String strFilter)
	{
		CLDevice.Type[] types = new CLDevice.Type[]{ CLDevice.Type.GPU, CLDevice.Type.ACCELERATOR, CLDevice.Type.CPU };
		return findThenUseBestDevice(strFilter, types);
	}


	private List<CLDevice> createAllDevices()
	{

		// Makes one context per platform and collects its devices, so each CLDevice carries the
		// context that selectDevice later takes from it. A platform whose context or device
		// listing fails is logged and skipped, and a second call returns the existing list
		// unchanged.
		if (m_allDevices != null) { Rvlog.logger.error("createAllDevices duplicated!"); return m_allDevices; }
		m_allDevices = new ArrayList<>();

		CLPlatform[] platforms;
		try { platforms = CLPlatform.listCLPlatforms(); }
		catch (Exception ex)
		{
			Rvlog.logger.error("createAllDevices listCLPlatforms failed with " + ex.getMessage() + ". Is OCL installed on at least 1 device?");
			m_status = OCL_STATUS.NOCL;
			return m_allDevices;
		}

		for (int i = 0; i < platforms.length; i++)
		{
			CLContext context;
			try { context = CLContext.create(platforms[i]); }
			catch (Exception ex)
			{
				Rvlog.logger.error("Could not create a context for platform: " + platforms[i]);
				continue;
			}

			CLDevice[] devices;
			try { devices = context.getDevices(); }
			catch (Exception ex)
			{
				Rvlog.logger.error("Error getting devices for platform: " + platforms[i]);
				Rvlog.logger.debug(Rvlog.toString(ex));
				continue;
			}

			for (int j = 0; j < devices.length; j++)
			{
				m_allDevices.add(devices[j]);
			}
		}

		if (m_allDevices.isEmpty()) { m_status = OCL_STATUS.NODEVICE; }

		return m_allDevices;
	}

	private List<CLDevice> findDevices(String strFilter, CLDevice.Type type)
	{
		// The filter is a case-insensitive substring of the device name, so "ab" matches a device
		// named "XAbY"; a null filter or a null type accepts all devices.
		List<CLDevice> devices = new ArrayList<>();
		if (m_allDevices == null) return devices;

		for (int j = 0; j < m_allDevices.size(); j++)
		{
			if (strFilter == null || m_allDevices.get(j).getName().toUpperCase().contains(strFilter.toUpperCase()))
			{
				if(type == null || type.equals(m_allDevices.get(j).getType()))
				{
					devices.add(m_allDevices.get(j));
				}
			}
		}
		return devices;
	}

	static CLDevice findMaxFlopsDevice(List<CLDevice> devices)
	{
		if(devices == null) return null;


		// Scores each device as compute units × 192 × max clock in int arithmetic. Ties keep the
		// earlier device because the comparison is strict, and a null or empty list returns null.
		// Example: 10 units at 1500 score 2,880,000 and beat 8 units at 1800, which score
		// 2,764,800.
		CLDevice maxFLOPSDevice = null;
		int maxflops = -1;

		for (int i = 0; i < devices.size(); i++)
		{
			CLDevice device = devices.get(i);

			int maxComputeUnits = device.getMaxComputeUnits() * 192;
			int maxClockFrequency = device.getMaxClockFrequency();

			int flops = maxComputeUnits * maxClockFrequency;

			if (flops > maxflops)
			{
				maxflops = flops;
				maxFLOPSDevice = device;
			}
		}
		return maxFLOPSDevice;
	}

	public boolean selectDevice(CLDevice device)
	{
		if (device == null)
		{
			Rvlog.logger.error("RvGPUManager:: couldn't select any compatible GPU device.");
			return false;
		}

		// The status drops to NODEVICE first so every failure path below leaves the manager not
		// ready. Any previous device is released first, which also frees its program, queue and
		// buffers. The context comes from the device itself, which is the per-platform context
		// made in createAllDevices.
		m_status = OCL_STATUS.NODEVICE;
		try
		{
			if (m_device != null) releaseDevice();

			Rvlog.logger.info("Selecting OpenCL device:");

			m_platform = device.getPlatform();
			printPlatform(m_platform);

			m_context = device.getContext();
			if (m_context == null)
			{
				Rvlog.logger.error("Couldn't get device's GPU context.");
				releaseDevice();
				return false;
			}

			m_device = device;
			printDevice(m_device);

			m_maxWorkGroupSize = device.getMaxWorkGroupSize();

			m_queue = m_device.createCommandQueue();

		}
		catch (Exception ex)
		{
			Rvlog.logger.error("selectDevice failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}
		// Checked after the try so that a null queue releases the partly set device instead of
		// reaching READY.
		if (m_queue == null)
		{
			Rvlog.logger.error("selectDevice couldn't create command queue for device.");
			releaseDevice();
			return false;
		}

		// The status is READY before the listeners are notified.
		m_status = OCL_STATUS.READY;

		onNewDeviceSelected();

		return true;
	}

	private void onNewDeviceSelected()
	{
		// Saves the chosen device name to the configuration, where useSavedDevice reads it on the
		// next init, then notifies the listeners on the current app state; with no app state
		// nobody is notified.
		Rvlog.logger.info("Successfully selected OpenCL device: " + m_device.getName());
		RvConfiguration.setUSEROCLDEVICE(m_device.getName());

		RvAppState appState = RvAppState.getCurrent();
		if(appState != null && appState.getGPUManListeners() != null)
		{
			for (RvGPUManListener listener : appState.getGPUManListeners())
			{
				listener.onNewDeviceSelected();
			}
			return;
		}
	}

	private void releaseContext()
	{
		// Device-level objects go first (program, queue, buffers). Then every device bound to this
		// context is removed from m_allDevices, because their context is about to be released, and
		// the context itself is released last.
		releaseDevice();

		releaseProgram();	

		if (m_context != null)
		{
			ArrayList<CLDevice> remainingDevices = new ArrayList<CLDevice>();
			for(CLDevice device : m_allDevices) { if(device.getContext() != m_context) { remainingDevices.add(device); } }
			m_allDevices = remainingDevices;

			m_context.release();
			m_context=null;
		}
		m_platform=null;
	}

	private void releaseDevice()
	{
		// The program and kernels are released before the queue, and the buffers are freed while
		// m_context is still set, because releaseBuffers finds them through the context.
		releaseProgram();

		releaseQueue();

		releaseBuffers();
		m_device=null;
		m_maxWorkGroupSize=0;
	}
	public void releaseBuffers()
	{
		// Frees every memory object the context still tracks, not only the ones made here, and
		// subtracts each one's size from m_iAllocatedBytes; a non-zero remainder is logged as an
		// error. Does nothing without a context.
		if(m_context == null) return;
		List<CLMemory<? extends Buffer>> list=m_context.getMemoryObjects();
		if(RvDebug.isDevelopmentEnvironment() && !list.isEmpty())
		{
			Rvlog.logger.warn(String.format("WARNING: %d buffers are beeing freed.", list.size()));
		}
		for(CLMemory<? extends Buffer> buff : list)
		{
			freeBytes(buff.getCLSize());
			buff.release();
		}
		if(m_iAllocatedBytes!=0)
		{
			Rvlog.logger.error("Did not free all buffers properly? "+m_iAllocatedBytes);
		}
	}
	private void releaseQueue()
	{
		if(m_queue!=null)
		{
			m_queue.release();
			m_queue=null;
		}
	}

	public void releaseCode()
	{
		// Replaces the staging lists with new empty ones; this is the only place they are created.
		m_vSources = new ArrayList<>();
		m_vHeaderList=new ArrayList<>();
		m_vDefines=new ArrayList<>();

	}	
	public void releaseProgram()
	{
		// Kernels are released before the program that owns them, and the cached name is cleared
		// so that compileProgram rebuilds.
		m_programName="";
		releaseKernels();
		if(m_program!=null)
		{
			m_program.release();
			m_program=null;
		}
	}

	private void releaseKernels()
	{
		// Walks backwards so that removing index i does not shift entries not yet visited; null
		// entries stay in place. Each kernel in m_kernelsToFind is released, then the map is
		// replaced with an empty one.
		if(m_infoKernels == null)
			m_infoKernels = new ArrayList<>();
		for(int i=m_infoKernels.size()-1;i>=0;i--)
		{
			if(m_infoKernels.get(i) != null)
			{
				m_infoKernels.get(i).release();
				m_infoKernels.remove(i);
			}
		}

		if(m_kernelsToFind != null)
		{
			for (Iterator<Map.Entry<String, CLKernel>> it = m_kernelsToFind.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, CLKernel> pair = it.next();
				pair.getValue().release();
			}
		}
		m_kernelsToFind = new HashMap<>();
	}

	public static void printAllPlatforms(boolean bDevices)
	{
		// Lists platforms straight from JOCL, independent of m_allDevices; with bDevices each
		// platform's devices are printed as well.
		CLPlatform[] platforms;
		try { platforms = CLPlatform.listCLPlatforms(); }
		catch (Exception ex)
		{
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return;
		}
		for (int i = 0; i < platforms.length; i++)
		{
			Rvlog.logger.info("Platform["+i+"]:");
			printPlatform(platforms[i]);
			if(bDevices)printAllDevices(platforms[i]);
		}
	}

	public static void printAllDevices(CLPlatform platform)
	{
		if(platform==null) return;
		CLDevice[] devices;
		try { devices = platform.listCLDevices(); }
		catch (Exception ex)
		{
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return;
		}
		for (int j = 0; j < devices.length; j++)
		{
			Rvlog.logger.info("  Device["+j+"]:");
			printDevice(devices[j]);
		}
	}

	private static void printPlatform(CLPlatform platform)
	{
		if(platform==null) return;
		Rvlog.logger.info("  Platform: "+platform.getName()+" by "+platform.getVendor()
		+", Version: "+platform.getVersion()+", Jocl version: "+JoclVersion.getInstance().getSpecificationVersion());
	}

	private static void printDevice(CLDevice device)
	{
		if(device==null) return;
		// Builds one multi-line log entry; memory sizes are shown in MB or KB by integer division,
		// so 1536 bytes of local memory prints as 1KB.
		int maxWorkGroupSize=device.getMaxWorkGroupSize();
		long iMaxMemAllocSize= device.getMaxMemAllocSize();
		int[] sizes = device.getMaxWorkItemSizes();
		StringBuilder str = new StringBuilder();

		str.append(String.format("\n    '%s' device '%s', Driver v%s",
				device.getType(),device.getName(), device.getDriverVersion()));

		str.append(String.format("\n    Global Memory: %.1fGB, MaxClockFrequency: %dMHz, Max Compute Units: %d",
				getGBofRAM(device), getMaxClockFrequency(device), getMaxComputeUnits(device) ));

		str.append(String.format("\n    getMaxMemAllocSize: %dMB, GlobalMemCacheSize: %dKB, getLocalMemSize: %dKB, MaxConstantBufferSize: %dKB",
				iMaxMemAllocSize/1024/1024, device.getGlobalMemCacheSize()/1024, device.getLocalMemSize()/1024, device.getMaxConstantBufferSize()/1024));

		str.append(String.format("\n    isLittleEndian=%b, MaxWorkItemSizes: [%d,%d,%d], MaxParameterSize: %d, MaxWorkGroupSize: %d",
				device.isLittleEndian(), sizes[0], sizes[1], sizes[2], device.getMaxParameterSize(), maxWorkGroupSize ));


		Rvlog.logger.info(str);
	}
	
	public float getGBofRAM(){ return getGBofRAM(getDevice());}
	/**
	 * Global memory in GiB is bytes / 1024³, so 8,589,934,592 bytes gives 8.0; this helper and the
	 * two below return 0 for a null device.
	 */
	public static float getGBofRAM(CLDevice device) { return device==null ? 0 : device.getGlobalMemSize()/1024.f/1024/1024; }
	
	public long getMaxComputeUnits(){ return getMaxComputeUnits(getDevice());}
	public static long getMaxComputeUnits(CLDevice device) { return device==null ? 0 : device.getMaxComputeUnits(); }
	
	public long getMaxClockFrequency(){ return getMaxClockFrequency(getDevice());}
	public static long getMaxClockFrequency(CLDevice device) { return device==null ? 0 : device.getMaxClockFrequency(); }
	
	

	public <T extends Buffer> RvBuffer<T> releaseBuffer(@Nullable RvBuffer<T> rvb)
	{
		// Returns null in every case so a caller can write buf = releaseBuffer(buf). An already
		// released buffer is not counted again, which keeps m_iAllocatedBytes from being lowered
		// twice.
		if(rvb != null)
		{
			if(!rvb.isReleased())
			{
				freeBytes(rvb.getSize());
				rvb.release();
			}
			rvb=null;
		}
		return rvb;
	}
	public void release()
	{
		// Full teardown in dependency order; afterwards getInstance or activate reinitializes from
		// scratch, including a new device list.
		releaseCode();
		releaseProgram();
		releaseContext();
		m_allDevices = null;
		m_status = OCL_STATUS.UNACTIVATED;
	}


	public ByteBuffer getWorkGroupInfo(RvKernel kernel, int flag, long paramValueByteLen)
	{
		return kernel.getWorkGroupInfo(m_device, flag, paramValueByteLen);
	}


	public static int roundUp(int localSize, int globalSize)
	{
		// Rounds globalSize up to the next multiple of localSize: localSize 64 and globalSize 100
		// give r = 36 and 100 + 64 − 36 = 128. An exact multiple is returned unchanged, and
		// localSize 0 returns 0.
		if(localSize == 0) return 0;
		int r = globalSize % localSize;
		if(r==0) return globalSize;
		return globalSize + localSize-r;
	}
	
	@Deprecated
	public int correctGlobalSize(int iMultiple, int iGlobalSize)
	{
		return roundUp(iMultiple, iGlobalSize);
	}

	public int correctGlobalSize(RvKernel kernel, int iGlobalSize)
	{
		// When the work is smaller than the device's max group size, the group size first shrinks
		// to the work rounded up to the kernel's preferred multiple. With max 256 and multiple 32,
		// global 100 gives group 128 and result 128, while global 1000 keeps group 256 and gives
		// 1024. Returns 0 when not ready or when the kernel is null.
		if( getStatus() == OCL_STATUS.READY )
		{
			if(kernel==null) return 0;
			int groupSize=m_maxWorkGroupSize;
			if(groupSize>iGlobalSize)
				groupSize=roundUp(kernel.getPreferredWorkGroupSizeMultiple(), iGlobalSize);
			return roundUp(groupSize, iGlobalSize);
		}
		return 0;
	}

	public CLProgram compileProgram(String sProgram)
	{
		return compileProgram(sProgram, false);
	}
	public CLProgram compileProgram(String sProgram, boolean forceRecompile)
	{
		// Each name in the switch maps to a fixed list of .cl files from the demolition resource
		// folder, with helper files first because compileCode concatenates sources in append
		// order. A repeat request for the last built name returns the cached program unless
		// forceRecompile is set, and an unknown name returns null without building.
		if ( getStatus() != OCL_STATUS.READY ) return null;
		if(!forceRecompile && m_programName.equals(sProgram))
		{
			return m_program;
		}

		if (!sProgram.isEmpty())
		{
			// When a program already exists, anything staged since its build is discarded before
			// the preset files are appended.
			if (m_program != null)
			{
				releaseCode();
			}
		}
		else 
		{ 
			Rvlog.logger.debug("Will attempt to compile the manually provided source files.");
		}
		// After a previous compileCode the define list is empty, so this normally adds NULL=0
		// without a redundant-define error.
		addDefine("NULL", "0");

		switch(sProgram)
		{
			case "CylinderRingDetection":
				appendSourceCode("GPU_Util.cl");
				appendSourceCode("GPU_CartesianSystem.cl");
				appendSourceCode("GPU_linearSolver.cl");
				appendSourceCode("GPU_CircleDetection.cl");
				appendSourceCode("GPU_KERNEL_RingDetection.cl");
				break;
			case "EliminatePoints":
				appendSourceCode("GPU_Util.cl");
				appendSourceCode("GPU_KERNEL_EliminePointsRasants.cl");
				break;
			case "ClashDemo":
				appendSourceCode("GPU_Util.cl");
				appendSourceCode("GPU_DistanceTo.cl");
				appendSourceCode("GPU_Demolition.cl");
				appendSourceCode("GPU_Collision.cl");
				break;
			default:
				Rvlog.logger.error(String.format("getProgram(): Unknown pre-defined program name: %s. Aborting compile.", sProgram));
				return null; 
		}

		m_program = compileCode(sProgram);
		return m_program;
	}


	private static String readSourceDemol(String fileName)
	{
		return readSourceCode(Paths.get("gpu", "demolition", fileName));
	}
	private static String readSourceCode(Path pathFile)
	{
		String strCode = null;
		try
		{
			// With no current app state the path is resolved under res and loaded as a generic
			// resource; otherwise it is looked up in the app package. Returns null on an I/O
			// failure, which checkDuplicate then reports as a missing file.
			RvAppState as = RvAppState.getCurrent();
			StreamResource.Source source = as == null ? StreamResource.Source.GENERIC : StreamResource.Source.APP_PACKAGE;
			Path path = as == null ? Paths.get("res").resolve(pathFile) : pathFile;
			StringDescriptor desc = StringDescriptor.create(source, path);
			StringResource sourceRes = ResourceManager.DEFAULT.getString(desc);

			strCode = sourceRes.loadNow();
		} catch (IOException ex)
		{
			Rvlog.logger.error(String.format("Couldn't read source code file: %s", pathFile));
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
		}
		return strCode;
	}
	public void includeHeaderDir(String fileName)
	{
		// Each entry becomes a -I option in compileCode.
		m_vHeaderList.add(fileName);
	}
	public void addDefine(String sKey)
	{
		addDefine(sKey,null);	
	}
	public void addDefine(String sKey, String sValue)
	{
		// Duplicates are detected by key only: the first value stays and the new one is dropped
		// with an error. A null value is later emitted through the single-argument
		// CLProgram.define.
		for(Pair<String,String> def : m_vDefines)
		{
			if(def.getKey().equals(sKey))
			{
				Rvlog.logger.error("Redundant #define '%s' '%s'.", def.getKey(), def.getValue());
				return;
			}
		}
		m_vDefines.add(new Pair<>(sKey,sValue));
	}
	public boolean appendSourceCode(String fileName)
	{
		// Reads from the demolition resource folder and stages the code under its bare file name.
		String strAppendCode = readSourceDemol(fileName);
		return checkDuplicate(strAppendCode, fileName);
	}
	public boolean appendSourceCode(Path pathFileAbsolute)
	{
		String strAppendCode = readSourceCode(pathFileAbsolute);
		// Stages the code under the last path element only, so two different paths ending in the
		// same file name count as duplicates.
		String fileName = pathFileAbsolute.getFileName().toString();
		return checkDuplicate(strAppendCode, fileName);
	}

	private boolean checkDuplicate(String strAppendCode, String fileName)
	{
		// Returns true when the file is already staged (its new code is not added) or was just
		// added; returns false only when the code could not be read.
		for(Pair<String,String> source : m_vSources)
		{
			if(source.getKey().equals(fileName))
			{
				Rvlog.logger.error("File '%s' has been included already!", fileName);
				return true;
			}
		}
		if(strAppendCode!=null)
		{
			m_vSources.add(new Pair<>(fileName,strAppendCode));
			return true;
		}
		else
		{
			Rvlog.logger.error("Source file '"+fileName+"' was not found!");	
			return false;
		}
	}
	public CLProgram compileCode(String sProgramName)
	{
		// Always starts by dropping the current program and ends by clearing the staging lists, so
		// sources must be appended again before the next build. If the build throws, m_program
		// stays null and the cached name is not set.
		releaseProgram();
		if(m_vSources != null)
		{
			StringBuilder strBuild = new StringBuilder(50);
			// Options are the default flag, then one CLProgram.define option per define, then one
			// -I per header dir, all separated by spaces.
			strBuild.append(m_strDefaultFlags);

			for(int i = 0; i < m_vDefines.size(); i++)
			{
				String key = m_vDefines.get(i).getKey();
				String value = m_vDefines.get(i).getValue();
				if(key == null) { Rvlog.logger.error("Null key in #define, index %d", i); }
				else if(value != null)
				{
					strBuild.append(" " + CLProgram.define(key, value));
				}
				else
				{
					strBuild.append(" " + CLProgram.define(key));
				}
			}
			for(int i = 0; i < m_vHeaderList.size(); i++)
			{
				strBuild.append(" -I " + m_vHeaderList.get(i));
			}

			// Comment and #ifdef stripping runs on every staged file before concatenation, using
			// the defines collected above.
			removeComments(); 
			try
			{	
				Rvlog.logger.debug("Compiling: "+strBuild);
				StringBuilder strSource = new StringBuilder(1500);
				for(Pair<String,String> source : m_vSources)
				{
					strSource.append(source.getValue());
				}
				// All files are joined without separators into a single program source and built
				// with the options assembled above.
				m_program = m_context.createProgram(strSource.toString()).build(strBuild.toString());

				// Kernel parsing needs the stripped sources, so it runs here, before releaseCode
				// clears them below.
				createAllKernels();
			}
			catch(Exception e2)
			{
				Rvlog.logger.error("Compile failed. "+e2.getMessage()+"\r\n"+e2.getStackTrace());
			}
		}
		else Rvlog.logger.error("Nothing to compile! Call appendSourceCode at least once.");
		releaseCode();

		if(m_program != null)
		{
			m_programName=sProgramName;
			// Per-kernel device limits are read only after a successful build; correctGlobalSize
			// relies on each kernel's preferred multiple.
			detPreferredWorkGroupSizeMultiple();
		}
		return m_program;
	}
	private void detPreferredWorkGroupSizeMultiple()
	{
		for(int i=0;i<m_infoKernels.size();i++)
		{
			m_infoKernels.get(i).detLimits(m_device);
		}
	}

	private List<RvKernel> createAllKernels()
	{
		releaseKernels();
		// Kernels are recreated from the freshly built program, and scanKernels then pairs them
		// with the parsed signatures.
		m_kernelsToFind=m_program.createCLKernels();

		scanKernels();

		return m_infoKernels;
	}

	private int scanKernels()
	{
		// Parses staged files in order until every compiled kernel is matched (m_kernelsToFind
		// empty) or the files run out. The size is re-read each pass, so files that parseCode adds
		// for #include are parsed too. Returns 1 and logs when some kernels stay unmatched,
		// otherwise 0; createAllKernels ignores the value.
		for(int f = 0;m_kernelsToFind.size()>0 && f<m_vSources.size();f++)
		{
			parseCode(m_vSources.get(f).getKey(),m_vSources.get(f).getValue());
		}
		if(m_kernelsToFind.size() > 0)
		{
			Rvlog.logger.error("Error: %d kernels were not found by parser:", m_kernelsToFind.size());
			return 1;
		}
		for(int i=0;i<m_infoKernels.size();i++)
		{
			Rvlog.logger.debug("Kernel["+i+"]: "+m_infoKernels.get(i).toString());
		}
		Rvlog.logger.debug("---------------------------------");
		return 0;
	}
	private void removeComments()
	{
		if(m_vSources.isEmpty()) return;
		// Replaces each staged pair in place with its stripped version and keeps the file names.
		for(int f=0;f<m_vSources.size();f++)
		{
			m_vSources.set(f, removeComments(m_vSources.get(f)));
		}
	}
	private Pair<String,String> removeComments(Pair<String,String> hFile)
	{
		return new Pair<>(hFile.getKey(),
				removeComments(hFile.getValue()));
	}
	// Strips // and /* */ comments and drops #ifdef blocks whose symbol is not among the defines.
	// iComment: 0 = code, 1 = line comment, 2 = block comment, 3 = inside an undefined #ifdef.
	private String removeComments(String sInput)
	{
		StringBuilder sOutput = new StringBuilder(sInput.length());
		// bStarting marks that the previous character was '/', and bEnding that it was '*' inside
		// a block comment; iLength counts characters emitted on the current line, and iDepth
		// counts #ifdef nesting inside a skipped block.
		int iComment=0;
		int iDepth=0;
		int bStarting=0, bEnding=0;
		int iLength=0;
		for(int i=0;i<sInput.length();i++)
		{
			char cCur=sInput.charAt(i);
			switch(cCur)
			{
			case '\t':
			case '\r':
				sOutput.append(' ');
				break;
			case '\n':
				// A newline ends a line comment, and if that line emitted at most one character
				// the newline is replaced by a space. It then falls through to default to reset
				// the slash and star markers.
				if(iComment==1){iComment=0;if(iLength<=1)cCur=' ';}
				iLength=0;

			default:
				bStarting=0;
				bEnding=0;
				break;
			case '/':
				// A second '/' in code switches to line-comment mode and removes the first '/'
				// already emitted. A '/' after '*' inside a block leaves block mode and emits
				// nothing. Otherwise this '/' is remembered as a possible comment opener.
				if(bStarting>0&&iComment==0)
				{
					bStarting=0;
					iComment=1;
					sOutput.setLength(sOutput.length()-1);
				}else if(iComment==2&&bEnding==2)
				{
					bEnding=0;
					iComment=0;
					continue;
				}else
				bStarting=1;
				break;

			case '*':
				if(iComment==0&&bStarting>0)
				{
					bStarting=0;
					iComment=2;
					sOutput.setLength(sOutput.length()-1);
				}else if(iComment==2)
				{
					bEnding=2;
				}
				break;
			case '#':

				// Directives inside comments vanish. In code or in a skipped block the '#' is
				// emitted, so #ifdef and #endif lines keep their counts matched while the skipped
				// body is dropped. Other directives such as #include pass through as ordinary
				// text.
				if(iComment>0&&iComment<3)continue;

				sOutput.append(cCur);
				if(sInput.substring(i+1,i+6).equals("ifdef"))
				{
					i+=6;
					sOutput.append("ifdef ");

					// Only an #ifdef in code is tested: its symbol is emitted, and if no define
					// has that key, a newline closes the directive line and skipping begins. An
					// #ifdef already inside a skipped block only deepens the nesting.
					if(iComment==0)
					{
						Pair<Integer, String> hPair = getNextWord(i, sInput);
						String sWord = hPair.getValue();
						i = hPair.getKey()-1;
						sOutput.append(sWord);

						int iFound=0;
						for(Pair<String, String> hFlag : m_vDefines)
						{
							if(hFlag.getKey().equals(sWord))
							{
								iFound++;
								break;
							}

						}
						if(iFound==0)
						{
							sOutput.append('\n');
							iComment=3;
						}
					}
					else if(iComment==3){iDepth++;}

					continue;
				}
				else if(sInput.substring(i+1,i+6).equals("endif"))
				{
					i+=5;
					sOutput.append("endif");
					if(iComment==3)
					{
						if(iDepth<=0)
						{
							iComment=0;
						}else iDepth--;
					}
				}
				continue;	
			}

			// Every character not consumed above is emitted only in code mode.
			if(iComment==0)
			{
				sOutput.append(cCur);
				iLength++;
			}
		}

		return sOutput.toString();
	}

	public static Pair<Integer,String> getNextWord(int i, String sInput)
	{
		// Skips leading spaces from i, then reads up to the next space or newline, and returns the
		// index just past the word together with the word: at " FOO\nbar" it returns the newline's
		// index and "FOO".
		int j = i;
		for(; j < sInput.length(); j++)
		{
			if(sInput.charAt(j) != ' ')
			{
				break;
			}
		}
		int iStart = j;
		for(; j < sInput.length(); j++)
		{
			if(sInput.charAt(j) == ' '||sInput.charAt(j) == '\n')
			{
				break;
			}
		}
		return new Pair<>(j, sInput.substring(iStart, j));
	}
	public static boolean isNextWord(String sInput,int i, String sWord)
	{
		// Returns false instead of throwing when the word would run past the end of the input.
		if(i > sInput.length()-sWord.length())
		{
			return false;		
		}
		return sInput.substring(i,i+sWord.length()).equals(sWord);
	}
	public void parseCode(String sFileName,String sInput)
	{
		// Scans one source text for #include, #define and kernel signatures. It works on raw text,
		// so it expects comments to be stripped already, or their contents would be scanned too.
		String sFunctionName="";
		int iLen=sInput.length();
		for(int i=0;i<iLen;i++)
		{
			switch(sInput.charAt(i))
			{
			case '#':
				i++;
				if(isNextWord(sInput,i,"include"))
				{
					// i now points at the directive name; "include " is 8 characters long, so i+=8
					// lands on the file name or on spaces before it.
					i+=8;

					int j=i;
					Pair<Integer,String> hPair=getNextWord(i, sInput);
					String sFilename = hPair.getValue();
					i=hPair.getKey()-1;
					for(;j<sInput.length();j++)
					{
						if(sInput.charAt(j)==' ')
						{
							break;
						}
					}

					// Quotes and angle brackets are removed so that "GPU_Util.cl" and
					// <GPU_Util.cl> both match a staged file name.
					sFilename = sFilename.replaceAll("['\"<>]+", "");
					int iFound=0;
					for(Pair<String, String> source : m_vSources)
					{
						if(source.getKey().equals(sFilename))
						{
							iFound++;
							break;
						}
					}
					// An include that is not yet staged is read from the demolition folder and
					// appended to m_vSources, where the scanKernels loop reaches it later; a file
					// that cannot be read is skipped without a log entry.
					if(iFound==0)
					{
						String sCode;
						sCode = readSourceDemol(sFilename);
						if(sCode!=null)
						{
							m_vSources.add(new Pair<>(sFilename,sCode));
						}
					}
				}
				else if(isNextWord(sInput,i,"define"))
				{
					// Only the macro name is skipped; nothing about the define is recorded.
					i+=7;
					Pair<Integer,String> hPair = getNextWord(i, sInput);
					i=hPair.getKey()-1;

				}
				break;
			case 'k':

				// Matches "kernel" at any 'k', including the one inside "__kernel"; i+=7 skips
				// "kernel" and the character after it.
				if(isNextWord(sInput,i,"kernel"))
				{
					i+=7;
					int j=i;
					// Advances to the '(' of the signature, stepping over a "void " return type
					// found at i so that the name starts after it.
					while(j<sInput.length()&&sInput.charAt(j)!='(')
					{
						if(sInput.substring(i,i+4).equals("void"))
						{
							i+=5;
							j=i;
							continue;
						}

						j++;
					}
					for(;j<sInput.length();j++)
					{
						if(sInput.charAt(j)=='(')
						{
							sFunctionName=sInput.substring(i, j);

							i=j+1;
							break;
						}		
					}

					// j stops on the first ')' after the '(', so the argument text is the span
					// between them.
					for(;j<sInput.length();j++)
					{
						if( sInput.charAt(j)==')')
						{
							break;
						}
					}
					if(sFunctionName.isEmpty()) break;

					sFunctionName=sFunctionName.trim();
					// RvKernel gets the current queue and the map of compiled kernels, and only a
					// signature that parseArgs accepts is kept.
					RvKernel kInfo=new RvKernel(m_queue);
					if(kInfo.parseArgs(sInput.substring(i,j),sFunctionName, m_kernelsToFind))
					{
						m_infoKernels.add(kInfo);
					}
					i=j+1;
					sFunctionName = "";
				}
			}
		}
	}

	public RvKernel getKernel(int ind)
	{
		// An out-of-range index logs and returns null instead of throwing.
		try { return m_infoKernels.get(ind); }
		catch (Exception e)
		{
			Rvlog.logger.error("ERROR: getKernel(%d) out of bounds? (0-%d)", ind, m_infoKernels.size() - 1);
			return null;
		}
	}

	public RvKernel getKernel(String strName)
	{
		// Linear search by exact name over the parsed kernels; returns null when the program has
		// no such kernel.
		for(RvKernel kernel : m_infoKernels)
		{
			if(kernel.getName().equals(strName))
			{
				return kernel;
			}
		}
		Rvlog.logger.error("ERROR: Kernel '"+strName+"' not found in program!");
		return null;
	}

	/**
	 * Checked failure for buffer creation that wraps a JOCL error or a message; as a non-static
	 * inner class, each instance holds a reference to the manager.
	 */
	public class RVBuffException extends Exception
	{
		RVBuffException(CLException cause){ super(cause); }
		RVBuffException(String cause) { super(cause);}
	}
	private void allocateBytes(long nBytes)
	{
		// Non-positive sizes are logged and ignored, so the counter only moves by real sizes.
		if(nBytes <= 0)
		{
			Rvlog.logger.error("Negative OCL allocateBytes ("+nBytes+") = "+RvUtil.readableByteSize(getAllocatedBytes()));
			return;
		}
		m_iAllocatedBytes+=nBytes;
	}
	private void freeBytes(long nBytes)
	{
		if(nBytes <= 0)
		{
			Rvlog.logger.error("Negative OCL freeBytes ("+nBytes+") = "+RvUtil.readableByteSize(getAllocatedBytes()));
			return;
		}
		m_iAllocatedBytes-=nBytes;
	}

	public RvBuffer<IntBuffer> createIntBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem...flags) throws RVBuffException
	{
		// Sizes are counted in OpenCL tuples, and each tuple's bytes (tupleOCL ×
		// typeOCL.getBytes()) must split into whole ints, or the call logs and returns null
		// instead of throwing. A 12-byte tuple gives tupleJava 3, so 100 tuples make a 300-int
		// buffer. JOCL errors become RVBuffException, and the byte counter grows only after
		// success.
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();
		if(bytesTupleOCL%4!=0)
		{
			Rvlog.logger.error(String.format("createIntBuffer int[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(), tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 4; 

		CLBuffer<IntBuffer> newBuffer;
		RvBuffer<IntBuffer> out;
		try
		{
			newBuffer = m_context.createIntBuffer(iWorkSizeJava*tupleJava, flags);
			out = new RvBuffer<>(newBuffer, tupleJava, typeOCL, tupleOCL, IntBuffer.class);
		}
		catch (CLException ex)
		{
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());

		return out;
	}

	public RvBuffer<ShortBuffer> createShortBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem...flags) throws RVBuffException
	{
		// Same scheme as createIntBuffer with 2-byte shorts: a tuple must be an even number of
		// bytes, and 6 bytes gives 3 shorts per tuple.
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();
		if(bytesTupleOCL%2!=0)
		{
			Rvlog.logger.error(String.format("createShortBuffer short[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(), tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 2; 

		CLBuffer<ShortBuffer> newBuffer;
		RvBuffer<ShortBuffer> out;
		try
		{
			newBuffer = m_context.createShortBuffer(iWorkSizeJava*tupleJava, flags);
			out = new RvBuffer<>(newBuffer, tupleJava, typeOCL, tupleOCL, ShortBuffer.class);
		}
		catch (CLException ex)
		{
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());

		return out;
	}

	public RvBuffer<ByteBuffer> createByteBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem...flags) throws RVBuffException
	{
		// No divisibility check is needed at byte granularity, and the buffer holds iWorkSizeJava
		// × tuple bytes. On a little-endian device the host buffer is switched to little-endian
		// order so putInt and putFloat match the device layout; otherwise Java's default
		// big-endian order remains.
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();

		CLBuffer<ByteBuffer> newBuffer;
		RvBuffer<ByteBuffer> out;
		try
		{
			newBuffer = m_context.createByteBuffer(iWorkSizeJava*bytesTupleOCL, flags);
			if(m_device.isLittleEndian()) newBuffer.getBuffer().order(ByteOrder.LITTLE_ENDIAN);
			out = new RvBuffer<>(newBuffer, bytesTupleOCL, typeOCL, tupleOCL, ByteBuffer.class);
		}
		catch (CLException ex)
		{
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());

		return out;
	}
	public RvBuffer<ByteBuffer> createStructBuffer(int iWorkSizeJava, int bytesPerStruct, CLMemory.Mem...flags) throws RVBuffException
	{
		// Raw structs take bytesPerStruct bytes per element and are recorded as one CL_STRUCT per
		// element; byte order is set as in createByteBuffer.
		CLBuffer<ByteBuffer> newBuffer;
		RvBuffer<ByteBuffer> out;
		try
		{
			newBuffer = m_context.createByteBuffer(iWorkSizeJava*bytesPerStruct, flags);
			if(m_device.isLittleEndian()) newBuffer.getBuffer().order(ByteOrder.LITTLE_ENDIAN);
			out = new RvBuffer<>(newBuffer, bytesPerStruct, CLType.CL_STRUCT, 1, ByteBuffer.class);
		}
		catch (CLException ex)
		{
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());

		return out;
	}

	public RvBuffer<FloatBuffer> createFloatBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem...flags) throws RVBuffException
	{
		// Float version of createIntBuffer: a 12-byte tuple, such as three 4-byte components,
		// gives 3 floats per tuple.
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();
		if(bytesTupleOCL%4!=0)
		{
			Rvlog.logger.error(String.format("createFloatBuffer float[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(), tupleOCL));
			return null;
		}

		int tupleJava = bytesTupleOCL / 4; 

		CLBuffer<FloatBuffer> newBuffer;
		RvBuffer<FloatBuffer> out;

		try
		{
			newBuffer = m_context.createFloatBuffer(iWorkSizeJava*tupleJava, flags);
			out = new RvBuffer<>(newBuffer, tupleJava, typeOCL, tupleOCL, FloatBuffer.class);
		}
		catch (CLException ex)
		{
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());

		return out;
	}

	public RvBuffer<DoubleBuffer> createDoubleBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem...flags) throws RVBuffException
	{
		// Tuples must be a multiple of 8 bytes, so 16 bytes gives 2 doubles per tuple.
		int bytesTupleOCL = tupleOCL * typeOCL.getBytes();
		if(bytesTupleOCL%8!=0)
		{
			Rvlog.logger.error(String.format("createDoubleBuffer double[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(), tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 8; 

		CLBuffer<DoubleBuffer> newBuffer;
		RvBuffer<DoubleBuffer> out;

		try
		{
			newBuffer = m_context.createDoubleBuffer(iWorkSizeJava*tupleJava, flags);
			out = new RvBuffer<>(newBuffer, tupleJava, typeOCL, tupleOCL, DoubleBuffer.class);
		}
		catch (CLException ex)
		{
			throw new RVBuffException(ex);
		}
		allocateBytes(out.getSize());

		return out;
	}
	
	public static int callInterface(String sFlag, String sArg, StringWriter writer)
	{
		// Runs a helper executable with a flag and an argument, captures its output into writer
		// and returns its exit code; the executable's relative path depends on whether this is a
		// development environment.
		String sDir; 
		if(RvDebug.isDevelopmentEnvironment())
		{
			sDir = "..\\lib\\cInterface.exe ";
		}
		else
		{
			sDir=".\\PROGRAMDATA\\JRE\\bin\\cInterface.exe ";
		}
		
		return RvUtilCommandLine.runCommand(writer, sDir, sFlag, sArg);
	}
	
	public <B extends Buffer> boolean sendBuffer(RvBuffer<B> buff)	{  return sendBuffer(buff, true); }
	public <B extends Buffer> boolean sendBuffer(RvBuffer<B> buff, boolean bBlock)
	{		
		// Rewinds the host buffer so the whole buffer is written from position 0, and a write-only
		// buffer is still sent after the warning. With bBlock false the call returns once the
		// write is queued, so the host data must stay unchanged until the queue finishes.
		if (buff == null) { Rvlog.logger.error("RvGPUManager.sendBuffer() provided NULL."); return false; }
		if (buff.getCLBuffer().isWriteOnly()) { Rvlog.logger.warn("RvGPUManager.sendBuffer() called on a write-only buffer."); }
		try
		{
			buff.getBuffer().rewind();
			m_queue.putWriteBuffer(buff.getCLBuffer(), bBlock);
		} catch (Exception e)
		{
			Rvlog.logger.error("sendBuffer failed");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	public <B extends Buffer> boolean receiveBuffer(RvBuffer<B> buff, boolean bBlock) 
	{
		// Reads device memory into the host buffer from position 0; a non-blocking read only
		// queues the copy, so the data is ready only after blocking mode or finish.
		if (buff == null)
		{
			Rvlog.logger.error("RvGPUManager.receiveBuffer() provided NULL.");
			return false;
		}
		try
		{
			buff.getBuffer().rewind();
			m_queue.putReadBuffer(buff.getCLBuffer(), bBlock);
		} 
		catch (Exception e)
		{
			Rvlog.logger.error("receiveBuffer failed");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		return true;
	}
	
	private boolean checkQuadroSettingOK()
	{
		// Counts as OK when no matching GPU is present or the helper fails, since both give null;
		// otherwise the helper's output must contain QUADRO_PROFILE_NAME.
		String sProfile = getQuadroProfile();
		if (sProfile == null) return true;

		return sProfile.contains(QUADRO_PROFILE_NAME);
	}

	public static final String QUADRO_PROFILE_NAME = "Workstation App - Dynamic Streaming";

	public boolean restartQuadro()
	{
		// Runs only when READY; when the profile change succeeds, the user is told to relaunch and
		// the process ends through System.exit.
		if (m_status != OCL_STATUS.READY) { return false; }
		if(changeToQuadro())
		{
			try
			{
				restartMySurvey();
			}
			catch (Exception ex)
			{
				Rvlog.logger.error("Could not restart Mysurvey.");
			}
			System.exit(0);
			return true;
		}
		return false;
	}
	
	private boolean changeToQuadro()
	{
		// No dialog appears when the setting is already OK. Otherwise the user is asked, and only
		// a Yes followed by a zero exit code and the confirmation text in the helper's output
		// counts as changed.
		if (checkQuadroSettingOK())
		{
			return false;
		}

		int result = JOptionPane.showOptionDialog(null,
				"A nVidia Quadro GPU card was detected and the current global Windows profile may\n" +
						"cause sub-optimal performance in MySurvey.\n\n" +
						"Would you like MySurvey to change to the optimal setting now?\n" +
						"(Restarting MySurvey is required to take effect).", "Quadro detected",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, null, null);

		if (result == JOptionPane.YES_OPTION)
		{
			StringWriter writer = new StringWriter(200);
			int exitCode = callInterface("setGloProf", QUADRO_PROFILE_NAME, writer);
			String sOut = writer.toString();

			if (exitCode != 0)
			{
				Rvlog.logger.error("callInterface failed:\n" + sOut);
				return false;
			}

			Rvlog.logger.debug(sOut);
			if (sOut.contains("Global profile set:"))
			{
				return true;
			}
		}
		return false;
	}
	
	private String getQuadroProfile()
	{
		// Returns the helper's raw output, or null when no GPU name contains the filter or the
		// helper exits with a non-zero code.
		List<CLDevice> quadros = findDevices("Quadro", CLDevice.Type.GPU);
		if(quadros.isEmpty()) return null;

		StringWriter writer = new StringWriter(200);
		int exitCode = callInterface("getGloProf", null, writer);
		String sOut = writer.toString();

		if(exitCode != 0)
		{
			Rvlog.logger.error("callInterface failed:\n"+sOut);
			return null;
		}

		Rvlog.logger.debug(sOut);
		return sOut;
	}
	
	private static void restartMySurvey() throws java.io.IOException
	{	
		// Only shows a message asking the user to start the program again; nothing is launched.
		JOptionPane.showMessageDialog(null, "The global profile has been updated. Please launch MySurvey again.", "Success", JOptionPane.INFORMATION_MESSAGE);
	}

	public static Pair<RvBuffer<ByteBuffer>, boolean[]> createVolParams(List<RegionContainer> listCont)
	{
		// Packs every container that has an OCL structure into one read-only buffer: a leading int
		// count, then each structure's serializeToOCL output. lenTot counts uchar×4 elements, one
		// for the count plus getSizeInnerOCL() + 3 per packed container, so inner sizes 10 and 5
		// give 1 + 13 + 8 = 22. The boolean array marks which input indices were packed. The
		// buffer is rewound but not sent, and null is returned when not ready or when serializing
		// fails.
		RvGPUManager hGPUManager = RvGPUManager.getInstance();
		if(!hGPUManager.isReady())
		{
			return null;
		}

		int lenTot = 1;
		int numVols = 0;
		boolean[] retainedConts = null;
		// When the list check skips the loop, the array stays null and the count written below is
		// 0.
		if(!RvUtil.isNullOrEmpty(listCont))
		{
			retainedConts = new boolean[listCont.size()];

			for(int i = 0; i < listCont.size(); i++)
			{
				RegionContainer cont = listCont.get(i);
				RvDEItem structOCL = cont.getStructureOCL();
				if(structOCL == null)
				{
					Rvlog.logger.error("Container doesn't have any structure OCL!");
				}
				else
				{
					retainedConts[i] = true;
					lenTot += cont.getStructureOCL().getSizeInnerOCL() + 3;
					numVols++;
				}
			}
		}
		RvBuffer<ByteBuffer> rvbVolParams = null;
		try
		{
			rvbVolParams = hGPUManager.createByteBuffer(lenTot, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
			ByteBuffer buff = rvbVolParams.getBuffer();
			buff.putInt(numVols);

			if(!RvUtil.isNullOrEmpty(listCont))
			{
				for(int i = 0; i < listCont.size(); i++)
				{
					if(retainedConts[i])
					{
						RegionContainer cont = listCont.get(i);
						if(cont.getStructureOCL().serializeToOCL(buff) < 0)
						{
							Rvlog.logger.error("serializetoOCL failed.");
							return null;
						}
					}
				}
			}
			buff.rewind();
		}
		catch(Exception ex)
		{
			Rvlog.logger.error("createVolParams failed: " + ex.getMessage() + "\n" + ex.getStackTrace());
			hGPUManager.releaseBuffer(rvbVolParams);
			return null;
		}
		return new Pair<>(rvbVolParams, retainedConts);
	}
	
	/**
	 * Blocks until every queued command, including non-blocking transfers, has completed.
	 */
	public CLCommandQueue finish(){ return m_queue.finish(); }

	/**
	 * Returns true only to the caller that changed the flag from false to true, and that caller
	 * must call freeBusy when done; freeBusy does not check who holds the flag.
	 */
	public boolean setBusyIfNot() { return m_bGPUBusy.compareAndSet(false, true); }
	public boolean isBusy() { return m_bGPUBusy.get(); }

	public void freeBusy() { m_bGPUBusy.set(false); }


	public RvBuffer<DoubleBuffer> createMatrixBuffer(Matrices.Mat4d tMatrix) throws RvGPUManager.RVBuffException
	{
		// Sixteen doubles, one per matrix element; the values go into the host buffer only and are
		// not sent.
		int mtxLen = 16;
		RvBuffer<DoubleBuffer> rvbMtx = createDoubleBuffer(mtxLen, CLType.CL_DOUBLE, 1, CLMemory.Mem.READ_ONLY);
		overwriteMatrixBuffer(rvbMtx, tMatrix);
		return rvbMtx;
	}

	public RvBuffer<FloatBuffer> createMatrixBuffer(Matrices.Mat4f tMatrix) throws RvGPUManager.RVBuffException
	{
		int mtxLen = 16;
		RvBuffer<FloatBuffer> rvbMtx = createFloatBuffer(mtxLen, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
		overwriteMatrixBuffer(rvbMtx, tMatrix);
		return rvbMtx;
	}

	public void overwriteMatrixBuffer(RvBuffer<DoubleBuffer> rvbMtx, Matrices.Mat4d tMatrix)
	{
		DoubleBuffer buffMtx = rvbMtx.getBuffer();
		buffMtx.rewind();
		serializeMatrix(buffMtx, tMatrix);
	}

	public void overwriteMatrixBuffer(RvBuffer<FloatBuffer> rvbMtx, Matrices.Mat4f tMatrix)
	{
		FloatBuffer buffMtx = rvbMtx.getBuffer();
		buffMtx.rewind();
		serializeMatrix(buffMtx, tMatrix);
	}

	public static void serializeMatrix(DoubleBuffer buffMtx, Matrices.Mat4d mtx)
	{
		// Writes in row-major order, row 0's four elements first, and a null matrix writes the
		// identity. Writing starts at the buffer's current position, which overwriteMatrixBuffer
		// rewinds first.
		if(mtx == null)
		{
			mtx = RvMatrixTransformation.getIdentity4dByRef();
		}
		for(int iRow=0;iRow<4;iRow++ )
		{
			for(int iCol=0;iCol<4;iCol++)
			{
				buffMtx.put(mtx.getElement(iRow, iCol));
			}
		}
	}

	public static void serializeMatrix(FloatBuffer buffMtx, Matrices.Mat4f mtx)
	{
		if(mtx == null)
		{
			mtx = RvMatrixTransformation.getIdentity4fByRef();
		}
		for(int iRow=0;iRow<4;iRow++ )
		{
			for(int iCol=0;iCol<4;iCol++)
			{
				buffMtx.put(mtx.getElement(iRow, iCol));
			}
		}
	}

	public RvBuffer<DoubleBuffer> uploadMatrixBuffer(Matrices.Mat4d tMatrix) throws RvGPUManager.RVBuffException
	{
		// Creates and fills the buffer, then queues a non-blocking write; returns null if the send
		// fails.
		RvBuffer<DoubleBuffer> rvbMtx = createMatrixBuffer(tMatrix);
		if(!sendBuffer(rvbMtx, false)) return null;

		return rvbMtx;
	}

	public RvBuffer<FloatBuffer> uploadMatrixBuffer(Matrices.Mat4f tMatrix) throws RvGPUManager.RVBuffException
	{
		RvBuffer<FloatBuffer> rvbMtx = createMatrixBuffer(tMatrix);
		if(!sendBuffer(rvbMtx, false)) return null;

		return rvbMtx;
	}

	public RvBuffer<IntBuffer> createImageBuffer(BufferedImage srcDepth, CLMemory.Mem flag) throws RvGPUManager.RVBuffException
	{
		// Requires the int ARGB layout checked by RvUtilImage.isOpenCLFormat, and each pixel
		// becomes one int (a uchar×4 tuple), so a 640×480 image gives 307,200 elements. The
		// raster's ints are copied in and a non-blocking write is queued; a copy failure releases
		// the buffer and returns null.
		if(srcDepth == null || !RvUtilImage.isOpenCLFormat(srcDepth))
		{
			throw new RVBuffException("The provided BufferedImage must be an int ARGB format! Use RvUtilImage.convertToARGB().");
		}

		RvBuffer<IntBuffer> rvbSrcDepth = null;
		int globalWorkSize = srcDepth.getWidth()*srcDepth.getHeight();

		rvbSrcDepth = createIntBuffer(globalWorkSize, CLType.CL_UCHAR, 4, flag);

		DataBufferInt dataBuffInt = (DataBufferInt)srcDepth.getRaster().getDataBuffer();
		try
		{
			rvbSrcDepth.write(dataBuffInt.getData());
		}
		catch(Exception ex)
		{
			Rvlog.logger.error("createImageBuffer write failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return releaseBuffer(rvbSrcDepth);
		}

		if(!sendBuffer(rvbSrcDepth, false)) return null;

		return rvbSrcDepth;
	}

	public RvBuffer<IntBuffer> uploadImageBuffer(BufferedImage srcDepth, CLMemory.Mem flags) throws RvGPUManager.RVBuffException
	{
		RvBuffer<IntBuffer> rvbSrcDepth = createImageBuffer(srcDepth, flags);
		if(!sendBuffer(rvbSrcDepth, false)) return null;

		return rvbSrcDepth;
	}

	public BufferedImage downloadImageBuffer(BufferedImage destImage, RvBuffer<IntBuffer> rvbImage) throws RvGPUManager.RVBuffException
	{
		// Blocking read, then copies min(image pixels, rvbImage.capacity()) ints into the raster
		// in order; a size mismatch only logs at debug level and leaves the remaining pixels
		// unchanged.
		if(destImage == null || !RvUtilImage.isOpenCLFormat(destImage))
		{
			throw new RVBuffException("The provided BufferedImage must be in the proper OCL format! " + (destImage==null?"NULL" : destImage.getType()));
		}

		int imageSize = destImage.getWidth()*destImage.getHeight();
		int buffSize = rvbImage.capacity();
		if(imageSize != buffSize)
		{
			Rvlog.logger.debug("downloadImageBuffer size mismatch " +imageSize+", "+buffSize);
		}

		if(!receiveBuffer(rvbImage, true)) return null;


		IntBuffer buffGPU = rvbImage.getBuffer();
		buffGPU.rewind();

		DataBufferInt destBuffImage = (DataBufferInt)destImage.getRaster().getDataBuffer();

		int canvasSize = Math.min(imageSize, buffSize);
		for(int i=0;i<canvasSize;i++)
		{
			destBuffImage.setElem(i, buffGPU.get());
		}
		return destImage;
	}

	public BufferedImage downloadImageBuffer(RvBuffer<IntBuffer> rvbImage, int w, int h) throws RvGPUManager.RVBuffException
	{
		// Allocates a w×h int ARGB image as the destination.
		BufferedImage destImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		return downloadImageBuffer(destImage, rvbImage);
	}




	/**
	 * Writes x, y and z as three floats (12 bytes) in the buffer's byte order and returns the
	 * buffer for chaining.
	 */
	public static ByteBuffer putFloat3(ByteBuffer buffer, Tuple3f point){
		return buffer.putFloat(point.x).putFloat(point.y).putFloat(point.z);
	}

}
