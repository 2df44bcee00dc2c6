/*
 * Builds a CryptoFilter from a group id and an empty group-field prototype.
 */
package safe.safestore;

public final class RecordGroupFieldQuery extends CryptoFilter
{
	public RecordGroupFieldQuery(final RecordId groupId) {
		super(groupId, new SafeRecordGroupField());
	}
}
