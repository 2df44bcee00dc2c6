/*
 * Builds a CryptoFilter from a record id and an empty SafeRecord prototype.
 */
package safe.safestore;

public final class RecordKeyQuery extends CryptoFilter
{
	public RecordKeyQuery(final RecordId recordId)
	{
		super(recordId, new SafeRecord());
	}
}
