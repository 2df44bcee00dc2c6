/*
 * Sends the SafeStore database, exported as XML, to another device over the Bluetooth serial port
 * profile. The OK command exports the XML and starts a general inquiry. deviceDiscovered collects
 * devices into foundDevices, and inquiryCompleted turns them into a selection list handled by a
 * DeviceCommandListener. startServiceSearch looks for the 0x1101 service on the chosen device, and
 * servicesDiscovered starts a SendXmlThread for the first connection URL it gets. The static
 * helpers at the end let other classes in the package read and drive this form's private state.
 */
package safe.safestore.midlet;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import safe.safestore.SafeStoreImpExp;
import unnamed.Logger;

public final class BluetoothClientForm extends Form implements DiscoveryListener,CommandListener {
	private SafeStoreMidlet midlet;
	
	// MIDP GUI items
	private StringItem statusItem = null;
	private Command okCommand;
	private Command backCommand;
	private String exportedXml = null;
	private Gauge progressGauge; 
	
	private UUID serviceUuid = new UUID(0x1101); // SerialPortProfile uuid=0x1101
	private int inquiryAccess=DiscoveryAgent.GIAC;
	private int retryCount=0;
	protected int endMarker = 255;
	
    protected Vector foundDevices=new Vector();
    /**
     * Set when a SendXmlThread is started and cleared on each OK. It lets only one send start,
     * however many service records arrive.
     */
    private boolean sending=false;
    
    
  	public BluetoothClientForm(SafeStoreMidlet midlet) {
		super("SafeStore Bluetooth Client");
        this.midlet=midlet;
		initScreen();
	}
    
    public final void initScreen() {
		try {
			// On the first call the commands are still null. Any exception from clearing is
			// swallowed, so the screen is rebuilt either way.
			deleteAll();
			removeCommand(okCommand);
			removeCommand(backCommand);
		} catch (Exception z) {}

		
		// progressGauge stays null until the first OK, so its label is reset only on later
		// rebuilds.
		if (progressGauge!=null)
			progressGauge.setLabel("");
		statusItem=new StringItem("", Messages.getMessage("SendConfirm"));
		this.append(statusItem);
		
	    okCommand=new Command(Messages.getMessage("Ok"),Command.OK,1);
		addCommand(okCommand);
		backCommand = new Command(Messages.getMessage("Back"), Command.BACK, 1);
	    addCommand(backCommand);
	    setCommandListener(this);
	}
    
	/**
	 * The OK-command exports the database as XML and starts the device inquiry,
	 * the BACK-command returns to the main list.
	 */    
	public final void commandAction(Command c, Displayable d) {
        Logger.debug("FormSend.commandAction.ingresso");
		if( c == backCommand) {
	    	Display. getDisplay(midlet).setCurrent(midlet.mainList);	
		}
		
		if( c == okCommand){
			try {	
				// Cleared so that this new run can start a send again.
				sending = false;
				deleteAll();
				removeCommand(okCommand);
				removeCommand(backCommand);
				// setStatus writes into this gauge's label, so it must exist before the inquiry
				// callbacks arrive.
				progressGauge = new Gauge(Messages.getMessage("CreatingXML"),false,Gauge.INDEFINITE,Gauge.INCREMENTAL_IDLE);
				this.append(progressGauge);
				Display. getDisplay(midlet).setCurrentItem(progressGauge);
				SafeStoreImpExp imp = new SafeStoreImpExp(midlet);
		    	imp.setForm(this);
		    	imp.setGauge(progressGauge);		
		    	exportedXml = imp.createXml();
				// An empty export skips the inquiry. statusItem, removed by deleteAll above, is
				// appended again with the empty-database message, and both commands are restored.
				if (exportedXml==null || exportedXml.length()==0) {
					statusItem.setText(statusItem.getText()+new Character('\n')+Messages.getMessage("DatabaseVuoto"));
					this.append(statusItem);
					addCommand(okCommand);
					addCommand(backCommand);
					return;
				}
				showInfoScreen();
				try {	
					Logger.debug("FormSend.startDeviceInquiry.ingresso");
					try {
						setStatus(Messages.getMessage("SerchingDevice"), "");
						// Cleared so that the selection list shows only devices from this inquiry.
						foundDevices.removeAllElements();
						 // startInquiry returns at once. Results come back through
						 // deviceDiscovered and inquiryCompleted on this listener.
						 getDiscoveryAgent().startInquiry(inquiryAccess, this);
					} catch (Exception ex) {
						showError("startDeviceInquiry",ex);
					}
					Logger.debug("FormSend.startDeviceInquiry.uscita");
				} catch (Throwable e) {
					showError("commandAction",e);
				}
			} catch (Exception e) {
				showError("Error",e);
			}
		}
        Logger.debug("FormSend.commandAction.uscita");
	}
	
    
    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        Logger.debug("FormSend.deviceDiscovered.ingresso");
        setStatus(Messages.getMessage("DeviceFound"), describeDevice(btDevice));
        foundDevices.addElement(btDevice);
        Logger.debug("FormSend.deviceDiscovered.uscita");
    }
    
    
	
	public final void serviceSearchCompleted(int transID, int respCode) {
        Logger.debug("FormSend.serviceSearchCompleted.ingresso");
		String msg=null;
        // Any response code outside these five leaves msg null, which string concatenation shows
        // as "null" in the label.
        switch (respCode) {
	        case DiscoveryListener.SERVICE_SEARCH_COMPLETED: msg = Messages.getMessage("Bt_ServiceSearchCompleted"); break;
	        case DiscoveryListener.SERVICE_SEARCH_TERMINATED: msg = Messages.getMessage("Bt_ServiceSearchTerminated"); break;
	        case DiscoveryListener.SERVICE_SEARCH_ERROR: msg = Messages.getMessage("Bt_ServiceSearchError"); break;
	        case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS: msg = Messages.getMessage("Bt_ServiceSearchNoRecords"); break;
		    case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE: msg = Messages.getMessage("Bt_ServiceSearchDeviceNotReacharble");break;
        }
        setStatus(Messages.getMessage("ServiceSearchingDone"), msg);
        Logger.debug("FormSend.serviceSearchCompleted.uscita");
    }
	

	public final void inquiryCompleted(int discType) {
        Logger.debug("FormSend.inquiryCompleted.ingresso");
        setStatus(Messages.getMessage("SearchDone"), "");
        makeDeviceSelectionGUI();
        Logger.debug("FormSend.inquiryCompleted.uscita");
    }
	
	/**
	 * This is the callback telling us services found on a remote device.
     * For each service record found, the first usable connection URL starts
     * a SendXmlThread that sends the exported XML; further records are ignored
     * while a send is in progress.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord [] servRecord) {
        Logger.debug("FormSend.servicesDiscovered.ingresso");
		String connect=null;
		setStatus(Messages.getMessage("ServicesFound"), Integer.toString(servRecord.length));
		for (int i=0; i<servRecord.length; i++) {
			ServiceRecord rec = servRecord[i];
			RemoteDevice btDevice=rec.getHostDevice();
			String name=btDevice.getBluetoothAddress();
	        Logger.debug("name="+name);
			// Asks for an authenticated and encrypted link, without requiring this device to be
			// master.
			connect = rec.getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
			Logger.debug("FormSend.handleConnection.ingresso");
	        // The loop keeps going over every record. Once sending is true, later records are only
	        // logged, and records without a URL are skipped.
	        if (sending) 
	            Logger.debug("Invio gi\u00e0 in corso ulteriore handleConnection annullato");
	        else if (connect==null) {
	    		Logger.debug("FormSend.handleConnection.Url=null");
			} else {
	            sending=true;
		        new SendXmlThread(this,connect).start();
				Logger.debug("FormSend.handleConnection.uscita");
			}
		}
		Logger.debug("FormSend.servicesDiscovered.uscita");
	}

    /**
	 * This method shows this Form as the status area of the bluetooth client
     * discovery process.
	 */
	private void showInfoScreen() {
        Logger.debug("FormSend.makeInformationAreaGUI.ingresso");
		
		this.removeCommand(backCommand);
		
		this.backCommand = new Command(Messages.getMessage("Back"), Command.BACK, 1);
		this.addCommand(backCommand);

		setCommandListener(this);
	    Display. getDisplay(midlet).setCurrent(this);
	    
	    Logger.debug("FormSend.makeInformationAreaGUI.uscita");
	}
	
	/**
	 * This method creates a simple user interface, showing a list of all the
     * devices found in the bluetooth client discovery process.
	 * Ogni device è memorizzato in foundDevices 
	 */
	private void makeDeviceSelectionGUI() {
        Logger.debug("FormSend.makeDeviceSelectionGUI.ingresso");
		// With no devices found, the else branch resets the form to the status text and OK, and
		// shows a modal alert that returns to this form.
		if (this.foundDevices.size()>=1) {
			List lst= new List(Messages.getMessage("SelezionaDispositivo"),List.IMPLICIT);
			lst.addCommand(this.okCommand);
			lst.addCommand(backCommand);
			
			for (int i = 0; i < this.foundDevices.size(); i++) {
				RemoteDevice btDev=(RemoteDevice)this.foundDevices.elementAt(i);
				lst.append(this.describeDevice(btDev),null);
			}
			// The listener gets both the form and the list, so it can act on the selected index.
			lst.setCommandListener(new DeviceCommandListener(this,lst));
			Display. getDisplay(midlet).setCurrent(lst);
		}
		else {
			Alert a = new Alert(Messages.getMessage("Error"), Messages.getMessage("NoBluetoothDevice"), null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
            this.deleteAll();
			this.append(statusItem);
            this.addCommand(this.okCommand);
			Display. getDisplay(midlet).setCurrent(a, this);
		}
        Logger.debug("FormSend.makeDeviceSelectionGUI.uscita");
	}
	
	
	
	
	/**
	 * Convenience method for easy access to the javax.bluetooth.DiscoveryAgent object.
	 * @return the DiscoveryAgent-class.
	 */    
	private static DiscoveryAgent getDiscoveryAgent() {
		try {
		    return LocalDevice.getLocalDevice().getDiscoveryAgent();
		} catch (BluetoothStateException be) {
	    	// Wraps the checked BluetoothStateException in an unchecked Error. In commandAction an
	    	// Error passes the inner Exception handler and reaches the outer Throwable handler.
	    	throw new Error(be.getMessage());
	    }
	}
	
	/**
	 * Convience-method for getting a readable string describing a RemoteDevice.
	 * @param btDevice the RemoteDevice.
	 * @return the "friendly" name and the address of the RemoteDevice.
	 */     
	private String describeDevice(RemoteDevice btDevice) {
		// For example, a device named "Phone" gives "Phone - 0x" followed by its 12-digit address.
		return getDeviceName(btDevice)+" - 0x"+btDevice.getBluetoothAddress();
	}
	
    /**
     * Convience-method for returning a friendly name of a RemoteDevice.
     * @param btDevice the RemoteDevice.
     * @return a (hopfully) readable "friendly" name for the specified RemoteDevice.
     */    
	private static String getDeviceName(RemoteDevice btDevice) {
		try {
			// Passing false lets a cached name be used without querying the remote device. A
			// failed lookup falls back to a fixed text.
			return btDevice.getFriendlyName(false);
		} catch (IOException e) {
			return "no name available";
		}
	}
	
	
	/**
	 * Shows the exception in the form and logs it.
     * @param txt a title for the exception.
     * @param t the exception.
	 */    
	private void showError(String txt,Throwable t) {
		this.append(txt+" "+t.toString()+" "+t.getMessage());
	    Logger.error(txt+" " + t.toString());
	}
    
    
    /**
     * Writes into progressGauge's label, so it works only after OK has created the gauge.
     */
    private synchronized  void setStatus(String str, String status) {  
        progressGauge.setLabel(str+" "+status);
        Logger.debug(str+" "+status);
    }
    
	/**
	 * These static helpers give package classes such as the send and selection handlers access to
	 * private fields and methods.
	 */
	static void updateStatus(BluetoothClientForm form, String title,String msgBuffer) {
		form.setStatus(title, msgBuffer);
	}

	static String getExportedXml(BluetoothClientForm form) {
		return form.exportedXml;
	}

	static void reportError(BluetoothClientForm form, String string, Throwable t) {
		form.showError(string,t);
	}

	static Command getBackCommand(BluetoothClientForm form) {
		return form.backCommand;
	}

	static StringItem getStatusItem(BluetoothClientForm form) {
		return form.statusItem;
	}

	static Command getOkCommand(BluetoothClientForm form) {
		return form.okCommand;
	}

	static SafeStoreMidlet getMidlet(BluetoothClientForm form) {
		return form.midlet;
	}

	static void showInfo(BluetoothClientForm form) {
		form.showInfoScreen();
	}

	static void startServiceSearch(BluetoothClientForm form, RemoteDevice selectedDevice) {
        Logger.debug("FormSend.startServiceSearch.ingresso");
		try {
	        form.setStatus(Messages.getMessage("SearchingProfile"), form.describeDevice(selectedDevice));
	        // A one-element UUID set, so only serial port profile records match. The null
	        // attribute set requests the default attributes. Results come back through
	        // servicesDiscovered and serviceSearchCompleted.
	        UUID [] uuidset = new UUID[1];
	        uuidset[ 0 ] = (form.serviceUuid);
	        getDiscoveryAgent().searchServices(null, uuidset, selectedDevice, form);
		} catch (Exception e) {
			form.showError("startServiceSearch",e);
		}
        Logger.debug("FormSend.startServiceSearch.uscita");
	}
    
}//
