package com.mysurvey.rv3d.main.launch;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The remote interface of a running viewer: a later launch hands its parameters to the instance already running.
 */
public interface MySurveyViewerRemote extends Remote {

	/** Passes the launch parameters to the viewer. @return true if the viewer accepted them */
	boolean call(Map<String, String> args) throws RemoteException;

	/** Links the viewer to the remote that calls are forwarded to. @return true upon success */
	boolean link(MySurveyViewerRemote remote) throws RemoteException;
}
