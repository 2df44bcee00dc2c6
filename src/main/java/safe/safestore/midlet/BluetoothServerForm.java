package safe.safestore.midlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import safe.safestore.SafeStoreImpExp;
import unnamed.Logger;

// Server Bluetooth SPP: attende una connessione, riceve i dati tramite ReadThread
// e, se richiesto, importa l'XML ricevuto.
public final class BluetoothServerForm extends Form implements CommandListener {
	private SafeStoreMidlet midlet;

	// MIDP GUI items
	private StringItem confirmItem = null;
	private Command okCommand;
	private Command stopCommand;
	private Command backCommand;
	private Gauge progressGauge; 

	// boolean field used to stop the main-loop
	private volatile boolean stopRequested = false;	
	private byte[] receivedData;
	private volatile boolean importPending = false;
	// A string containing only hex-digits. This is the Service UUID
	// for the service that the server makes available.
	private String serviceUuid = new UUID("1101",true).toString();

	protected int endMarker = 255;
	
	private StreamConnectionNotifier serverNotifier;

	
	public BluetoothServerForm(SafeStoreMidlet midlet) {
		super("SafeStore Bluetooth Server");
		this.midlet = midlet;
		initScreen();
	}

	public final void initScreen() {
		try {
			deleteAll();
			removeCommand(okCommand);
			removeCommand(backCommand);
		} catch (Exception e) {}

		if (progressGauge!=null)
			progressGauge.setLabel("");
		confirmItem = new StringItem("", Messages.getMessage("RecvConfirm"));
		this.append(confirmItem);

		okCommand = new Command(Messages.getMessage("Ok"), Command.SCREEN, 1);
		backCommand = new Command(Messages.getMessage("Back"), Command.EXIT, 1);

		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	/**
	 * The OK-command starts the server; the BACK-command exits from the MIDlet
	 * when the server was started, otherwise it returns to the main list.
	 * The Stop-command ends the server loop.
	 */	
	public final void commandAction(Command c, Displayable d) {
		Logger.debug("FormRecv.commandAction.ingresso");
		if (c == backCommand) {
			if(serverNotifier!=null) {
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
			} else {
				Display.getDisplay(midlet).setCurrent(midlet.mainList);
			}
		}
		if (c == okCommand) {			
			this.removeCommand(okCommand);
            new Thread() { public void run() { startServer(); } }.start();
		}
        if (c == stopCommand) {
            stopRequested =true;  
        }
		Logger.debug("FormRecv.commandAction.uscita");
	}
    
    /**
     * Rende il dispositivo rilevabile, apre il servizio SPP ed esegue il ciclo del server.
     */
    private void startServer() {
        Logger.debug("FormRecv.startServer.ingresso");
        progressGauge = new Gauge("",false,100,1);
        stopCommand = new Command("Stop", Command.SCREEN, 1);
        stopRequested = false;
        importPending = false;
        deleteAll();
        append(progressGauge);
        try {
			removeCommand(stopCommand);
	    } catch (Exception e) {}
 		addCommand(stopCommand);
		setCommandListener(this);
		try {
			Logger.debug("FormRecv.startServer.ciclo");

            // Imposta il device Bluetooth in modalità discovery (GIAC)
            LocalDevice localDev = LocalDevice.getLocalDevice();
            localDev.setDiscoverable(DiscoveryAgent.GIAC);
	    	// Create a server connection, and accept connections.
	    	String connURL = "btspp://localhost:" + serviceUuid+";name=SafeStoreCOMM;authenticate=true;encrypt=true";   
	    	setStatus(Messages.getMessage("ServerURI"), connURL);
	    	serverNotifier = (StreamConnectionNotifier) Connector.open(connURL);
	    	runServerLoop(serverNotifier);
	    } catch (Throwable e) {
 			showError("startServer",e);
		} 
        Logger.debug("FormRecv.startServer.uscita");
	}
	
	/**
	 * Accetta connessioni finché non viene richiesto lo stop e, a fine sessione,
	 * importa i dati ricevuti.
	 * @param notifier StreamConnectionNotifier
	 * @throws Exception
	 */
		private void runServerLoop(StreamConnectionNotifier notifier) throws Exception {
			Logger.debug("FormRecv.serverLoop.ingresso");
			OutputStream out = null ;
			InputStream in = null;
			try {	   
				// Accept and open a server connection
				while (!stopRequested) {
					setStatus(Messages.getMessage("WaitingConnection"), "");
					StreamConnection conn = (StreamConnection)notifier.acceptAndOpen();
				
					Logger.debug("FormRecv.handleConnection.ingresso");
					out = conn.openOutputStream();
					in = conn.openInputStream();
					Logger.debug("FormRecv.startReadThread.ingresso");
		            new ReadThread(this, in,out).start();
		            Logger.debug("FormRecv.startReadThread.uscita");
					try {	
						// Attende la richiesta di stop
						while (!stopRequested) {
							Thread.sleep(1000);
						}
					} catch (Exception exx) {
						showError("handleConnection",exx);
					} finally {
						if (conn!=null) {
							try {
								setStatus(Messages.getMessage("ConnectionClosing"), "");
								conn.close();
								setStatus(Messages.getMessage("ConnectionClosed"), "");
							} catch (IOException e) {
								showError("handleConnection conn=null",e);
							}
						}
						if (importPending) {
							try {
								setStatus(Messages.getMessage("Importing"), "");
								SafeStoreImpExp imp = null;
								String xmlSerialized=new String(receivedData);
								imp = new SafeStoreImpExp(midlet);
								deleteAll();
								removeCommand(stopCommand);
								progressGauge = new Gauge(Messages.getMessage("Importing"),false,Gauge.INDEFINITE,Gauge.INCREMENTAL_IDLE);
								append(progressGauge);
								Display. getDisplay(midlet).setCurrentItem(progressGauge);
								imp.setGauge(progressGauge);
								String retVal = imp.importXml(xmlSerialized);
								Logger.debug(retVal);
								setStatus(Messages.getMessage("ImportFinish"), "");
								progressGauge.setLabel(Messages.getMessage("ImportFinish"));
							} catch (Exception ex) {
								Logger.exception("Importing XML",ex);
								showError("Importing XML",ex);
							}
							
						}
					}
					Logger.debug("FormRecv.handleConnection.uscita");
				} 
			} catch (Exception e) {
				showError("serverLoop",e);
				throw new Exception("serverLoop");   
			} finally {
				// Il servizio viene chiuso a fine ciclo, Ok lo apre di nuovo
				try {
					notifier.close();
				} catch (IOException e) {}
			}
			addCommand(okCommand); 
			Logger.debug("FormRecv.serverLoop.uscita");
		}
	
	/** 
     * Shows the exception in the form and logs it.
     * @param title a title for the exception.
     * @param ex the exception.
     */    
	private void showError(String title,Throwable ex) {
		String msgBuffer = title+ " " + ex.toString();
		append(msgBuffer);		
		Logger.error(msgBuffer);
	}
	
    private synchronized void setStatus(String txt, String status) {  
            progressGauge.setLabel(txt+" "+status);
            Logger.debug(txt+" "+status);
    }

    static Gauge getProgressGauge(BluetoothServerForm form) {
		return form.progressGauge;
	}

	static byte[] setReceivedData(BluetoothServerForm form, byte[] data) {
		return form.receivedData=data;
	}

	static byte[] getReceivedData(BluetoothServerForm form) {
		return form.receivedData;
	}

	static void updateStatus(BluetoothServerForm form, String title,String msgBuffer) {
		form.setStatus(title, msgBuffer);
	}

	static boolean enableImport(BluetoothServerForm form, boolean b) {
		return form.importPending=true;
	}

	static boolean requestStop(BluetoothServerForm form, boolean b) {
		return form.stopRequested=true;
	}

	static void reportError(BluetoothServerForm form, String string, Throwable t) {
		form.showError(string,t);
	}
    
}//
