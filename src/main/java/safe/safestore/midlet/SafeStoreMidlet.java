package safe.safestore.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import safe.safestore.CryptoEngine;
import safe.safestore.SafeStoreInitializer;
import unnamed.Logger;
import unnamed.Profiler;

/**
 * MIDlet principale di SafeStore.
 */

public class SafeStoreMidlet extends MIDlet {
    //Forms
	public CategoryListScreen storeList = null;
	public AppParameters profile = null;
	public MainMenuList mainList = null;
	private PasswordRequestForm passwordRequestForm = null;
	public AboutScreen aboutScreen = null;
	public ParametersForm welcomeScreen = null;
	private Form noticeForm = null;
	public TextBox inputBox = null;
	public long lastActivity;
	public boolean unusedFlag = false;
	public BluetoothClientForm bluetoothClientForm = null;
	public BluetoothServerForm bluetoothServerForm = null;
	public FormImportExport importExportForm = null;
	public boolean started;
	/**
	 * Read from the application descriptor when the midlet object is created.
	 */
	private String appVersion = this
			.getAppProperty("MIDlet-Version");

	/**
	 * Constructor.
	 */
	public SafeStoreMidlet() {
		
		try {
			
			// If WrongPasswordException is thrown, the midlet shuts down and Logger.init is never
			// reached.
			profile = new AppParameters(this);
			lastActivity = System.currentTimeMillis();	
			
			
			//Inizializza il dispositivo di log
			Logger.init(this);
			
		} catch (WrongPasswordException e) {
			shutdown();
			e.printStackTrace();
		}
		
		
	}

	/**
     * Start this MIDlet. Implementation of MIDlet's abstract
     * <code>startApp</code> method.
     */
    public void startApp() {
            // If this is a restart, resume...
            started=false;
            // started is cleared on every start, so initialization can run again. A null current
            // screen means a fresh start; otherwise the previous screen is restored.
            Displayable current = Display.getDisplay(this).getCurrent();
            if (current == null) {
                    // This is a fresh start...
                    SplashCanvas splash = new SplashCanvas(this);
                    Display.getDisplay(this).setCurrent(splash);
                    splash.proceed();

            } else { 
                    Display.getDisplay(this).setCurrent(current);
            }
    }
    
    /**
     * The splash screen is done !
     */
    public final void showMainScreen() {

            Logger.debug("splashScreenDone");
            mainList = new MainMenuList(this);
            Logger.debug("splashScreenDone:dopo Profile.setMidlet");
            Displayable d;

            // On the first run a notice is shown first, followed by the parameters form.
            if (profile.isFirstRun()){
                    if (this.welcomeScreen == null) {
                            this.welcomeScreen = new ParametersForm(this);
                    }
                    showNotice(
                                    Messages.getMessage("Importat_Notes"),
                                    Messages.getMessage("Help_Welcome"),
                                    welcomeScreen);


            } else {

                    // storeList is only set by initializeSafeStore, so rapid access depends on
                    // that having run.
                    if (profile.rapidAccess == 1) {
                            d = storeList;
                    } else {
                            d = mainList;
                    }
                    this.showScreen(d);
            }
    }

    /* (non-Java-doc)
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public void pauseApp() {
    }

    /* (non-Java-doc)
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public void destroyApp(boolean unconditional) {
    }
    
    /**
	 * chiude il midlet.
	 */
	public final void shutdown() {
		
		//Arresta il thread della cache.
		if(SafeStoreInitializer.cacheThread!=null){
			// The cache thread is stopped before the logger is closed and the midlet is destroyed.
			SafeStoreInitializer.cacheThread.interrupt();
		}
		Logger.close();
		destroyApp(true);
		notifyDestroyed();
	}
    
    /**
	 * Gestisce i timeout di inattivita'
	 * @param calledScreen schermata da mostrare dopo la password
	 * @return true se il timeout e' scaduto
	 */
	public final boolean checkTimeout(Displayable calledScreen) {

		// A zero value is taken as now, so the first check never times out.
		if (lastActivity == 0) {
			lastActivity = System.currentTimeMillis();
		}

		// Se previsto il timeout della password
			if (System.currentTimeMillis() - lastActivity > profile.timeout*60*1000L) {
			// profile.timeout is in minutes; for example, 5 allows 300000 ms of inactivity. Once
			// that is exceeded, the password screen is shown before calledScreen.
			this.showScreen(calledScreen);
			
			this.lastActivity = System.currentTimeMillis();
			
			return true;

		} else {
			// Any check that does not time out counts as activity and restarts the clock.
			lastActivity = System.currentTimeMillis();
			return false;
		}
	}
	
	/**
	 * Mostra una schermata chiedendo prima la password.
	 * @param calledScreen Displayable richiesta dall' utente.
	 */
	public final void showScreen(Displayable calledScreen) {
		//Nel caso di sospensione o timeout riprisitna lo schermo iniziale
		if (this.passwordRequestForm == null) {
			// A single password form is reused for every request and then leads to calledScreen.
			this.passwordRequestForm = new PasswordRequestForm(this);
		} else {
			this.passwordRequestForm.midlet = this;
		}
		this.passwordRequestForm.show(calledScreen);
	}
	
	/**
	 * Inizializza il safestore.
	 */
	public final void initializeSafeStore() throws Exception {		
		
		// Runs at most once per start. The flag is set before the work, so a failure does not
		// cause a second attempt.
		if(started){
			return;
		}
		started=true;

		Logger.debug("SafeStoreMidlet.InizializeSafeStore");
		if(profile.cipherKey!=null && profile.cipherKey.trim().length()!=0){
		// The key is prefixed with "SS" before initializing the crypto engine. A null or blank key
		// throws instead.
		CryptoEngine.init("SS"+profile.cipherKey);		
		Logger.debug("SafeStoreMidlet.InizializeSafeStore dopo CryptoEngine");
			try {

				Profiler.start("Inizializzazione SafeStore");
				Logger.debug("Dopo Profiler.start");
				
				SafeStoreInitializer.initialize(profile.getDefaultRecordStoreOrder());
				Logger.debug("SafeStoreMidlet.InizializeSafeStore dopo SafeStoreInitializer.initialize()");
				
				Profiler.stop("Inizializzazione SafeStore");
				
				Logger.debug("Dopo Profiler.stop");

				storeList = new CategoryListScreen(this);

			} catch (Exception e) {
				Logger.error("Eccezione su InizializeSafeStore()",e);
				// Any failure during store initialization closes the whole midlet.
				shutdown();
			}	    	

		}else{
			Logger.warn("Si \u00e8 tentato di inizializzare SafeStore senza password");
			throw new Exception("Si \u00e8 tentato di inizializzare SafeStore senza password");
		}
	}
	
	/**
	 * @return SafeStore version eg 1.0.0.
	 */
	public final String getAppVersion() {
		return appVersion;
	}

	/**
	 * Shows a notice to the user
	 * @param title title to display
	 * @param text text to display
	 * @param nextScreen screen shown after the notice
	 */
	public final void showNotice(String title, String text, Screen nextScreen) {
		//Nel caso di sospensione o timeout riprisitna lo schermo iniziale
		if (this.noticeForm == null) {
			this.noticeForm = new Form(Messages.getMessage("Help"));
			this.noticeForm.addCommand(new Command(Messages.getMessage("Ok"),
					Command.OK, 1));
		}
		// The shared notice form is emptied so only the latest notice shows. Its OK command leads
		// to nextScreen.
		this.noticeForm.deleteAll();
		this.noticeForm.append(new StringItem(title, text, Item.PLAIN));

		this.noticeForm.setCommandListener(new ScreenReturnListener(this,
				nextScreen));
		Display.getDisplay(this).setCurrent(noticeForm);
	}
}
