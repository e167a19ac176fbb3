package se.velrivio.directoryservices.entity;

import java.util.List;
import java.util.UUID;

public class User extends DirectoryEntity
{
    /**
     * Defaults to 0 until set.
     */
    private int Id;
    private String Username = null;

    public int getId()
    {
        return Id;
    }

    public void setId(int id)
    {
        this.Id = id;
    }

    public String getUsername()
    {
        return Username;
    }

    public void setUsername(String username)
    {
        this.Username = username;
    }

    /**
     * Reads the user with the specified id.
     *
     * @param id The id of the user to read
     * @return The user whose id equals the specified id, or null if none exists
     */
    public static User Read(int id)
    {
        User user = null;
        // Scans the stored User list under the same lock as the relation methods. Returns null
        // when no User has been stored.
        synchronized(DirectoryEntityStorage.entitiesByType)
        {
            if (DirectoryEntityStorage.entitiesByType.containsKey(User.class.getName()))
            {
                List<DirectoryEntityBase> users = DirectoryEntityStorage.entitiesByType.get(User.class.getName());
                // Only entities stored under the User class name are in this list, so the cast
                // inside findById holds.
                user = (User)findById(users, id);
            }
        }

        return user;
    }

    /**
     * See {@link DirectoryEntity#Read(UUID, Class)}
     * @param guid The unique id of the directory entity
     * @return A directory entity of the specified type whose guid equals the specified guid
     */
    public static User Read(UUID guid)
    {
        return Read(guid, User.class);
    }

    /**
     * See
     * {@link DirectoryEntity#Read(List, Class)}
     *
     * @param guids Guids to get
     * @return A list of found directory entities based on guid.
     */
    public static List<User> Read(List<UUID> guids)
    {
        return Read(guids, User.class);
    }

    /**
     * See {@link DirectoryEntity#Count(Class)}
     * @return The number of directory entities of type User
     */
    public static int Count()
    {
        return Count(User.class);
    }

    /**
     * See {@link DirectoryEntity#Read(Class)}.
     * @return All directory entities of type User
     */
    public static List<User> Read()
    {
        return Read(User.class);
    }

    /**
     * See {@link DirectoryEntity#Delete(UUID, Class)}.
     * @param guid The unique id of the User entity to delete
     */
    public static void Delete(UUID guid)
    {
        Delete(guid, User.class);
    }

    /**
     * See {@link DirectoryEntity#DeleteAll(Class)}.
     */
    public static void DeleteAll()
    {
        DeleteAll(User.class);
    }

    //Returns the last user in the list with the given id
    private static DirectoryEntityBase findById(List<DirectoryEntityBase> users, int id)
    {
        DirectoryEntityBase filteredUser = null;

        for (DirectoryEntityBase user : users)
        {
            // There is no break, so with duplicate ids the last one in the list wins. Users whose
            // id was never set all match 0.
            if (((User)user).getId() == id)
            {
                filteredUser = user;
            }
        }

        return filteredUser;
    }
}
