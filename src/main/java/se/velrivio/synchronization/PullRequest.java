/*
 * Pull request packet carrying a filter, knowledge text, the sync event type as an int code, and a
 * fixed platform name.
 */
package se.velrivio.synchronization;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class PullRequest extends SynchronizationPacket
{
	private EntityFilter Filter;
	private String Knowledge;
	private int SyncType;
	/**
	 * There is no setter for this field; it starts as "Android".
	 */
	private String PlatformType = "Android";

	public EntityFilter getFilter()
	{
		return Filter;
	}

	public void setFilter(EntityFilter filter)
	{
		Filter = filter;
	}

	public String getKnowledge()
	{
		return Knowledge;
	}

	public void setKnowledge(String knowledge)
	{
		Knowledge = knowledge;
	}

	public String getPlatFormType()
	{
		return PlatformType;
	}

	/**
	 * The code is converted through SyncEventType.fromInt on each read, and the field stays 0
	 * until it is set.
	 */
	public SyncEventType getSyncEventType()
	{
		return SyncEventType.fromInt(SyncType);
	}

	public void setSyncEventType(SyncEventType syncEventType)
	{
		SyncType = syncEventType.getValue();
	}

	@Override
	public String getDebugString()
	{
		List<SyncMetaObject> knowledge = null;
		// The knowledge text is parsed as a JSON list of SyncMetaObject only to count its entries.
		// Split packets and empty or missing knowledge report "N/A".
		if (!super.isSplit() && this.Knowledge != null && !this.Knowledge.isEmpty())
		{
			GsonSerializer serializer = new GsonSerializer();

			knowledge = (ArrayList<SyncMetaObject>) serializer.fromJsonType(Knowledge, new TypeToken<ArrayList<SyncMetaObject>>() { }.getType());
		}

		return super.getDebugString() + String.format(", Filter(Count): %s, SyncType: %s, Knowledge(Count): %s",
				(this.getFilter() != null && this.getFilter().getFilterList() != null) ? this.getFilter().getFilterList().size() : "0",
				this.getSyncEventType(),
				(knowledge != null) ? knowledge.size() : "N/A");
	}
}
