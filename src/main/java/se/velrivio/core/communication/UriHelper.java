/*
 * Turns Java type names or paths into server path names: it renames boxed number and char types,
 * flattens generic arguments into an "Of" chain without packages, and rewrites an EntityList
 * wrapper as its element name plus "List".
 */
package se.velrivio.core.communication;

public class UriHelper {

    private static final String entityListTypeName = "VelriVio.Core.Communication.EntityList";

    public static <T> String javaTypeToPath(TypeReference<T> collectionType) {
        return convertEntityListType(mapJavaTypeNames(collectionType.toString()));
    }

    static String toServerPath(String path) {
        return convertEntityListType(mapJavaTypeNames(path));
    }

    /**
     * Cuts the EntityList name, the "<" after it and the final ">", so
     * "VelriVio.Core.Communication.EntityList<Int32>" becomes "Int32List"; mapJavaTypeNames must
     * run first for the prefix to match.
     */
    static String convertEntityListType(String path) {
        // if path starts with an EntityList
        return path.startsWith(entityListTypeName) ?
                convertGenericType(path.substring(entityListTypeName.length() + 1, path.length() - 1)) + "List" :
                convertGenericType(path);
    }

    private static String convertGenericType(String type) {
        String result = "";
        String temp = type.replace(">", "");
        // Removing ">" and then splitting on "<" turns "a.Foo<b.Bar<c.Baz>>" into Foo, Bar and
        // Baz, joined as "FooOfBarOfBaz".
        String[] arguments = temp.split("<");
        if (arguments.length == 1) {
            result = stripPackageName(arguments[0]);
        } else {
            for (int i = 0; i < arguments.length; ++i) {
                if (i > 0) {
                    result += "Of";
                }
                // Comma-separated arguments are joined with no separator, so "Map<K,V>" gives
                // "MapOfKV".
                String[] subArguments = arguments[i].split("\\,");
                if (subArguments.length == 1) {
                    result += stripPackageName(arguments[i]);
                } else {
                    for (int j = 0; j < subArguments.length; ++j) {
                        result += stripPackageName(subArguments[j]);
                    }
                }
            }
        }
        return result;
    }

    private static String stripPackageName(String typeName) {
        String result = typeName;
        String[] parts = typeName.split("\\.");
        if (parts.length > 0) {
            result = parts[parts.length - 1];
        }

        // Keeps only what follows the first "$", or failing that the first "+", so "Outer$Inner"
        // gives "Inner"; trim removes spaces left after commas.
        if (result.contains("$")) {
            result = result.substring(result.indexOf("$")+1);
        }
        else if (result.contains("+")) {
            result = result.substring(result.indexOf("+")+1);
        }
        return result.trim();
    }

    /**
     * These are plain text replacements anywhere in the string, so generic arguments are renamed
     * too, e.g. "java.lang.Integer" becomes "Int32".
     */
    private static String mapJavaTypeNames(String path) {
        path = path.replace("java.lang.Float", "Single");
        path = path.replace("java.lang.Short", "Int16");
        path = path.replace("java.lang.Integer", "Int32");
        path = path.replace("java.lang.Long", "Int64");
        path = path.replace("java.lang.Character", "Char");
        path = path.replace("se.velrivio.core.communication.EntityList", "VelriVio.Core.Communication.EntityList");
        return path;
    }
}
