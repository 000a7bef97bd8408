/*
 * Wraps a JSON string and reads or writes values inside it by path: steps joined by "->", each
 * being a key, a key with an index such as items[2], or a bare index such as [0]. Reads go through
 * query, which splits the path and lets resolvePath walk it recursively, reparsing the current
 * text at each step and returning the reached value as text, or null on any failure; the public
 * getters turn null into "". setValue parses the stored JSON into objects, lets setPath place the
 * new value along the same kind of path, and serializes the result back. The JSON string is the
 * only state and the only thing written to and read from a Parcel.
 */
package com.galvinor.employee.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsonPathHolder implements Parcelable {

    /**
     * May be null, after the no-arg constructor or a select on a path that does not resolve.
     */
    private String json;

    public JsonPathHolder() {
        this.json = null;
    }

    public JsonPathHolder(String json) {
        this.setJson(json);
    }

    protected JsonPathHolder(Parcel in) {
        json = in.readString();
    }

    public static final Creator<JsonPathHolder> CREATOR = new Creator<JsonPathHolder>() {
        @Override
        public JsonPathHolder createFromParcel(Parcel in) {
            return new JsonPathHolder(in);
        }

        @Override
        public JsonPathHolder[] newArray(int size) {
            return new JsonPathHolder[size];
        }
    };

    private static String resolvePath(String json, List<String> paths) {
        try {
            // Base case: with no steps left, the current text is the result, unvalidated.
            if (paths.size() == 0) return json;

            String p = paths.get(0);
            // Consumes the caller's list; query builds a fresh list for every call, so nothing is
            // shared.
            paths.remove(0);
            String arrayName = p;
            int arrayIndex = -1;

            // E.g. "items[2]" gives name "items" and index 2, and "[0]" gives "" and 0; only the
            // first bracket pair is read, so "a[1][2]" uses index 1.
            if (p.contains("[")) {
                int startIndex = p.indexOf("[");
                int endIndex = p.indexOf("]");

                arrayName = p.substring(0, startIndex);
                arrayIndex = Integer.valueOf(p.substring(startIndex + 1, endIndex));
            }

            // The tokener identifies the top-level kind so the text can be reparsed as the right
            // type.
            Object obj = new JSONTokener(json).nextValue();
            if (obj instanceof JSONObject) {
                JSONObject jsonObject = new JSONObject(json);
                if (arrayIndex == -1) {
                    // String.valueOf turns a nested object back into JSON text for the next step;
                    // e.g. {"a":{"b":5}} with "a->b" yields "{"b":5}" and then "5". A missing key
                    // throws and yields null.
                    return resolvePath(String.valueOf(jsonObject.get(arrayName)), paths);
                } else {
                    return resolvePath(String.valueOf(jsonObject.getJSONArray(arrayName).get(arrayIndex)), paths);
                }
            } else if (obj instanceof JSONArray) {
                JSONArray jsonArray = new JSONArray(json);
                if (arrayName.equalsIgnoreCase("") && arrayIndex != -1) {
                    return resolvePath(String.valueOf(jsonArray.get(arrayIndex)), paths);
                }
            } else if (obj instanceof String) {
                // A bare string value matches only an empty step and is returned as is.
                if (arrayName.equalsIgnoreCase("") && arrayIndex == -1) {
                    return json;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Every unmatched case and every caught exception end here.
        return null;
    }

    private static String query(String json, String path) {
        List<String> paths = new ArrayList<>();
        // An empty path means the whole document; otherwise the path is split on "->".
        if (!path.equalsIgnoreCase("")) {
            Collections.addAll(paths, path.split("->"));
        }

        return resolvePath(json, paths);
    }

    public void setJson(String json) {
        // An empty path returns the input unchanged, so the text is stored without any validation.
        this.json = query(json, "");
    }

    public String getValue(String path) {
        String res = query(json, path);
        if (res == null) res = "";
        return res;
    }

    public String getJson() {
        String res = query(json, "");
        if (res == null) res = "";
        return res;
    }

    public JsonPathHolder select(String path) {
        JsonPathHolder jp = new JsonPathHolder();
        // Assigns directly, so an unresolved path leaves the new holder's json null and its
        // getters return "".
        jp.json = query(json, path);

        return jp;
    }

    public int count(String path) {
        // Anything but an array, including null or "", gives 0; e.g. "[1,2,3]" gives 3.
        String jres = query(json, path);
        try {
            Object obj = new JSONTokener(jres).nextValue();
            if (obj instanceof JSONArray) {
                JSONArray jArr = new JSONArray(jres);
                return jArr.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static JSONObject buildJsonObject(String... args) {
        try {
            JSONObject jObject = new JSONObject();
            // Arguments are key/value pairs and a trailing odd argument is ignored, e.g.
            // ("a","1","b") gives {"a":"1"}; a repeated key keeps the last value, and every value
            // is stored as a string.
            for (int i=0; i<Math.floor(args.length / 2); i++) {
                jObject.put(args[(i*2)], args[(i*2) + 1]);
            }
            return jObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject toJsonObject() {
        // Only a top-level object converts; array text fails to parse and gives null.
        if (json != null && json.length() > 0) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public List<String> getValues(String arrayPath, String objectPath) {
        List<String> listRes = new ArrayList<>();
        JsonPathHolder jph = new JsonPathHolder();
        // A missing arrayPath yields "", which count treats as 0, so the result is an empty list.
        jph.setJson(getValue(arrayPath));

        int cnt = jph.count("");
        for (int i=0;i<cnt;i++) {
            // E.g. objectPath "name" queries "[0]->name", "[1]->name" and so on; an element
            // lacking the field contributes "".
            listRes.add(jph.getValue("[" + String.valueOf(i) + "]->" + objectPath));
        }

        return listRes;
    }

    public List<JsonPathHolder> selectAll(String arrayPath, String objectPath) {
        List<JsonPathHolder> listRes = new ArrayList<>();
        JsonPathHolder jph = new JsonPathHolder();
        jph.setJson(getValue(arrayPath));

        int cnt = jph.count("");
        for (int i=0;i<cnt;i++) {
            listRes.add(
                    jph.select(
                            "[" +
                                    String.valueOf(i) +
                                    "]" +
                                    (objectPath.equalsIgnoreCase("") ? "" : "->" + objectPath)
                    )
            );
        }

        return listRes;
    }

    public List<JsonPathHolder> selectList(String path) {
        return selectAll(path, "");
    }

    /**
     * Mutates curObject in place: earlier steps descend and the last step writes. A missing
     * intermediate key throws and is caught, so no intermediate nodes are created, while a
     * last-step key is added if absent and an out-of-range last index pads the array with nulls.
     */
    private static void setPath(Object curObject, List<String> paths, Object val) {
        try {
            if (paths.size() > 0) {
                String p = paths.get(0);
                paths.remove(0);
                String arrayName = p;
                int arrayIndex = -1;

                if (p.contains("[")) {
                    int startIndex = p.indexOf("[");
                    int endIndex = p.indexOf("]");

                    arrayName = p.substring(0, startIndex);
                    arrayIndex = Integer.valueOf(p.substring(startIndex + 1, endIndex));
                }

                if (curObject instanceof JSONObject) {
                    if (arrayIndex == -1) {
                        if (paths.size() == 0) {
                            ((JSONObject) curObject).put(arrayName, val);
                        } else {
                            setPath(((JSONObject) curObject).get(arrayName), paths, val);
                        }
                    } else {
                        if (paths.size() == 0) {
                            ((JSONObject) curObject).getJSONArray(arrayName).put(arrayIndex, val);
                        } else {
                            setPath(((JSONObject) curObject).getJSONArray(arrayName).get(arrayIndex), paths, val);
                        }
                    }
                } else if (curObject instanceof JSONArray) {
                    if (arrayName.equalsIgnoreCase("") && arrayIndex != -1) {
                        if (paths.size() == 0) {
                            ((JSONArray) curObject).put(arrayIndex, val);
                        } else {
                            setPath(((JSONArray) curObject).get(arrayIndex), paths, val);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setValue(String path, String val) {
        try {
            Object object = null;
            // When the stored text is neither an object nor an array, object stays null and the
            // later toString throws, so json is left unchanged.
            Object obj = new JSONTokener(json).nextValue();
            if (obj instanceof JSONObject) {
                object = new JSONObject(json);
            } else if (obj instanceof JSONArray) {
                object = new JSONArray(json);
            }
            // JSON object or array text is inserted as nested structure; anything else, even "5"
            // or "true", is stored as the raw string.
            Object newValue = new JSONTokener(val).nextValue();
            if (newValue instanceof JSONObject) {
                newValue = new JSONObject(val);
            } else if (newValue instanceof JSONArray) {
                newValue = new JSONArray(val);
            } else {
                newValue = val;
            }
            List<String> paths = new ArrayList<>();
            if (!path.equalsIgnoreCase("")) {
                Collections.addAll(paths, path.split("->"));
            }

            // With an empty path nothing is written and json is just re-serialized.
            setPath(object, paths, newValue);

            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the json string; CREATOR reads it back through the Parcel constructor,
        // bypassing setJson.
        dest.writeString(json);
    }
}
