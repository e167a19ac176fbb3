/*
 * Packet that starts a pull, carrying knowledge text, a filter and the pull reason as an int code.
 * Its debug string reads the knowledge text differently for each reason.
 */
package se.velrivio.synchronization;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PullInvokeMessage extends SynchronizationPacket
{
	private String Knowledge;
	private int InvokeReason;
	private EntityFilter Filter;

	public EntityFilter getFilter()
	{
		return Filter;
	}

	public void setFilter(EntityFilter filter)
	{
		this.Filter = filter;
	}

	public String getKnowledge()
	{
		return Knowledge;
	}

	public void setKnowledge(String knowledge)
	{
		this.Knowledge = knowledge;
	}

	public void setPullInvokeReason(PullInvokeReason invokeReason)
	{
		this.InvokeReason = invokeReason.getValue();
	}

	public PullInvokeReason getPullInvokeReason()
	{
		// An int with no matching reason throws IllegalArgumentException. An unset field is 0,
		// which gives CLIENT_LOGIN.
		return PullInvokeReason.fromInt(this.InvokeReason);
	}

	@Override
	public String getDebugString()
	{
		List<UUID> guidList = null;
		// Split packets and empty or missing knowledge give "N/A" for the count. For CLIENT_LOGIN
		// the text is a JSON array of UUIDs, so two entries count 2. For AUTOMATIC_PUSH it is one
		// UUID string, which counts 1. MANUAL_PUSH leaves the count at "N/A".
		if (!super.isSplit() && this.Knowledge != null && !this.Knowledge.isEmpty())
		{
			GsonSerializer serializer = new GsonSerializer();

			if (getPullInvokeReason() == PullInvokeReason.CLIENT_LOGIN)
			{
				guidList = (ArrayList<UUID>) serializer.fromJsonType(this.Knowledge, new TypeToken<ArrayList<UUID>>() { }.getType());
			}
			else if (getPullInvokeReason() == PullInvokeReason.AUTOMATIC_PUSH)
			{
				guidList = new ArrayList<UUID>();
				guidList.add(UUID.fromString(this.Knowledge));
			}
		}

		return super.getDebugString() + String.format(", Knowledge(Count): %s, Filter(Count): %s, ObjectType: %s",
				(guidList != null) ? guidList.size() : "N/A",
				(this.getFilter() != null && this.getFilter().getFilterList() != null) ? this.getFilter().getFilterList().size() : "0",
				this.getObjectType());

	}
}
