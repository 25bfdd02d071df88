// Stand-in for the maker's JSON helper library (json.core.util), written on Gson.
package json.core.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /** The JSON array text as a list of cls; null for empty text. */
    public static <T> List<T> parseList(String text, Class<T> cls) {
        return GSON.fromJson(text, TypeToken.getParameterized(List.class, cls).getType());
    }
}
