package safe.safestore;

import unnamed.SafeStoreUtils;
import unnamed.Tokenizer;

public abstract class SafeBaseRecord{



	public SafeBaseRecord(){}


	public SafeBaseRecord(char type){
		this.recordType='\u0002';
		}


	/*
	 * Outputs the body of the specialized record.
	 */
	public StringBuffer serializeBody() {return new StringBuffer("");}

	/*
	 * Outputs the record key followed by the timestamp, padded to 20 digits,
	 * and by the given body, each preceded by the record type separator.
	 */
	public final StringBuffer serialize(final StringBuffer entityBodyToSerialize)
	{
		final StringBuffer buf =this.key.toStringBuffer();
		buf.append(this.recordType);
		buf.append(SafeStoreUtils.padLeft(this.timestamp,20,"0"));
		buf.append(this.recordType);
		buf.append(entityBodyToSerialize);
		return buf;
	}

	/*
	 * The actual parsing of the body of the specialized object is performed by this method,
	 * using byte stream format information by the inheriting class.
	 */
	public void deserializeBody(StringBuffer fields){}


	public final Tokenizer deserialize(final StringBuffer fieldsString)
	{

		Tokenizer t = new Tokenizer (fieldsString,this.recordType);
		this.key.setValue(Integer.parseInt(t.getToken(0)));
		t.removeElementAt(0);

		this.timestamp = t.getToken(0);
		t.removeElementAt(0);
		return t;
	}


	protected char recordType='\0';
	public RecordId key=new RecordId();
	public abstract RecordId getKey();
	public abstract String getSortKey();
	public final void updateTimestamp(){ this.timestamp = Long.toString(new java.util.Date().getTime());}
    private String timestamp = "";
    public final boolean hasTimestamp() {return !(this.timestamp==null||this.timestamp.length()==0||Long.parseLong(this.timestamp)==0L);}



}
