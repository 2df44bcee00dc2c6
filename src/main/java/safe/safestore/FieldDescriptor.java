/*
 * Read-only view of a field: its record field, name and description.
 */
package safe.safestore;

public interface FieldDescriptor
{

	public abstract SafeRecordField getRecordField();
	public abstract String getName();
	public abstract String getDescription();
}
