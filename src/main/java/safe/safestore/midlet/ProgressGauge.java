package safe.safestore.midlet;

import javax.microedition.lcdui.Gauge;

/* Questa classe implementa un oggetto Gauge usato come barra di avanzamento.
 * L'oggetto Gauge e' di tipo "indefinite" e viene fatto avanzare da un thread effettuando 
 * un loop di attesa*/ 
public final class ProgressGauge extends Gauge implements Runnable {
  //
  private volatile boolean running = false;
  //
  public  ProgressGauge(String label) {
	  // A non-interactive gauge with an indefinite range, starting in the incremental-idle state.
	  super(label, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
      //
  }
  public final void start2() {
      // start thread to provide gauge updates  
      Thread t = new Thread(this);  
      t.start();
  }
  /**
   * running works inverted: the loop continues while it is false, and stop() sets it to true. Each
   * second the gauge receives value 3, MIDP's INCREMENTAL_UPDATING, so it advances one step.
   */
  public final void run() {  
	  // when the thread is done or canceled, stop the updating of the gauge  
	  while (! this.running) {  
		this.setValue(3);
		// attesa tra un aggiornamento e il successivo
		try {
			Thread.currentThread();
			Thread.sleep(1000);
		}catch(InterruptedException e){
		}		
	  }
  }
  //
  final void stop() {
	  // The loop notices this only on its next check, up to one second later.
	  this.running = true;
  }
}
