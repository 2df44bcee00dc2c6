/*
 * Runs on its own thread to send the form's exported XML over a stream connection, reporting each
 * step through BluetoothClientForm.updateStatus. It first sends the XML's byte length followed by
 * '#', one byte at a time, and each byte must come back as an echo. Then it sends the XML, an MD5
 * block and endMarker, which the peer must echo back. On every outcome the connection is closed, a
 * final status is shown and the OK command is put back on the form.
 */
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
	private final BluetoothClientForm form;

	SendXmlThread(final BluetoothClientForm form, final String address) {
		this.form = form;
		url = address;
	}

	public final void run() {
		Logger.debug("handleConnection.sendXML.run.ingresso");
		boolean errori = false;
    	StreamConnection conn = null;
    	InputStream in = null;
    	OutputStream out = null;
    	try{
    		BluetoothClientForm.updateStatus(form, Messages.getMessage("ServerURI"), url);
		    conn = (StreamConnection) Connector.open(url);
		    in = conn.openInputStream();
    		out= conn.openOutputStream();
    		BluetoothClientForm.updateStatus(form, Messages.getMessage("SendingXMLData"),"");
    		// lunghezza dei dati seguita da '#', ogni byte deve tornare indietro come eco
    		final String indicatoreLunghezzaInvio = BluetoothClientForm.getExportedXml(form).getBytes().length+ "#";
			for(int ix =0;ix<indicatoreLunghezzaInvio.getBytes().length;ix++){
				out.write(indicatoreLunghezzaInvio.getBytes()[ix]);
				out.flush();
				int c = in.read();
				// A mismatch marks an error, but the loop still sends the rest of the header; the
				// XML is then skipped.
				if(c != indicatoreLunghezzaInvio.getBytes()[ix]){
					errori = true;
			  		BluetoothClientForm.updateStatus(form, Messages.getMessage("TrasmissionInterrupt"), "");
				}
			}
			if(!errori){
	    		final byte[] dati = BluetoothClientForm.getExportedXml(form).getBytes();
	    		BluetoothClientForm.updateStatus(form, Messages.getMessage("SendingData"),"");
				out.write(dati);
	    		out.flush();
	    		BluetoothClientForm.updateStatus(form, Messages.getMessage("SendComplete"), "");
	    		final Md5Digest md5digest = new Md5Digest(dati);
    			// 35 is the '#' byte, so the trailer reads #algorithm#hash length#hash bytes#.
    			out.write(35);
		    	out.write(Md5Digest.getAlgorithm().getBytes());
		    	out.write(35);
		    	out.write(new Integer(Md5Digest.getHashLength()).toString().getBytes());
		    	out.write(35);
		    	out.write(md5digest.getHash());
		    	out.write(35);
		    	out.flush();
		    	out.write(form.endMarker);
		    	out.flush();
		    	BluetoothClientForm.updateStatus(form, Messages.getMessage("CloseRequest"), "");
				// The peer must answer with the same endMarker byte; any other byte, or -1 at end
				// of stream, counts as a send error.
				if(in.read() != form.endMarker){
					BluetoothClientForm.updateStatus(form, Messages.getMessage("SendError"), "");
					errori = true;
				}else{
		    		BluetoothClientForm.updateStatus(form, Messages.getMessage("SendComplete"), "");
				}
			}
  		}catch(IOException ioe){
			errori = true;
			BluetoothClientForm.reportError(form, "handleConnection.IOException : ", ioe);
			// The return still runs the finally block, which closes the connection and restores
			// OK.
			return;
		} catch(final Exception e) {
			errori = true;
			BluetoothClientForm.reportError(form, "handleConnection.Exception : ", e);
			return;
		} finally {
			BluetoothClientForm.updateStatus(form, Messages.getMessage("ConnectionClosed"), "");
			if(conn != null){
	    		try{
	    			if(in != null) in.close();
	    			if(out != null) out.close();
			   		conn.close();
	    		}catch(IOException e) {
					BluetoothClientForm.reportError(form, "handleConnection in close ", e);
		    	}
			}
			if(errori){
				BluetoothClientForm.updateStatus(form, Messages.getMessage("SendError"), "");
			}else{
				BluetoothClientForm.updateStatus(form, Messages.getMessage("SendComplete"), "");
			}
	    	// OK is added back so the user can leave the form once sending has ended.
	    	form.addCommand(BluetoothClientForm.getOkCommand(form));
			Logger.debug("handleConnection.sendXML.run.uscita");
		}
   	}
}
