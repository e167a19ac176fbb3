/*
 * Options for a pull call, carrying an EntityFilter that can be replaced later.
 */
package se.velrivio.synchronization;

public class PullArgs
{
    private EntityFilter filter;

    public PullArgs(EntityFilter filter)
    {
        this.filter = filter;
    }

    public EntityFilter getFilter()
    {
        return filter;
    }

    public void setFilter(EntityFilter filter)
    {
        this.filter = filter;
    }
}
