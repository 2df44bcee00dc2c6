package safe.safestore.midlet;

import javax.microedition.lcdui.TextField;

import safe.safestore.FieldDescriptor;
import safe.safestore.SafeRecordField;

/** classe di tipo TextField per la visualizzazione di un testo o password */
public final class SafeTextItem extends TextField implements FieldDescriptor {
	//
	// Variabili d'istanza (attributi)
	//
	// SafeField relativo al TextField
	private SafeRecordField recordField = null;
	//
	// Interfaccia aggiuntiva alla classe TextField
	//
	// SafeField relativo al TextField
	public final SafeRecordField getRecordField() {
		// Returns the record field given at construction; it is never null there, since the
		// constructor dereferences it.
		return recordField;
	}
	public final String getName() {
		return getString();
	}
	public final String getDescription() {
		return "";
	}
	/**
	 * Keeps the record content equal to the displayed text whenever the text is set in code. The
	 * null check covers calls made before the constructor assigns recordField.
	 */
	public final void setString(String stringValue) {
		super.setString(stringValue );
		if (recordField != null) {
			recordField.content.setValue( stringValue);
		}
	}
	//
	// Costruttore
	//
	public SafeTextItem(String label, String text, int maxSize, int constraints, SafeRecordField recordField) {
		// The initial text is cut to maxSize characters so that the TextField accepts it. For
		// example, a 12-character text with maxSize 8 keeps its first 8 characters.
		super(label, text.length() <= maxSize ? text : text.substring(0, maxSize), maxSize, constraints);
		this.recordField = recordField;
		// The record content starts from the possibly truncated field text, not from the raw
		// argument. recordField must not be null here.
		this.recordField.content.setValue( getName());
	}
}
