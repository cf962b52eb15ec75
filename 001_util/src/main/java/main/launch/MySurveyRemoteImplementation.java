/*
 * Lets only one running instance receive launch parameters, using RMI on a fixed loopback port.
 * connect() looks for an existing registry binding. If it finds one, it links that stub and
 * returns true, so later calls are relayed to the earlier instance. Otherwise it creates the
 * registry, exports and binds this object, and returns false. call() forwards to a linked stub;
 * when this object is the server or nothing is linked, it hands the arguments to the core, so
 * link(core) must be set first. unlink() removes the binding only when this object is the server.
 */
package main.launch;

import com.mysurvey.rv3d.main.launch.MySurveyViewerRemote;

import java.awt.Component;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

import javax.swing.JOptionPane;

import main.MySurvey_Core;

import util.logging.Rvlog;

public class MySurveyRemoteImplementation implements MySurveyViewerRemote {

	/**
	 * Both the registry and this object listen on this port, and a port held by a stuck process
	 * ends the program through the ExportException branch.
	 */
	static final int	PORT				= 63987;

	private static final String	REMOTE_ID			= "MYSURVEY-REMOTE-ID";

	private MySurveyViewerRemote		m_remote;
	private MySurvey_Core	m_core;

	@Override
	public boolean call(Map<String, String> args) throws RemoteException {
		// A stub to an earlier instance takes precedence, and when m_remote is this object or
		// unset, the core handles the call.
		if (this.m_remote != null && this.m_remote != this) {
			return this.m_remote.call(args);
		}
		if (this.m_core != null) {
			Rvlog.logger.info("accepting new params from other launch instance : ");
			return this.m_core.AcceptParams(args);
		} else {
			// Without a linked core the parameters are refused.
			return false;
		}

	}

	public void link(MySurvey_Core core) {
		this.m_core = core;
	}

	@Override
	public boolean link(MySurveyViewerRemote remote) throws RemoteException {
		this.m_remote = remote;
		return true;
	}

	public boolean connect() {
		try {
			// The stub handed to a later launch names the loopback address, the only one the
			// registry and the object listen on.
			System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostAddress());
			// getRegistry makes no network call, so a connection failure first shows up at
			// reg.list(), where it is treated as no binding.
			Registry reg = LocateRegistry.getRegistry("localhost", PORT);
			System.out.println("Server recuperation OK");

			MySurveyViewerRemote stub = null;
			boolean isBound = false;
			if (reg != null) {
				String[] binds = new String[0];
				System.out.println("listener seems attached, calling...");
				try {
					binds = reg.list();
				} catch (RemoteException e) {
					//We'll just consider that if it can't be scanned, it's not bound.
				}
				for (String bind : binds) {
					if (bind.equals(REMOTE_ID)) {
						isBound = true;
						break;
					}
				}

			}
			if (isBound) {
				// try to relay to registered server.
				stub = (MySurveyViewerRemote) reg.lookup(REMOTE_ID);
				if (stub != null) {
					System.out.println("found exported stub : " + stub);
					this.link(stub);
				}
				// Returning true tells the caller that another instance already serves the
				// registry.
				return true;
			}
			RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
			reg = LocateRegistry.createRegistry(PORT, null, loopback);
			// The object is exported on the same port as the registry, so both use the same fixed
			// port, reachable from this machine only.
			stub = (MySurveyViewerRemote) UnicastRemoteObject.exportObject(this, PORT, null, loopback);
			reg.bind(REMOTE_ID, stub);
			// Marking itself as the remote makes call() use the core and lets unlink() know that
			// this instance holds the binding.
			this.m_remote = this;
			return false;
		} catch (AccessException e) {
			System.err.println("Access exception: ");
			System.err.println(Rvlog.toString(e));
		} catch (ExportException e) {
			// A BindException cause means the fixed port is taken although no binding was found,
			// so the program exits with status 1.
			if (e.getCause() instanceof BindException) {
				//Already in use
				System.err.println("already in use" + e.getMessage());
				Component parentComponent = this.m_core != null ? this.m_core.getFrame() : null;
				JOptionPane.showMessageDialog(parentComponent, "It seems Another MySurvey was open before and it failed to exit properly. please open task manager and kill any MySurvey.exe or javaw.exe task that is running");
				System.exit(1);
			} else {
				System.err.println("Server export exception: " + e.getMessage());
				System.err.println(Rvlog.toString(e));
			}
		} catch (RemoteException e) {
			System.err.println("Server exception: " + e.getMessage());
			System.err.println(Rvlog.toString(e));
		} catch (NotBoundException e) {
			System.err.println("Server Not boundB exception:");
			System.err.println(Rvlog.toString(e));
		} catch (Exception e) {
			System.err.println("Other exception: ");
			System.err.println(Rvlog.toString(e));
		}

		// Every other failure returns false, the same result as becoming the server.
		return false;
	}

	public void unlink() {
		if (this.m_remote == this) {
			try {
				Registry reg = LocateRegistry.getRegistry("localhost", PORT);
				reg.unbind(REMOTE_ID);
			} catch (RemoteException | NotBoundException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}

		}

	}

}
