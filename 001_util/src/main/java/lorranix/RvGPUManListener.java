package lorranix;

import java.util.EventListener;

/**
 * Listener notified when the OpenCL context is rebuilt on a new device.
 */
public interface RvGPUManListener extends EventListener {

	/**
	 * New device selected in OpenCL, the OpenCL context was re-created.
	 * <p>
	 * Since GPU Buffers were destroyed when OpenCL context was destroyed,
	 * any previously generated buffer is now invalid. Listener should force
	 * a re-generation of buffers to continue using OpenCL/GPU.
	 */
	void onNewDeviceSelected();
	
}
