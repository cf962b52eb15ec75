/*
 * Wraps a compiled OpenCL kernel with the argument signature parsed from its source text, so that
 * every argument passed from Java is checked against the declared scope, constness, element type,
 * tuple width and pointer-ness before it reaches the kernel. parseArgs must run first: it fills
 * the parsed argument list and takes the matching CLKernel out of the caller's map. After that,
 * putArg/setArg calls each validate through checkArg and mark one slot in a per-argument flag
 * array. runKernel refuses to enqueue until every slot is marked. rewind clears the flags for the
 * next launch, and detLimits queries the device's work-group limits for this kernel.
 */
package gpu.computing;

import com.jogamp.common.nio.Buffers;
import com.jogamp.common.os.Platform;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.llb.CL;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import util.logging.Rvlog;

public class RvKernel {
	public static enum CLScope {
		GLOBAL,
		LOCAL,
		PRIVATE,
		CONSTANT
	}

	/**
	 * Indexed by CLScope.ordinal() in error messages, so its order must match the enum's
	 * declaration order.
	 */
	protected static final String[] CLScopeNames = { "global", "local", "private", "constant" };
	
	private String   m_name;
	private List<ArgInfo> m_args;
	private CLKernel m_kernel;
	/**
	 * One flag per kernel argument, sized in parseArgs from the compiled kernel's argument count;
	 * null until then and again after release().
	 */
	private boolean[] m_argSet;
	private final CLCommandQueue m_queue;
	/**
	 * Both limits stay at 32 until detLimits replaces them with values queried from a device.
	 */
	private int m_iPrefWorkGroupSizeMultiple = 32;
	private int m_iMaxWorkGroupSize          = 32;
	
	public final String          getName() { return m_name;  }
	public final CLKernel     getCLKernel() { return m_kernel; }
	public final List<ArgInfo> getArgsInfo() { return m_args;  }
	
	public int size()     { return m_args == null ? 0 : m_args.size(); }
	/**
	 * Index of the next argument a putArg call will fill, as tracked by the underlying CLKernel.
	 */
	public int position() { return m_kernel.position();                }
	
	public int getMaxWorkGroupSize()           { return m_iMaxWorkGroupSize;          }
	public int getPreferredWorkGroupSizeMultiple() { return m_iPrefWorkGroupSizeMultiple; }
	
	RvKernel(CLCommandQueue queue) { 
		// Used here as an initialiser: the name and flags start null and the argument list starts
		// empty; m_kernel is still null, so nothing native is released.
		release();
		m_queue = queue;
	}
	
	/**
	 * A kernel with zero arguments is ready at once; otherwise every flag must have been set by
	 * checkArg since the last rewind.
	 */
	public boolean ready() {
		for (int i=0; i < m_argSet.length; ++i) {
			if (! m_argSet[i]) { return false; }
		}
		return true;
	}
	
	private void setPrefWorkGroupSize(int iPrefWorkGroupSize) {
		// A zero or negative query result falls back to the default multiple of 32.
		if (iPrefWorkGroupSize <= 0) {
			m_iPrefWorkGroupSizeMultiple = 32;
			return;
		}
		m_iPrefWorkGroupSizeMultiple = iPrefWorkGroupSize;
	}
	
	/**
	 * Releases the native kernel and forgets the parsed signature, so parseArgs must run again
	 * before any argument is set.
	 */
	public void release() {
		m_name = null;
		m_argSet = null;
		m_args = new ArrayList<ArgInfo>();
		if (m_kernel != null) {
			m_kernel.release();
			m_kernel = null;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sOut =new StringBuilder(100);
		sOut.append(m_name + "(");
		for (int i=0; i < m_args.size(); ++i) {
			sOut.append(m_args.get(i).toString());
			if (i == m_args.size()-1) {
				sOut.append(")");
				continue;
			}
			sOut.append(", ");
		}
		
		return sOut.toString();
	}

	/**
	 * Parses a comma-separated argument list, for example "__global const float4* data" gives
	 * words [__global, const, float4*, data]: the name is data, the scope GLOBAL, const is set,
	 * the digits give tuple 4, and "float*" then has its star stripped and is retried as "float".
	 * Returns whether a kernel named sName was found in kernelsToFind.
	 */
	public boolean parseArgs(String sInput, String sName, Map<String,CLKernel> kernelsToFind) {
		String[] args = sInput.split(",");
		m_name        = sName;
		boolean bFound= false;
		
		for (int argIndex = 0; argIndex < args.length; ++argIndex) {
			String[] words = args[argIndex].replaceAll("(^\\s+|\\s+$)", "").split("\\s+");
			
			ArgInfo aInfo = new ArgInfo();
			// The last word is always taken as the argument name; a star glued to it, as in
			// "*data", marks a pointer.
			aInfo.m_name  = words[words.length-1];
			
			if (aInfo.m_name.contains("*")) {
				aInfo.m_name = aInfo.m_name.replace("*","");
				aInfo.m_isVect = true;
			}

			for (int wordIndex = 0; wordIndex < words.length-1; ++wordIndex) {
				// remove all numbers & set m_tuple
				String sTuple = words[wordIndex].replaceAll("[^0-9]+", "");
				if (! sTuple.isEmpty()) {
					// Any digits in a word become the tuple width, so "int2" gives 2 and the word
					// is left as "int" for the type match.
					aInfo.m_tuple = (short) Integer.parseInt(sTuple);
					words[wordIndex] = words[wordIndex].replaceAll("[0-9]+", "");
				}
				
				int iFound = 0;
				for (CLType type : CLType.values()) {
					if (words[wordIndex].equals(type.getName())) {
						aInfo.m_type = type;
						++iFound;
						// The word after the struct type word is the struct's own name and is
						// consumed without being checked.
						if (type == CLType.CL_STRUCT) { ++wordIndex; } // skip the struct's name
						break;
					}
				}
				// A word that matched a type needs no scope or qualifier handling.
				if (iFound > 0) { continue; }
				
				switch (words[wordIndex]) {
				  case "__local":  case "local": aInfo.m_scope = CLScope.LOCAL;    break;
				  case "constant": case "__constant": aInfo.m_scope = CLScope.CONSTANT; break;
				  case "__private":	case "private":  aInfo.m_scope = CLScope.PRIVATE;  break;
				  case "__global": case "global": aInfo.m_scope = CLScope.GLOBAL;   break;
				  case "const":    aInfo.m_isConst = true; break;
				  case "*":        aInfo.m_isVect = true;  break;
				  default:
				    if (words[wordIndex].contains("*")) {
				      aInfo.m_isVect = true;
				      words[wordIndex] = words[wordIndex].replaceAll("\\*", "");
				      --wordIndex; // re-process the new token
				      break;
				    } else if (aInfo.m_type == CLType.CL_VOID) {
				      String strTemp = String.format(
				          "%nRv parseArgs Warning: kernel '%s' argument[%d] unknown token: %s",
				          sName, argIndex, words[wordIndex]);
				      if (aInfo.m_tuple > 1) { strTemp += String.format("%d", aInfo.m_tuple); }
				      Rvlog.logger.error(strTemp);
				      break;
				    }
				    
				    Rvlog.logger.error(String.format("%nError: kernel '%s' argument[%d] unknown token: '%s'",
				        sName, argIndex, words[wordIndex]));
				    break;
				}
			}

			// Arguments are appended in source order, so an index into m_args is the kernel
			// argument index.
			m_args.add(aInfo);
		}
		
		// look through all kernels found in the .cl file to find the corresponding entry point 
		Iterator<Map.Entry<String,CLKernel>> it = kernelsToFind.entrySet().iterator();
	    while (it.hasNext()) {
	    	Map.Entry<String,CLKernel> pair = it.next();
	        // The first entry whose key equals the parsed name supplies the kernel; if none
	        // matches, m_kernel and m_argSet keep their previous values and false is returned.
	        if (pair.getKey().equals(m_name)) {
	        	m_kernel = pair.getValue();
	        	m_argSet = new boolean[m_kernel.numArgs];
	        	it.remove(); // avoids a ConcurrentModificationException
	        	bFound = true;
	        	break;
	        }
	    }

		return bFound;
	}
	
	/**
	 * Thrown by checkArg, runKernel and the buffer setArg when an argument cannot be accepted.
	 */
	class InvalidKernelArgException extends Exception {
		public InvalidKernelArgException(String message) {
			super(message);
		}
	}
	
	/**
	 * Wraps any exception raised while enqueuing the kernel.
	 */
	class KernelQueueException extends Exception {
		public KernelQueueException(String message) {
			super(message);
		}
	}
	
	/** These are used similarly to CLKernel's setArg's, for convenience & checking,
	 *    which are then used with #runKernel to place them onto the OpenCL command queue. */
	public RvKernel putArg(short  value) throws InvalidKernelArgException {
		// Index -1 makes setArg and checkArg use the kernel's current position, so putArg calls
		// fill arguments in order.
		return setArg(-1, value);
	}

	public RvKernel putArg(int    value) throws InvalidKernelArgException {
		return setArg(-1, value);
	}

	public RvKernel putArg(long   value) throws InvalidKernelArgException {
		return setArg(-1, value);
	}

	public RvKernel putArg(float  value) throws InvalidKernelArgException {
		return setArg(-1, value);
	}
	
	public RvKernel putArg(double value) throws InvalidKernelArgException {
		return setArg(-1, value);
	}
	
	public RvKernel putArg(RvBuffer<?> values) throws InvalidKernelArgException {
		return setArg(-1, values);
	}
	
	public RvKernel setArg(int index, short value) throws InvalidKernelArgException {
		// Scalars must match a private, non-const, non-pointer argument with tuple width 1.
		checkArg(index, CLScope.PRIVATE, false, CLType.CL_SHORT, 1, false);

		if (index < 0) {
			// A negative index goes through putArg, which advances the kernel's position; a
			// non-negative index sets that slot directly.
			m_kernel.putArg(value);
		} else {
			m_kernel.setArg(index, value);
		}
		return this;
	}

	public RvKernel setArg(int index, int value) throws InvalidKernelArgException {
		checkArg(index, CLScope.PRIVATE, false, CLType.CL_INT, 1, false);

		if (index < 0) {
			m_kernel.putArg(value);
		} else {
			m_kernel.setArg(index, value);
		}
		return this;
	}

	public RvKernel setArg(int index, long value) throws InvalidKernelArgException {
		checkArg(index, CLScope.PRIVATE, false, CLType.CL_LONG, 1, false);

		if (index < 0) {
			m_kernel.putArg(value);
		} else {
			m_kernel.setArg(index, value);
		}
		return this;
	}

	public RvKernel setArg(int index, float value) throws InvalidKernelArgException {
		checkArg(index, CLScope.PRIVATE, false, CLType.CL_FLOAT, 1, false);

		if (index < 0) {
			m_kernel.putArg(value);
		} else {
			m_kernel.setArg(index, value);
		}
		return this;
	}

	public RvKernel setArg(int index, double value) throws InvalidKernelArgException {
		checkArg(index, CLScope.PRIVATE, false, CLType.CL_DOUBLE, 1, false);

		if (index < 0) {
			m_kernel.putArg(value);
		} else {
			m_kernel.setArg(index, value);
		}
		return this;
	}

	public <T extends Buffer> RvKernel setArg(int index, RvBuffer<T> buffer) throws InvalidKernelArgException {
		if (buffer == null) {
			throw new InvalidKernelArgException(String.format("null buffer at index %d",  position()));
		}
		T buff = buffer.getBuffer();
		if (buff == null) {
			throw new InvalidKernelArgException("CLBuffer has no buffer.");
		}
		Class<?> theClass = buff.getClass();
		CLType type = buffer.getType();
		if (type == null) {
			throw new InvalidKernelArgException("RvBuffer has no type!");
		}
		// Climbs the superclass chain until it reaches the NIO class tied to the buffer's CLType,
		// or runs past the top and ends at null.
		while (theClass != type.getBufferClass() && theClass != null) {
			theClass = theClass.getSuperclass();
		}
		if (theClass == null) {
			// buffer class differs from the CL type: the total byte size must fit whole CL elements
			int realIndex = index < 0 ? position() : index;
			ArgInfo arg = m_args.get(realIndex);
			// A buffer of another class is accepted only if its total byte count divides into
			// whole elements: 64 one-byte elements fit an argument whose getByteSize() is 16, but
			// 60 do not.
			if (buffer.getElementSize() * buffer.getBuffer().capacity() % arg.getByteSize() != 0) {
				String tuplBytes = "";
				if (arg.m_type != CLType.CL_STRUCT) {
					tuplBytes = String.format(" (%d byte tuple)", arg.getByteSize());
				}
				String strMess = String.format("setArg[%d] casting CLBuffer each element (%d bytes) to CL '%s'%s.",
						realIndex, buffer.getElementSize(), arg.toString(), tuplBytes);
				throw new InvalidKernelArgException(strMess);
			}
		}

		// A released buffer is logged and skipped; its slot is neither marked nor passed to the
		// kernel.
		if (buffer.isReleased()) {
			Rvlog.logger.error("putArg/setArg called on a released resource at index " + position() + " !");
			return this;
		}
		
		// Buffers always target a global pointer argument; a read-only CL buffer counts as const,
		// which lets it match a __constant argument.
		checkArg(index, CLScope.GLOBAL, buffer.getCLBuffer().isReadOnly(),
				 type, buffer.getTupleOCL(), true);

		if (index < 0)  { m_kernel.putArg(buffer.getCLBuffer()); }
		else            { m_kernel.setArg(index, buffer.getCLBuffer()); }
			
		return this;
	}
	
	/**
	 * Reserves local memory: sz elements times the parsed element byte size, so 64 elements of a
	 * 4-byte type request 256 bytes.
	 */
	public RvKernel setNullArg(int index, int sz) throws InvalidKernelArgException {
		// sz is in # elements, not bytes
		
		checkArg(index, CLScope.LOCAL, false, null, 0, false);

		if (index < 0) {
			// The position is read before putNullArg advances it, so it is the same index checkArg
			// just marked.
			m_kernel.putNullArg(sz * m_args.get(m_kernel.position()).getByteSize());
		} else {
			m_kernel.setNullArg(index, sz * m_args.get(index).getByteSize());
		}
		return this;
	}

	public RvKernel putNullArg(int sz) throws InvalidKernelArgException {
		// passes local working memory of sz elements to the kernel
		
		setNullArg(-1, sz);
		return this;
	}
	
	/**
	 * Validates one argument against the parsed signature and, only when every check passes, marks
	 * it as set; any failure throws and leaves the flag clear.
	 */
	public void checkArg(int index, CLScope scope, boolean isConst, CLType type, int tuple, boolean isVect)
	  throws InvalidKernelArgException {
		
		if (index < 0) { index = m_kernel.position(); }
		
		if (index >= m_args.size()) {
			throw new InvalidKernelArgException(
				String.format("Argument index %d out of bounds for kernel %s: size=%d",
					index, m_name, m_args.size()));
		}
		ArgInfo arg = m_args.get(index);
		// Each argument may be set once per launch; setting it again needs rewind() first.
		if (m_argSet[index]) {
			throw new InvalidKernelArgException(
				String.format("Argument of kernel %s[%d] has already been set! Call rewind()?",
						m_name, index));
		}
		// Scope is tested first, then const only when the scope agrees. Type is always tested,
		// and tuple and vector only when the type agrees.
		if (! (arg.m_scope == scope)) {
			if (scope == CLScope.GLOBAL && isConst && arg.m_scope == CLScope.CONSTANT) {
				// ok: a read-only global buffer may be passed as __constant
			} else {
				throw new InvalidKernelArgException(
					String.format("Scope mismatch in kernel %s[%d]: %s, %s.",
							m_name, index, CLScopeNames[scope.ordinal()],
							CLScopeNames[arg.m_scope.ordinal()]));
			}
		} else if (arg.m_isConst != isConst) {
			// A const kernel argument accepts a writable buffer; only a read-only buffer given to
			// a non-const argument is rejected.
			if (isConst) {
				throw new InvalidKernelArgException(
					String.format("Const=%b mismatch in kernel %s[%d].", isVect, m_name, index));
			}
		}
		// With a null type no type check is made, and the tuple and pointer checks are also
		// skipped.
		if (arg.m_type != type) {
			if (! (type == null))	{
				throw new InvalidKernelArgException(
					String.format("Type mismatch in OpenCL kernel %s[%d]: Java specified CLType.CL%s,"
								  + " but *.cl file has '%s'.",
							m_name, index, type.getName(), arg.toString()));
			}
		} else {
			// A tuple of 0 or a struct argument skips the width check.
			if (tuple != 0 && arg.m_tuple != tuple && ! (arg.m_type == CLType.CL_STRUCT)) {
				throw new InvalidKernelArgException(
					String.format("Tuple mismatch in kernel %s[%d]: %s, '%s'.",
						m_name, index, tuple, arg.toString())
				);
			}
			if (arg.m_isVect != isVect) {
				throw new InvalidKernelArgException(String.format("Vector/scalar mismatch in kernel %s[%d].",
						m_name, index));
			}
		}
		
		m_argSet[index] = true;
	}
	
	/**
	 * Clears every flag and resets the kernel's position, so the next putArg fills argument 0
	 * again.
	 */
	public void rewind() {
		for (int i=0; i < m_argSet.length; ++i) {
			m_argSet[i] = false;
		}
		m_kernel.rewind();
	}

	public RvKernel runKernel(int iStart, int iEnd, int iGroupSize, boolean bBlocking) 
			throws Exception {
		if ( ! ready() ) {
			throw new InvalidKernelArgException(
				String.format("Not all %d arguments have been set for kernel %s.",
							  m_kernel.numArgs, m_name));
		}
		// The range length must divide by the group size: 0 to 1000 with groups of 64 leaves 40
		// over and throws; a group size of 0 skips this check.
		if (iGroupSize != 0 && (iEnd - iStart) % iGroupSize != 0) {
			throw new InvalidKernelArgException(
				String.format("Workitems not evenly divisible by workgroup size! (%d-%d) / %d",
					iEnd, iStart, iGroupSize));
		}

		try {
			// iStart, iEnd and iGroupSize are passed in that order as offset, global size and
			// local size.
			m_queue.put1DRangeKernel(m_kernel, iStart, iEnd, iGroupSize);
		} catch (Exception e) {
			Rvlog.toString(e);
			throw new KernelQueueException("Queue failed of kernel " + m_kernel.toString());
		}
		// Blocking waits for the whole queue, so earlier commands on it also complete.
		if (bBlocking) { finish(); }

		return this;
	}
	
	public RvKernel runKernel(int iStart, int iEnd, int iGroupSize) throws Exception {
		return runKernel(iStart, iEnd, iGroupSize, true);
	}
	
	public void finish() { m_queue.finish(); }

	public ByteBuffer getWorkGroupInfo(CLDevice device, int flag, long paramValueByteLen) {
		CL cl = device.getContext().getCL();

		// Three size_t-wide slots: 12 bytes on a 32-bit platform, 24 on a 64-bit one.
		int iLen = (Platform.is32Bit() ? 4 : 8) * 3; // three 32/64-bit values
		ByteBuffer buffer = Buffers.newDirectByteBuffer(iLen);
		// Writes values at the platform's size_t width, used only to fill the fallback result.
		Consumer<Integer> debugPutter = Platform.is32Bit() 
			? (Consumer<Integer>) buffer::putInt 
			: (Consumer<Integer>) buffer::putLong;

		int ret = cl.clGetKernelWorkGroupInfo(m_kernel.ID, device.ID, flag, iLen, buffer, null);
		buffer.rewind();
		
		// On a failed query the buffer is refilled with 16, 0, 0 and rewound, so callers read 16
		// instead of an error.
		if (ret != 0) {
			debugPutter.accept(16);
			debugPutter.accept(0);
			debugPutter.accept(0);
			buffer.rewind();
		}

		return buffer;
	}

	// determines the preferred work group size multiple and the max work group size
	public void detLimits(CLDevice device) {
		ByteBuffer paramValue = getWorkGroupInfo(device, CL.CL_KERNEL_PREFERRED_WORK_GROUP_SIZE_MULTIPLE, 8);
		// The first 8 bytes are read as a long; after a failed query this gives 16, and a value of
		// 0 falls back to 32.
		int val = (paramValue != null ? (int) paramValue.getLong(0) : 0);
		setPrefWorkGroupSize(val);

		paramValue = getWorkGroupInfo(device, CL.CL_KERNEL_WORK_GROUP_SIZE, 8);
		val = (paramValue != null ? (int) paramValue.getLong(0) : 0);
		// The maximum group size is stored as returned, with no fallback for zero.
		m_iMaxWorkGroupSize = val;
	}
	
}
