/*
 * Bundles the target path, query parameters, queue priority and persistence for one send or query.
 * Constructors that take a priority chain through a private constructor that rejects a null
 * priority or persistence and creates empty query parameters; the other constructors leave both
 * null. The path comes either from a string or from a TypeReference converted by
 * UriHelper.javaTypeToPath, and every path-taking constructor and the setter reject null.
 */
package se.velrivio.core.communication;

/**
 * Contains path and query parameters as well as information whether the message
 * should be queued or sent immediately to the server.
 * 
 */
public class RequestArgs {

    private QueryParameters queryParameters;
    private String path;

    private QueuePriority queuePriority;
    private Persistence persistence;

    public RequestArgs() {
        queryParameters = new QueryParameters();
    }

    /**
     * Stores the given object itself, not a copy, so later changes by the caller show here; a null
     * argument is kept, and getQueryParameters then returns null.
     */
    public RequestArgs(QueryParameters queryParameters) {
        this.queryParameters = queryParameters;
    }

    public RequestArgs(String path) {
        // Runs first to create empty query parameters; the null check can only follow it, because
        // a this() call must be the first statement.
        this();

        if (path == null) {
            throw new IllegalArgumentException("Path of RequestArgs cannot be null");
        }

        this.path = path;
    }

    public RequestArgs(String path, QueuePriority queuePriority, Persistence persistence) {
        this(queuePriority, persistence);

        if (path == null) {
            throw new IllegalArgumentException("Path of RequestArgs cannot be null");
        }

        this.path = path;
    }

    public <T extends EntityBase> RequestArgs(TypeReference<T> collectionType) {

        if (collectionType == null) {
            throw new IllegalArgumentException("Cannot construct a new RequestArgs with null as typeReference");
        }

        queryParameters = new QueryParameters();
        // The path is derived from the type's name, so a type named a.b.Foo becomes Foo.
        path = UriHelper.javaTypeToPath(collectionType);

    }

    public <T extends EntityBase> RequestArgs(TypeReference<T> collectionType, QueuePriority queuePriority,
                                              Persistence persistence) {
        this(queuePriority, persistence);

        if (collectionType == null) {
            throw new IllegalArgumentException("Cannot construct a new RequestArgs with null as typeReference");
        }

        path = UriHelper.javaTypeToPath(collectionType);
    }

    /**
     * Shared by every constructor that takes a priority; it validates before assigning, so a
     * failed construction never reaches the path checks.
     */
    private RequestArgs(QueuePriority queuePriority, Persistence persistence) {

        if (queuePriority == null) {
            throw new IllegalArgumentException("priority cannot be null");
        }

        if (persistence == null) {
            throw new IllegalArgumentException("persistence cannot be null");
        }

        this.queuePriority = queuePriority;
        this.persistence = persistence;

        queryParameters = new QueryParameters();
    }

    /**
     * Gets the query parameters
     * 
     * @return query parameters
     */
    public QueryParameters getQueryParameters() {
        return queryParameters;
    }

    /**
     * Gets the uri path
     * 
     * @return uri path
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the uri path
     * 
     * @param path
     *            Value of the uri path
     */
    public void setPath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("path of RequestArgs cannot be null");
        }
        this.path = path;
    }

    /**
     * Null when the object came from a constructor without a priority, since only the setter and
     * the private constructor assign it.
     */
    public QueuePriority getQueuePriority() {
        return queuePriority;
    }

    public void setQueuePriority(QueuePriority queuePriority) {
        if (queuePriority == null) {
            throw new IllegalArgumentException("priority of RequestArgs cannot be null");
        }
        this.queuePriority = queuePriority;
    }

    public Persistence getPersistence() {
        return persistence;
    }

    public void setPersistence(Persistence persistence) {
        if (persistence == null) {
            throw new IllegalArgumentException("persistence of RequestArgs cannot be null");
        }
        this.persistence = persistence;
    }
}
