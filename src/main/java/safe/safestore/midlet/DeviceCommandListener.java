package safe.safestore.midlet;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.Logger;

/** classe listener di UI di selezione del servizio */
final class DeviceCommandListener implements CommandListener {
	//
	// Attributi
	//
	// oggetto parent 
	private final BluetoothClientForm owner;
	// lista devices
	private final List deviceList;
	// costruttore
	DeviceCommandListener(BluetoothClientForm owner,List deviceList) {
		super();
		this.owner = owner;
		this.deviceList = deviceList;
	}
	// gestione evento selezione un comando
	public final void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
		Logger.logDebug("device.commandAction.ingresso");
		// Back rebuilds the owner form with only the status item and its Ok command, then shows
		// the main list.
		if( c == BluetoothClientForm.getBackCommand(this.owner) )  
		   {  
			   // ricaricare la stringa error in statusItem
			   owner.deleteAll();
			   owner.append(BluetoothClientForm.getStatusItem(owner)  ); 
			   owner.addCommand(BluetoothClientForm.getOkCommand(owner)  );
			   // ritornare al form principale
			   Display.getDisplay(BluetoothClientForm.getMidlet(owner)).setCurrent(BluetoothClientForm.getMidlet(owner).mainList);
		   }
		// effettuare la selezione del device scelto per la sincronizzazione  
		if (c==BluetoothClientForm.getOkCommand(owner)) {
			// The information screen is shown before the service search on the chosen device
			// starts.
			BluetoothClientForm.showInfo(owner);
			BluetoothClientForm.startServiceSearch(owner,(RemoteDevice)owner.foundDevices.elementAt(this.deviceList.getSelectedIndex()));
		}
		Logger.logDebug("device.commandAction.uscita");
	}  
}
