package safe.safestore.midlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.SafeStoreUtils;
import unnamed.Tokenizer;

/**
 * The {@code UpdateChecker} class checks if there is a newer version on the update server.
 */
public final  class UpdateChecker {

    private static String updateUrl = "http://www.update-server.example/CheckForUpdate.php";
    
    private SafeStoreMidlet midlet;
    private String latestVersion;
    
	public UpdateChecker(SafeStoreMidlet midlet) {
		this.midlet=midlet;
    }
    
    
	public final String toString() {
        return latestVersion;
    }
    
	
	/**
	 * Check for the latest SafeStore version
	 *
	 * @return true if the installed version is up to date
	 */
	public final boolean checkForUpdate() throws Exception {
        String latestVersionNumber=null; 
        // La risposta del server contiene le informazioni sull'ultima versione disponibile
        latestVersion=fetchResponse(updateUrl).trim();
        if (latestVersion.indexOf(";")==-1)
           throw new Exception("Impossible connect to www.update-server.example");
        latestVersionNumber =  latestVersion.substring(0,latestVersion.indexOf(";"));
        if (compareVersions(latestVersionNumber, midlet.getAppVersion()) > 0) {
     	   // Tronca la risposta all'occorrenza della versione installata
     	   if (latestVersion.indexOf(midlet.getAppVersion())!=-1)
			  latestVersion = latestVersion.substring(0,latestVersion.indexOf(midlet.getAppVersion()));
           return false;
        } else {
     	   // latestVersion <= midlet.getAppVersion()
		   return true;
        }      
  }    

	/**
	 * Compares two versions such as 1.10.0 and 1.9.0 number by number, a missing number counting
	 * as 0.
	 *
	 * @return more than 0 if v1 is newer than v2, 0 if they are the same, less than 0 if older
	 */
	private static int compareVersions(String v1, String v2) {
		Tokenizer t1 = new Tokenizer(v1, '.');
		Tokenizer t2 = new Tokenizer(v2, '.');
		for (int i = 0; i < t1.size() || i < t2.size(); i++) {
			int n1 = i < t1.size() ? Integer.parseInt(t1.getToken(i).trim()) : 0;
			int n2 = i < t2.size() ? Integer.parseInt(t2.getToken(i).trim()) : 0;
			if (n1 != n2)
				return n1 - n2;
		}
		return 0;
	}

	private String fetchResponse(String url) {
		HttpConnection hpc= null;
		DataInputStream in  = null;
		DataOutputStream out= null;

		String httpResponse = "";
		int ch;
		String s1 = "ApplicationName="+"SafeStoreGold";
		String s2 = s1 + "&ApplicationVersion="+SafeStoreUtils.htmlEscape(midlet.getAppVersion());
		String s3 = s2 + "&Locale="+SafeStoreUtils.htmlEscape(System.getProperty("microedition.locale"));
		String s4 = s3 + "&Language="+AppParameters.languages[midlet.profile.language];
		String s5 = s4 + "&Platform="+SafeStoreUtils.htmlEscape(System.getProperty("microedition.platform"));        
		s5 = s5 + "&RegistrationKey="+SafeStoreUtils.htmlEscape(midlet.profile.registrationCode);
		s5 = s5 + "&LicenseKey="+SafeStoreUtils.htmlEscape(midlet.profile.license);
		s5 = s5 + "&TimeBombMissingDay="+SafeStoreUtils.htmlEscape(String.valueOf(midlet.profile.getTimeBombDaysLeft()));
		
		try {
			hpc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			hpc.setRequestMethod("POST");
			hpc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			out = hpc.openDataOutputStream();
			byte[] requestData = s5.getBytes();
			for (int i = 0; i < requestData.length; i++) 
				out.writeByte(requestData[i]);
			out.flush();
			
			in =  new DataInputStream(hpc.openInputStream());
			while ((ch = in.read())!=-1) 				
				httpResponse = httpResponse + (char) ch;
        } catch (IOException e) {
        	httpResponse=e.toString();
		} finally {
			try {
				if (hpc!=null)
					hpc.close();
			} catch (IOException e) {}
			try {
				if (in!=null)
					in.close();
			} catch (IOException e) {}
			try {
				if (out!=null)
					out.close();
			} catch (IOException e) {}
		}
        return httpResponse;
	}    
}
