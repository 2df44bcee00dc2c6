package safe.safestore.midlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.DateField;

import safe.safestore.FieldDescriptor;
import safe.safestore.SafeRecordField;
import unnamed.SafeStoreUtils;

/** classe di tipo DateField per l'inserimento di una data */
public final class DateInputField extends DateField implements FieldDescriptor {
	//
	// Variabili d'istanza (attributi)
	//
	// record relativo al DateField
	private SafeRecordField recordField = null;
	
	//
	// Interfaccia aggiuntiva alla classe DateField
	//
	// SafeField relativo al DateField
	public final SafeRecordField getRecordField() {
		return recordField;
	}
	/**
	 * Formats as dd/MM/yyyy in the device time zone: 5 March 2024 gives "05/03/2024". A missing
	 * date is formatted as the epoch instant.
	 */
	public final String getName() {
		Date date = getDate();
		if (date == null)
			date = new Date(0);
		Calendar c = Calendar.getInstance();            
		c.setTime(date);
		return SafeStoreUtils.padLeftNumber(c.get(Calendar.DATE),2,"0")+"/"+SafeStoreUtils.padLeftNumber((c.get(Calendar.MONTH)+1),2,"0")+"/"+Integer.toString(c.get(Calendar.YEAR));
	}

	/**
	 * Matches the date the constructor puts in the field.
	 */
	public final String getDescription() {
		return "01/01/2100";
	}
	
	//
	// Costruttore
	//
	public DateInputField(String label, int mode, SafeRecordField recordField) {
		super(label ,DateField.DATE);
		// inizializzare record field associato al date field
		this.recordField = recordField;
		// inizializzare il dateField con la data 01/01/2100
		// Unlike SafeTextItem, the record content is not set from the field here.
		setDate(SafeStoreUtils.parseDateTime("01/01/2100"));
	}
}
