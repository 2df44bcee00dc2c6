package safe.safestore.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;

/**
 * classe che implementa il listener del comando exit/back 
 * di una lista di scelta alternativa
 */
public final class ScreenReturnListener implements javax.microedition.lcdui.CommandListener {
	//
	// attibuti
	//
	// riferimento al MIDlet Safestore
	private SafeStoreMidlet midlet;
	// riferimento alla schermata da richiamare
	private Screen returnScreen;
	/**
	 * costruttore della classe
	 * @param midlet
	 */
	public ScreenReturnListener(SafeStoreMidlet midlet, Screen screen ) {
		this.midlet = midlet;
		this.returnScreen = screen;
	}
	// implementazione CommandListener
	public final void commandAction(javax.microedition.lcdui.Command command,Displayable d) {
		// il comando e' back: reimpostare la precedente schermata
    	if (returnScreen == null)
			this.midlet.shutdown();
    	else
    		//
    		Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
	}

}
