package se.velrivio.directoryservices.entity;

import java.util.List;
import java.util.UUID;

/**
 * The static methods fix the type to Group for the generic DirectoryEntity helpers. They sit
 * beside, and do not replace, the inherited instance Create, Update and Delete.
 */
public class Group extends DirectoryEntity
{
    private String Name;

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        this.Name = name;
    }

    /**
     * See {@link DirectoryEntity#Read(UUID, Class)}
     * @param guid The unique id of the directory entity
     * @return A directory entity of the specified type whose guid equals the specified guid
     */
    public static Group Read(UUID guid)
    {
        return Read(guid, Group.class);
    }

    /**
     * See {@link DirectoryEntity#Read(List, Class)}.
     * @param guids Guids to get
     * @return A list of found directory entities based on guid.
     */
    public static List<Group> Read(List<UUID> guids)
    {
        return Read(guids, Group.class);
    }

    /**
     * See {@link DirectoryEntity#Count(Class)}
     * @return The number of directory entities of type Group
     */
    public static int Count()
    {
        return Count(Group.class);
    }

    /**
     * See {@link DirectoryEntity#Read(Class)}.
     * @return All directory entities of type Group
     */
    public static List<Group> Read()
    {
        return Read(Group.class);
    }

    /**
     * See {@link DirectoryEntity#Delete(UUID, Class)}.
     * @param guid The unique id of the Group entity to delete
     */
    public static void Delete(UUID guid)
    {
        Delete(guid, Group.class);
    }

    /**
     * See {@link DirectoryEntity#DeleteAll(Class)}.
     */
    public static void DeleteAll()
    {
        // Clears every Group held by the repository.
        DeleteAll(Group.class);
    }
}
