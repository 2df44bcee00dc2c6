package safe.safestore.midlet;

import java.util.TimerTask;

import javax.microedition.lcdui.Screen;

import unnamed.Logger;

final class InactivityTimer extends TimerTask { 
    
	private SafeStoreMidlet midlet;
    private Screen returnScreen;
    private long startTime=0;
    
    public InactivityTimer(FormItemView parent,SafeStoreMidlet midlet,Screen returnScreen) {
        this.midlet=midlet;
        this.returnScreen=returnScreen;
    	startTime=System.currentTimeMillis();
    }
    
    
    // Allo scadere del tempo di inattività annulla il timer e passa a returnScreen
	public final void run() {
        if ((System.currentTimeMillis()-startTime)>massimoTempoAttesa()) {
    		Logger.debug("InattivityTimer.run richiedo password");
            cancel();
            midlet.showScreen(returnScreen);
        }
    }

    // Timeout del profilo, in minuti, convertito in millisecondi
    private long massimoTempoAttesa()
    { 
		return midlet.profile.timeout*60*1000L;
    }
}
