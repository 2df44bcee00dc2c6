/*
 * Holds the application's settings in memory and persists them in the MIDP record store
 * "Parameters2" as one key/value record per setting. The constructor sets up logging and calls
 * loadParameters. On the first run that method seeds defaults (locale language, a device-derived
 * registration code, installation date, record-store order) and writes them through
 * saveParameters; otherwise it reads every stored record back by ID. Loading and saving both
 * finish by rechecking the licence and reloading the message locale for the chosen language. The
 * licence check and the day-counting trial share installationDate, licensed and timeBombActive,
 * and encrypt/decrypt derive their key from cipherKey.
 */
package safe.safestore.midlet;

import java.util.Date;

import javax.bluetooth.LocalDevice;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import safe.safestore.CryptoEngine;
import safe.safestore.Md5Digest;
import unnamed.Logger;
import unnamed.SafeStoreUtils;

/**
  * Application Parameters
  */
public final class AppParameters {

  //Record
  private RecordStore recordStore = null;
  /**
   * Scratch buffer for the serialized bytes of the setting that saveParameters is about to add; it
   * is reused for each of the 13 records.
   */
  private byte[] recordData;

  /** Language
    * 0=it, 1=en, 2=de, 3=es, 4=hu, 5=ru, 6=fr, 7=ro */
  public int language;

  /** Cipher Key - password to encrypt DataFiles and multiple backup/restore */
  public String cipherKey;

  /** TimeOut */
  public int timeout;

  /** Path ImportExport */
  public String importPath;

  /** Application Working Mode */
  public int mode = 0;

  /** Application Licensed (true, false)*/
  private boolean licensed = false;

  /** Password Quality (true=strong, false=normal) **/
  public boolean strongPassword = true;

  /** Check Password Record password */
  public byte[] checkPasswordPhrase;

  /** Frase cifrata in checkPasswordPhrase per verificare la password */
  public static final String CONTROL_PHRASE = "SafeStore control phrase";

  /** ImportExport Password */
  public byte[] impExpPassword;

  /** Register Code */
  public String registrationCode;

  /** Parameters Initialization Phase */
  private boolean firstRun = false;

  /** License String */
  public String license = "";

  /** versionParameters **/
  private String versionParameters = "1.1";

  /** Rapid Access **/
  public int rapidAccess = 0;

  /** Application Activation Date **/
  private Date installationDate = null;

  /**
   * A value of 1 selects the dark colour scheme checked by the record views; it is stored as
   * "DarkBackground" and reset to 1 on the first run.
   */
  public int darkBackground = 1;

   /**
    * Owning MIDlet, read for its application properties and its version in the startup log.
    */
   private SafeStoreMidlet midlet;

   /**
    * Set only through markModified; nothing in this class clears it or writes it to storage.
    */
   private boolean modified = false;
   /**
    * Cleared only when activateLicense accepts a licence; while true, isUsable depends on the
    * remaining trial days.
    */
   private boolean timeBombActive = true;
   /**
    * Either 0 or 1, measured by detectDefaultOrder on the first run and then persisted as
    * "DefaultRSOrder".
    */
   private int defaultRecordStoreOrder = 0;

  //ELENCO LINGUE//
  public static String[] languages = {"it", "en", "de", "es", "hu", "ru", "fr", "ro"};

  //METODI PUBBLICI//
  public int getMode() {
    return mode;
  }


  /** Flag modified */
  public boolean isModified() {
    return modified;
  }

  /** Set Modified Flag */
  public void markModified() {
    this.modified = true;
  }


  /** Get First Run Flag */
  public boolean isFirstRun() {
    return firstRun;
  }

  /** Reset first Run Flag */
  public void clearFirstRun(boolean f) {
    this.firstRun = false;
  }

  /**
   * Returns null when the Bluetooth API fails; catching Throwable also covers Error subclasses,
   * not only exceptions.
   */
  private static String readBluetoothAddress() {
    try {
      return LocalDevice.getLocalDevice().getBluetoothAddress();
    }
    catch (Exception bte) {
      return null;
    }
    catch (Throwable t) {
      return null;
    }
  }

  public int getDefaultRecordStoreOrder() {
    return defaultRecordStoreOrder;
  }

  /** Rileva l'ordinamento di default del RecordStore */
  private static int detectDefaultOrder() {
    RecordStore recordStore = null;
    RecordEnumeration recordEnum = null;

    int ret = 0;
    try {
      // Writes "1" and then "2" into a scratch store, so the record that was added first is known.
      recordStore = RecordStore.openRecordStore("DefaultOrder.dat", true);
      String s = "1";
      recordStore.addRecord(s.getBytes(), 0, s.getBytes().length);
      s = "2";
      recordStore.addRecord(s.getBytes(), 0, s.getBytes().length);
      recordStore.closeRecordStore();

      // Reopens the store and enumerates with no filter or comparator, which leaves the order to
      // the platform. If the first record returned is "1" the result is 0 (insertion order),
      // otherwise 1.
      recordStore = RecordStore.openRecordStore("DefaultOrder.dat", false);
      recordEnum = recordStore.enumerateRecords(null, null, false);
      s = new String(recordEnum.nextRecord());
      if (s.equals("1")) {
        ret = 0;
      }
      else {
        ret = 1;
      }
      recordStore.closeRecordStore();

      // The scratch store is removed after the probe. On a RecordStoreException the trace is
      // printed and 0 is returned.
      RecordStore.deleteRecordStore("DefaultOrder.dat");
    }
    catch (RecordStoreException rse) {
      rse.printStackTrace();
    }
    return ret;
  }

  /** Ritorna lo stato di regiatrazione dell'applicazione */
  public boolean isLicensed() {
    return licensed;
  }



  /**
    * Creazione e caricamento dei parametri dallo storage
    * @param midlet Application Pointer
    */
  public AppParameters(SafeStoreMidlet midlet) throws WrongPasswordException {
    this.midlet = midlet;

    // INFO is the default level. A non-empty "LogLevel" application property overrides it with its
    // integer value, and a non-numeric value makes Integer.valueOf throw NumberFormatException.
    Logger.setLevel(Logger.INFO);
    if (midlet.getAppProperty("LogLevel") != null && midlet.getAppProperty("LogLevel").length() > 0) {
      Logger.setLevel(Integer.valueOf(midlet.getAppProperty("LogLevel")).intValue());
    }
    Logger.setLogFile("TimeParallelCache.csv");
    Logger.debug("Parameters:ingresso");
    // Must run before the logging below, which reads registrationCode, license and importPath, all
    // filled by loadParameters.
    loadParameters();

    Logger.info("SafeStore Gold Edition v." + midlet.getAppVersion());
    Logger.debug("Version Parameters :" + versionParameters);
    Logger.info("Registration Key:" + registrationCode);
    // Unlicensed installs log the remaining trial days, which needs the installationDate set by
    // loadParameters.
    if (licensed)
      Logger.info("Licence:" + license);
    else
      Logger.info("TimeBomb left:" + getTimeBombDaysLeft());
    Logger.info("Import Path :" + importPath);
    Logger.info("microedition.platform:" + System.getProperty("microedition.platform"));
    Logger.info("microedition.locale:" + System.getProperty("microedition.locale"));
    Logger.info("Total memory:" + Runtime.getRuntime().totalMemory());
    Logger.info("Free memory:" + Runtime.getRuntime().freeMemory());
  }

  /** Elimina tutti i record-stores dal sistema */
  public static void deleteAllRecordStores() {
    String[] recordStores;
    // listRecordStores returns null when the suite owns no stores, hence the null check. A failure
    // on one store is printed and the loop continues with the next, so "Parameters2" is removed
    // too.
    recordStores = RecordStore.listRecordStores();
    Logger.debug("Parameters.deleteRecordStore");

    if (recordStores != null) {
      for (int i = 0; i < recordStores.length; i++) {
        Logger.debug("Cancello il RecordStore : " + recordStores[i]);
        try {
          RecordStore.deleteRecordStore(recordStores[i]);
        }
        catch (RecordStoreNotFoundException rnfe) {
          rnfe.printStackTrace();
        }
        catch (RecordStoreException rse) {
          rse.printStackTrace();
        }
      }
    }
  }


  /**
    * Aggiorna e carica i parametri di WorkingMemory dal RecordStore al momento dell'avvio dell'applicazione.
    * @return 0
    */
  private int loadParameters() {
    // The outer catch hands any Throwable to rethrow, so the WrongPasswordException built below
    // propagates even though this method declares no exceptions.
    try {
    int errorCode = 0;
    KeyValueRecord keyVal;
    int startId = 0;
    String imei;
    String btAddress;
    String s;

    try {
      Logger.debug("Parameters.load");
      //Apertura RecordStore
      recordStore = RecordStore.openRecordStore("Parameters2", true);
      //se non esiste alcun RecordStore, passo i parametri di Default
      if ( (startId = recordStore.getNextRecordID()) <= 1) { // the Parameters file is new
        // Reached when getNextRecordID is 1 or less, meaning no record was ever added, so defaults
        // are built here.
        Logger.debug("Parameters - Parametri non trovati");
        recordStore.closeRecordStore();
        firstRun = true;
        // Language defaults to index 1 and is replaced by the index whose code equals the first
        // two characters of microedition.locale; for example, a locale starting with "de" gives 2.
        this.language = 1;
        String localeLanguage = System.getProperty("microedition.locale").substring(0, 2);
        for (byte i = 0; i < languages.length; i++) {
          if (localeLanguage.equals(languages[i])) {
            this.language = i;
          }
        }
        Messages.loadLocale(languages[language]);

        //GLOBAL
        this.cipherKey = ""; //Parametrizzare
        this.timeout = 5;
        this.importPath = SafeStoreUtils.photoDirectory();
        // A trailing slash is dropped from the photo directory, so "dir/" is stored as "dir".
        if (this.importPath.charAt(this.importPath.length() - 1) == '/')
          this.importPath = this.importPath.substring(0, this.importPath.length() - 1);
        this.impExpPassword = "".getBytes();
        this.licensed = false;
        this.checkPasswordPhrase = "".getBytes();
        this.license = "";

        //Calcolo Register Code
        s = null;

        // The prefix depends on the source. "I" goes before a 15-character IMEI. Failing that, "B"
        // goes before the padded Bluetooth address, cut so the whole string is 15 characters
        // including the "B". Failing both, "G" goes before 15 random digits.
        imei = SafeStoreUtils.getImei();
        if (imei != null && imei.length() == 15) {
          s = "I" + imei;
        }
        else {
          btAddress = readBluetoothAddress();
          if (btAddress != null) {
            s = "B" + SafeStoreUtils.padRight(btAddress.trim(), 15, "000");
            s = s.substring(0, 15);
          }
          else {
            s = "G" + SafeStoreUtils.randomNumericString(15);
          }
        }
        // The uppercase hex checksum of those bytes is appended, and activateLicense hashes this
        // whole string.
        this.registrationCode = s + Integer.toHexString(SafeStoreUtils.checksum(s.getBytes())).toUpperCase();

        this.installationDate = new Date();

        // The probe runs only on the first run; later starts reuse the value stored under
        // "DefaultRSOrder".
        defaultRecordStoreOrder = detectDefaultOrder();
        rapidAccess = 0;
        strongPassword = true;
        timeBombActive = true;
        versionParameters = "1.0";
        darkBackground = 1;
        // The defaults are written immediately so the next start takes the stored branch;
        // saveParameters also rechecks the licence and loads the locale.
        saveParameters();
        Logger.debug("Parameters-dopo save()");
      }
      //Se esiste almeno 1 record
      else {
        keyVal = null;
        Logger.debug("Parameters - Parametri trovati");
        // Record IDs start at 1 and saveParameters writes each setting as its own record, so IDs 1
        // to startId-1 cover the store. An invalid ID makes getRecord throw a
        // RecordStoreException, which ends in the WrongPasswordException below.
        for (int i = 1; i < startId; i++) {
          keyVal = new KeyValueRecord(this, recordStore.getRecord(i));
          Logger.debug("Parameter:" + keyVal.toString());

          if (keyVal.getKey().equals("Language")) {
            language = Integer.parseInt(keyVal.getValueString());
          }
          else if (keyVal.getKey().equals("Timeout")) {
            timeout = Integer.parseInt(keyVal.getValueString());
          }
          else if (keyVal.getKey().equals("ImpExpPath")) {
            importPath = keyVal.getValueString();
          }
          else if (keyVal.getKey().equals("ImpExpPassword")) {
            impExpPassword = keyVal.getValue();
          }
          else if (keyVal.getKey().equals("CheckPasswordPhrase")) {
            checkPasswordPhrase = keyVal.getValue();
          }
          else if (keyVal.getKey().equals("RegisterCode")) {
            registrationCode = keyVal.getValueString();
          }
          else if (keyVal.getKey().equals("License")) {
            license = keyVal.getValueString();
          }
          else if (keyVal.getKey().equals("CategoryOffset")) {
            // CategoryOffset holds the installation time in milliseconds since the epoch, as
            // written by saveParameters.
            installationDate = new Date(Long.parseLong(keyVal.getValueString()));
          }
          else if (keyVal.getKey().equals("DefaultRSOrder")) {
            defaultRecordStoreOrder = Integer.parseInt(keyVal.getValueString());
          }
          else if (keyVal.getKey().equals("RapidAccess")) {
            rapidAccess = Integer.parseInt(keyVal.getValueString());
          }
          else if (keyVal.getKey().equals("VersionParameters")) {
            versionParameters = keyVal.getValueString();
          }
          else if (keyVal.getKey().equals("DarkBackground")) {
            darkBackground = Integer.parseInt(keyVal.getValueString());
          }
          else if (keyVal.getKey().equals("PasswordQuality")) {
            // Only "1" means strong; any other stored value means normal.
            if (keyVal.getValueString().equals("1"))
              strongPassword = true;
            else
              strongPassword = false;
          }
          else {
            // An unknown key aborts the whole load with WrongPasswordException, which the
            // constructor declares.
            Logger.error("Parametro sconosciuto:" + keyVal.toString());
            throw new WrongPasswordException("Unknow parameter");
          }
        }
        recordStore.closeRecordStore();
      }

    }
    catch (RecordStoreNotFoundException rnfe) {
      // Every store or parsing failure is logged and replaced by a WrongPasswordException with an
      // empty message.
      Logger.exception("Parameters:RecordStoreNotFoundException", rnfe);
      throw new WrongPasswordException("");
    }
    catch (RecordStoreException rse) {
      Logger.exception("Parameters:RecordStoreException", rse);
      throw new WrongPasswordException("");
    }
    catch (Exception e) {
      Logger.exception("Parameters:Exception", e);
      throw new WrongPasswordException("");
    }

    // Runs after both branches: it rechecks the stored licence and loads the strings for the
    // selected language.
    activateLicense(null);
    Messages.loadLocale(languages[language]);
    return errorCode;
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /** Rilancia l'eccezione senza doverla dichiarare */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The generic cast is erased, so the throwable leaves unchanged without a checked-exception
    // declaration; the return type only lets callers write throw rethrow(t).
    throw (T) thrown;
  }

  /**
    * Esegue attivazione Licenza
    * @param licence String
    * @return boolean
    */
  public boolean activateLicense(String licence) {

    // While unlicensed, the trial days are recomputed, which only logs them here; the result is
    // dropped.
    if (!licensed)
      getTimeBombDaysLeft();

    // A null argument rechecks the stored licence; a non-null one replaces it first, but nothing
    // here saves it.
    if (licence != null)
      this.license = licence;

    // Licences of 26 characters or fewer are rejected outright, as is an empty registration code.
    if (this.license.length() == 0 || this.registrationCode.length() == 0 ||
        this.license.length() <= 26) {
      return false;
    }

    // The hash input is the first 6 licence characters uppercased, then the registration code,
    // then the last 2 characters uppercased. The digest string must equal everything between them;
    // for example, a 40-character licence compares its characters at indexes 6 to 37.
    String licenseEncrypt = this.license.substring(0, 6).toUpperCase() +
        registrationCode +
        this.license.substring(this.license.length() - 2).toUpperCase();
    Md5Digest md = new Md5Digest(licenseEncrypt.getBytes());
    md.toString();

    if (md.toString().equals(this.license.substring(6, this.license.length() - 2))) {
      // Success also turns off the trial gate, and nothing in this class sets licensed back to
      // false.
      licensed = true;
      timeBombActive = false;
      return true;
    }
    else {
      return false;
    }

	}

	public boolean isUsable() {
		if (timeBombActive && getTimeBombDaysLeft() <= 0)
			return false;
		else
			return timeBombActive;
	}

	public long getTimeBombDaysLeft() {
		long days = 0;
		long timeBomb = 0;
		Date now = new Date();
		long nowTime = now.getTime();

		if (installationDate == null)
			Logger.error("timeBombMissingDays:installationDate null");

		// An installation time later than now yields -1, which isUsable treats as no days left.
		if (installationDate.getTime() > nowTime)
			return -1;
		else {
			// Whole elapsed days are truncated at 86400000 ms per day and subtracted from 15. For
			// example, installing 3.5 days ago gives 3 days and 12 left; past day 15 the result
			// goes negative.
			days = (nowTime - installationDate.getTime()) / 86400000L;
			timeBomb = 15L - SafeStoreUtils.abs(days);

			Logger.debug("timeBombMissingDays : " + timeBomb);
			return timeBomb;
		}
	}

  /**
    * Salva i parametri di Working Memory all'interno del record store.
    * @return 0 se salvato, 4 o 5 in caso di errore
    */
  public int saveParameters() {
    KeyValueRecord keyVal;
    int counter = 0;

    try {
      Logger.debug("Parameters.save()");
      // The store is deleted first so the rewrite starts empty with IDs from 1, which matches how
      // loadParameters reads by ID. A missing store is not an error.
      try {
        //Make sure no RecordStore with this name exists.
        RecordStore.deleteRecordStore("Parameters2");
      }
      catch (RecordStoreNotFoundException rnfe) {
        //No recordstore found! Thats OK, continue!
      }
      catch (RecordStoreException rse) {
      }

      //Creazione dell'oggetto recordStore settato in modalitŗ di scrittura
      recordStore = RecordStore.openRecordStore("Parameters2", true);

      // One KeyValueRecord is reused: each case sets the key and value and serializes them into
      // recordData before the add below.
      keyVal = new KeyValueRecord(this);
      while (true) {
        counter++;

        // Counter values 1 to 13 write the settings in a fixed order. At 14 the default case
        // leaves recordData untouched and the check below exits before adding it again.
        switch (counter) {
          case 1:
            keyVal.setKey("Language");
            keyVal.setValueString(String.valueOf(this.language));
            recordData = keyVal.toBytes();
            break;
          case 2:
            keyVal.setKey("Timeout");
            keyVal.setValueString(String.valueOf(this.timeout));
            recordData = keyVal.toBytes();
            break;
          case 3:
            keyVal.setKey("ImpExpPath");
            keyVal.setValueString(this.importPath);
            recordData = keyVal.toBytes();
            break;
          case 4:
            keyVal.setKey("ImpExpPassword");
            keyVal.setValue(impExpPassword);
            recordData = keyVal.toBytes();
            break;
          case 5:
            keyVal.setKey("CheckPasswordPhrase");
            keyVal.setValue(checkPasswordPhrase);
            recordData = keyVal.toBytes();
            break;
          case 6:
            keyVal.setKey("RegisterCode");
            keyVal.setValueString(registrationCode);
            recordData = keyVal.toBytes();
            break;
          case 7:
            keyVal.setKey("License");
            keyVal.setValueString(license);
            recordData = keyVal.toBytes();
            break;
          case 8:
            keyVal.setKey("CategoryOffset");
            // installationDate must be non-null here; on the first run it is set before
            // saveParameters is called.
            keyVal.setValueString(String.valueOf(this.installationDate.getTime()));
            recordData = keyVal.toBytes();
            break;
          case 9:
            keyVal.setKey("DefaultRSOrder");
            keyVal.setValueString(String.valueOf(defaultRecordStoreOrder));
            recordData = keyVal.toBytes();
            break;
          case 10:
            keyVal.setKey("RapidAccess");
            keyVal.setValueString(Integer.toString(rapidAccess));
            recordData = keyVal.toBytes();
            break;
          case 11:
            keyVal.setKey("PasswordQuality");
            if (strongPassword)
              keyVal.setValueString("1");
            else
              keyVal.setValueString("0");
            recordData = keyVal.toBytes();
            break;
          case 12:
            keyVal.setKey("VersionParameters");
            keyVal.setValueString(versionParameters);
            recordData = keyVal.toBytes();
            break;
          case 13:
            keyVal.setKey("DarkBackground");
            keyVal.setValueString(Integer.toString(darkBackground));
            recordData = keyVal.toBytes();
            break;
          default:
            break;
        }
        if (counter > 13)
          break;

        // A new setting needs a new case, a raised limit of 13, and a matching branch in
        // loadParameters, which rejects unknown keys.
        recordStore.addRecord(recordData, 0, recordData.length);

      }
      recordStore.closeRecordStore();

    }
    catch (RecordStoreNotFoundException rnfe) {
      // The method returns 4 when the store cannot be found and 5 for other store failures; for 5,
      // closing the store is attempted and its failure ignored.
      Logger.exception("Parameters.save().Error 4", rnfe);
      return 4;
    }
    catch (RecordStoreException rse) {
      Logger.exception("Parameters.save().Error 5", rse);
      try {
        recordStore.closeRecordStore();
      }
      catch (RecordStoreException e) {
      }
      return 5;
    }
    // Reached only on success, so the saved licence and language take effect at once.
    activateLicense(null);
    Messages.loadLocale(languages[language]);
    return 0;
  }


  /**
    * Cipher
    * @param clearData byte[]
    * @return byte[]
    * @throws org.bouncycastle.crypto.CryptoException
    */
  public byte[] encrypt(byte[] clearData) throws org.bouncycastle.crypto.CryptoException {

    // Both directions use "SS" followed by cipherKey as the key and return null when cipherKey is
    // null. encrypt calls CryptoEngine.init with that key before encrypting, while decrypt passes
    // the key bytes to performDecrypt in one call.
    if (cipherKey == null) {
      return null;
    }
    CryptoEngine.init("SS" + cipherKey);
    return CryptoEngine.encrypt(clearData);
  }

  /**
    * Decipher
    * @param encryptData byte[]
    * @return byte[]
    * @throws org.bouncycastle.crypto.CryptoException
    */
  public byte[] decrypt(byte[] encryptData) throws org.bouncycastle.crypto.CryptoException {

    if (cipherKey == null) {
      return null;
    }

    return CryptoEngine.performDecrypt(("SS" + cipherKey).getBytes(),
                                           encryptData).getBytes();
  }

}
