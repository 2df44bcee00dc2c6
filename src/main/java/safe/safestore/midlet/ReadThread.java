/*
 * Background thread that receives one framed transfer for BluetoothServerForm. The frame is a
 * decimal length header ended by the separator byte 35, then the payload, another separator, two
 * short fields and an MD5 digest of the payload. Progress and status reach the form through its
 * static helpers, and the payload goes into the form's received-data buffer. On a matching digest,
 * import is enabled; if the end marker follows, it is echoed and the form is asked to stop. Any
 * failure goes to reportError, and both streams are closed at the end.
 */
package safe.safestore.midlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import safe.safestore.Md5Digest;

/**
 * Legge i dati demandati per lo scambio dati
 *
 */
final class ReadThread
	extends Thread
{
	private final InputStream in;
	private final OutputStream out;
	private final BluetoothServerForm form;

	ReadThread(
		BluetoothServerForm form,
		InputStream in,
		OutputStream out)
	{
		this.form = form;
		this.in = in;
		this.out=out;
	}

  public void run()
  {
  	int c1=0;
  	int packetLength=0;
  	int count=0;
  	int tot=0;
  	String intLengthStr = "";

  	Md5Digest md5check;
  	int lengthMd5=Md5Digest.getHashLength();
  	byte[] md5 = new byte[Md5Digest.getHashLength()];

  	try
      {
			//Fase 1 : Get primo pacchetto con lunghezza file
			while(c1!=35)
			{
				// Each header byte, separator included, is echoed and flushed before the next one
				// is read.
				c1 = in.read();
				if (c1 < 0)
					throw new IOException("End of stream");
				out.write(c1);
				out.flush();
				if (c1 != 35)
					intLengthStr+=(char)c1;
			}
			packetLength = Integer.parseInt(intLengthStr);
			// The whole payload is buffered at once, so its length must fit in current free
			// memory.
			if (packetLength < 0 || packetLength > Runtime.getRuntime().freeMemory())
				throw new IOException("Invalid length: " + packetLength);

			BluetoothServerForm.getProgressGauge(form).setMaxValue(packetLength);
      BluetoothServerForm.setReceivedData(form, new byte[packetLength]);

			//Fase 2 : Get dati
  		while(tot<packetLength)
  		{
  			// Asks for at most 1024 bytes per call, fewer for the last chunk; tot advances only by
  			// what read actually returned.
  			if(tot+1024 > packetLength)
  				count = in.read(BluetoothServerForm.getReceivedData(form), tot, packetLength - tot);
  			else
  				count = in.read(BluetoothServerForm.getReceivedData(form), tot, 1024);
  			if (count < 0)
  				throw new IOException("End of stream");
  			tot += count;
  			BluetoothServerForm.getProgressGauge(form).setValue(tot);
  		}
  		BluetoothServerForm.getProgressGauge(form).setValue(packetLength);


      //Fase 3 : Verifica integrit dati
      c1=in.read();
      if (c1 != 35) {
     		BluetoothServerForm.updateStatus(form, Messages.getMessage("ProtocolError"), "");
     		throw new IOException("ProtocolError");
      }

			md5check = new Md5Digest(BluetoothServerForm.getReceivedData(form));
			BluetoothServerForm.updateStatus(form, Messages.getMessage("CheckData"), "");

			//Salto i separatori
			int c2=0;
			int c3=0;
			int old2=0;
			int old3=0;
			byte temp[] = new byte[20];
			byte temp2[] = new byte[4];
			// Two fields follow, each ended by the separator or the end marker and capped at 19
			// and 3 stored bytes.
			while(c2!=35 && c2!=form.endMarker)
			{
				c2=in.read();
				if(c2!=35 && c2!=form.endMarker)
					temp[old2++]=(byte)c2;
				if(old2>=19) break;
			}
			while(c3!=35 && c3!=form.endMarker)
			{
				c3=in.read();
				if(c3!=35 && c3!=form.endMarker)
					temp2[old3++]=(byte)c3;
				if(old3>=3) break;
			}

			//Prelevo MD5
			for(int u=0; u<lengthMd5; u++)
			{
				c3=in.read();
				md5[u]=(byte)c3;
			}

      if (!md5check.equalsHash(md5))
			{
      	BluetoothServerForm.updateStatus(form, Messages.getMessage("ReceivedError"), Md5Digest.getAlgorithm());
      }
      else
      {
			 	BluetoothServerForm.updateStatus(form, Messages.getMessage("ReceivedComplete"), "");
	  		BluetoothServerForm.enableImport(form, true);

	  		// c3 now holds the last digest byte; if it is not the end marker, one byte is skipped
	  		// and the next one is tested.
	  		if (c3!=form.endMarker)
	  		{
	 				in.read();
	  			c3 = in.read();
	  		}
			 	if (c3 == form.endMarker)
				{
		 			out.write(c3);
		 			out.flush();

  				BluetoothServerForm.requestStop(form, true);
			 	}
      }
  	}
  	catch (Throwable origin)
  	{
			BluetoothServerForm.reportError(form, "startReadThread", origin);
    }
    finally
    {
    	if (in != null)
    		try
    		{
	    		in.close();
	    		out.close();
    		}
    		catch(IOException ex)
    		{
    			BluetoothServerForm.reportError(form, "startReadThread IOException in close", ex);
    		}
    }
  }

}
