package unnamed;

import com.mysurvey.rv3d.main.launch.MySurveyViewerRemote;

import java.net.BindException;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

import javax.swing.JOptionPane;

public class RemoteViewerRegistry implements MySurveyViewerRemote {

	private static final int registryPort = 63987;
	
	private static final String bindName;
	private MySurveyViewerRemote peer;
	private WindowController handler;

	@Override
	public boolean call(Map<String, String> params) throws RemoteException {
		if ((peer != null) && (peer != this)) {
			return peer.call(params);
		} else if (handler == null) return false;
		
		Log.Logger2.info(strings[6]);
		return handler.handle(params);
	}
	
	public void setHandler(WindowController context) {
		this.handler = context;
	}

	@Override
	public boolean link(MySurveyViewerRemote viewer) throws RemoteException {
		peer = viewer;
		return true;
	}

	public boolean connectOrHost() {
		int[] probe = ProjectLaunchFile.readProbe();
		try {
			Registry reg = LocateRegistry.getRegistry(strings[7], registryPort);
			
			MySurveyViewerRemote remote;
			boolean valid = false;
			
			System.out.println(strings[9]);
			if (reg != null) {
				String[] list = new String[0];
				System.out.println(strings[0]);
				
				try {
					list = reg.list();
				} catch (RemoteException re) { }

				// with a probe present the first entry is read without a bounds check and the scan does not stop on a match
				int k = 0;
				boolean skipBoundsCheck = probe != null;
				while (skipBoundsCheck || k < list.length) {
					skipBoundsCheck = false;
					if (list[k].equals(strings[1])) {
						valid = true;
						if (probe == null) break;
					}
					k++;
				}
			}
			if (valid) {
				
				remote = (MySurveyViewerRemote) reg.lookup(bindName);
				if (remote != null) {
					System.out.println(strings[2] + remote);
					link(remote);
				}
				return true;
				
			} else {
				
				reg = LocateRegistry.createRegistry(registryPort);
				remote = (MySurveyViewerRemote) UnicastRemoteObject.exportObject(this, registryPort);
				reg.bind(bindName, remote);
				peer = this;
				return false;
			}

		} catch (AccessException ex) {
			System.err.println(strings[5]);
			System.err.println(Log.stackTraceOf(ex));
		} catch (ExportException ee) {
			if (ee.getCause() instanceof BindException) {
				System.err.println(strings[13] + ee.getMessage());
				ManagedFrame frame = null;
				if (handler != null) frame = handler.createFrame();

				JOptionPane.showMessageDialog(frame, strings[10]);
				System.exit(1);
			} else {
				System.err.println(strings[8] + ee.getMessage());
				System.err.println(Log.stackTraceOf(ee));
			}
		} catch (RemoteException rex) {
			System.err.println(strings[3] + rex.getMessage());
			System.err.println(Log.stackTraceOf(rex));
		} catch (NotBoundException nb) {
			System.err.println(strings[12]);
			System.err.println(Log.stackTraceOf(nb));
		} catch (Exception other) {
			System.err.println(strings[11]);
			System.err.println(Log.stackTraceOf(other));
		}
		return false;
	}
	
	public void unregister() {
		if (peer == this) {
			try {
				Registry reg = LocateRegistry.getRegistry(strings[14], registryPort);
				reg.unbind(bindName);
			} catch (RemoteException | NotBoundException ne) {
				Log.Logger2.debug(Log.stackTraceOf(ne));
			}
		}
	}
	
	private static final String[] strings;
	
	// decodes the obfuscated string table
	static {
		String[] tmpStrings = new String[15];
		int stIndex = 0;
		String s = "";
		int sn = "".length();
		char cn = '#';
		int key = 77;
		boolean lastPart = false;
		int j = -1;
		while (true) {
			String part = s.substring(++j, j + cn);
			char[] ca = part.toCharArray();
			int l = 0;
			do {
				int mask;
				switch (l % 7) {
					case 0: mask = 53; break;
					case 1: mask = 15; break;
					case 2: mask = 80; break;
					case 3: mask = 106; break;
					case 4: mask = 58; break;
					case 5: mask = 101; break;
					default: mask = 13; break;
				}
				ca[l] = (char) (ca[l] ^ (key ^ mask));
				l++;
			} while (l < ca.length);
			tmpStrings[stIndex++] = new String(ca).intern();
			if ((j += cn) < sn) {
				cn = s.charAt(j);
				continue;
			}
			if (lastPart) break;
			s = "";
			sn = "".length();
			cn = '\u000e';
			key = 16;
			j = -1;
			lastPart = true;
		}
		strings = tmpStrings;
		bindName = strings[4];
	}
}
