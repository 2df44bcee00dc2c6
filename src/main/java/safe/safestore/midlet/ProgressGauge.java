package safe.safestore.midlet;

import javax.microedition.lcdui.Gauge;

/* Questa classe implementa un oggetto Gauge usato come barra di avanzamento.
 * L'oggetto Gauge e' di tipo "indefinite" e viene fatto avanzare da un thread effettuando 
 * un loop di attesa*/ 
public final class ProgressGauge extends Gauge implements Runnable {
  //
  private volatile boolean stopped = false;
  //
  public  ProgressGauge(String label) {
	  // A non-interactive gauge with an indefinite range, starting in the incremental-idle state.
	  super(label, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
      //
  }
  public final void start() {
      // start thread to provide gauge updates  
      new Thread(this).start();
  }
  /**
   * Each second the gauge receives INCREMENTAL_UPDATING, so it advances one step, until stop().
   */
  public final void run() {  
	  // when the thread is done or canceled, stop the updating of the gauge  
	  while (! this.stopped) {  
		this.setValue(INCREMENTAL_UPDATING);
		// attesa tra un aggiornamento e il successivo
		try {
			Thread.sleep(1000);
		}catch(InterruptedException e){
		}		
	  }
  }
  //
  final void stop() {
	  // The loop notices this only on its next check, up to one second later.
	  this.stopped = true;
  }
}
