package safe.safestore.midlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import safe.safestore.Md5Digest;
import unnamed.Logger;

final class SendXmlThread extends Thread{
	private final String url;
	private final BluetoothClientForm settings;

	SendXmlThread(final BluetoothClientForm form, final String address) {
		settings = form;
		url = address;
	}

	public final void run() {
		Logger.debug("handleConnection.sendXML.run.ingresso");
		boolean errori = false;
    	StreamConnection conn = null;
    	InputStream in = null;
    	OutputStream out = null;
    	try{
    		BluetoothClientForm.updateStatus(settings, Messages.getMessage("ServerURI"), url);
		    conn = (StreamConnection) Connector.open(url);
		    in = conn.openInputStream();
    		out= conn.openOutputStream();
    		BluetoothClientForm.updateStatus(settings, Messages.getMessage("SendingXMLData"),"");
    		// lunghezza dei dati seguita da '#', ogni byte deve tornare indietro come eco
    		final String indicatoreLunghezzaInvio = BluetoothClientForm.getExportedXml(settings).getBytes().length+ "#";
			for(int ix =0;ix<indicatoreLunghezzaInvio.getBytes().length;ix++){
				out.write(indicatoreLunghezzaInvio.getBytes()[ix]);
				out.flush();
				int c = in.read();
				if(c != indicatoreLunghezzaInvio.getBytes()[ix]){
					errori = true;
			  		BluetoothClientForm.updateStatus(settings, Messages.getMessage("TrasmissionInterrupt"), "");
				}
			}
			if(!errori){
	    		final byte[] dati = BluetoothClientForm.getExportedXml(settings).getBytes();
	    		BluetoothClientForm.updateStatus(settings, Messages.getMessage("SendingData"),"");
				out.write(dati);
	    		out.flush();
	    		BluetoothClientForm.updateStatus(settings, Messages.getMessage("SendComplete"), "");
	    		final Md5Digest md5digest = new Md5Digest(dati);
    			out.write(35);
		    	out.write(Md5Digest.getAlgorithm().getBytes());
		    	out.write(35);
		    	out.write((new String(new Integer(Md5Digest.getHashLength()).toString())).getBytes());
		    	out.write(35);
		    	out.write(md5digest.getHash());
		    	out.write(35);
		    	out.flush();
		    	out.write(settings.defaultLevel);
		    	out.flush();
		    	BluetoothClientForm.updateStatus(settings, Messages.getMessage("CloseRequest"), "");
				int c;
				if((c = in.read()) != settings.defaultLevel){
					BluetoothClientForm.updateStatus(settings, Messages.getMessage("SendError"), "");
					errori = true;
				}else{
		    		BluetoothClientForm.updateStatus(settings, Messages.getMessage("SendComplete"), "");
				}
			}
  		}catch(IOException ioe){
			errori = true;
			BluetoothClientForm.reportError(settings, "handleConnection.IOException : ", ioe);
			return;
		} catch(final Exception e) {
			errori = true;
			BluetoothClientForm.reportError(settings, "handleConnection.Exception : ", e);
			return;
		} finally {
			BluetoothClientForm.updateStatus(settings, Messages.getMessage("ConnectionClosed"), "");
			if(conn != null){
	    		try{
	    			if(in != null) in.close();
	    			if(out != null) out.close();
			   		conn.close();
	    		}catch(IOException e) {
					BluetoothClientForm.reportError(settings, "handleConnection in close ", e);
		    	}
			}
			if(errori){
				BluetoothClientForm.updateStatus(settings, Messages.getMessage("SendError"), "");
			}else{
				BluetoothClientForm.updateStatus(settings, Messages.getMessage("SendComplete"), "");
			}
	    	settings.addCommand(BluetoothClientForm.getOkCommand(settings));
			Logger.debug("handleConnection.sendXML.run.uscita");
		}
   	}
}
