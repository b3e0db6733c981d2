/*
 * Provides small query helpers over org.json arrays. findObjectByValue turns its comparator into a
 * Block predicate, filters with filteredArray, and returns the first or last match through first
 * or last. removeObjects filters a named array inside an object and writes back a new array
 * without the matches. makeJSON builds an object from alternating keys and values.
 */
package de.tordeza.main.helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    public enum Result {
        FIRST,
        LAST
    }
    public enum Comparator{
        EQUAL,
        NOTEQUAL
    }

     /**
      * For example, with [{"id":1},{"id":2},{"id":1,"x":true}], key "id", value 1, EQUAL and LAST,
      * the third object is returned. Matching uses value.equals, so the value's type must equal
      * that of the parsed field. With NOTEQUAL, objects that lack the key also match.
      */
     public static JSONObject findObjectByValue(JSONArray array, String key, Object value, Comparator comparator, Result result){
         Block block = null;
         switch(comparator){
            case EQUAL:
                block = new Block() {
                    @Override
                    public boolean predicate(JSONObject item) {
                        return value.equals(item.opt(key));
                    }
                };
                break;
            case NOTEQUAL:
                block = new Block() {
                    @Override
                    public boolean predicate(JSONObject item) {
                        return !value.equals(item.opt(key));
                    }
                };
                break;
        }
        if(block == null){
            return null;
        }

        final JSONArray filtered = filteredArray(array, block);

        return result == Result.FIRST ? first(filtered) : last(filtered);
    }

    public interface Block{
        public boolean predicate(JSONObject item);
    }

    public static JSONArray filteredArray(JSONArray array, Block block){
        JSONArray result = new JSONArray();

        // The try wraps the whole loop, so a non-object element stops filtering and the matches
        // found so far are returned.
        try{
            for(int i = 0;i < array.length(); i++){
                if(block.predicate(array.getJSONObject(i))){
                    result.put(array.getJSONObject(i));
                }
            }
        }catch(Exception e){}

        return result;
    }

    /**
     * Keys sit at even indexes and must be Strings: makeJSON("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. A JSONException stops the loop and returns the pairs added so far.
     */
    public static JSONObject makeJSON(Object... args){
        JSONObject json = new JSONObject();
        try{
            for(int i = 0;i < args.length;i += 2){
                json.put((String)args[i],args[i+1]);
            }
        }catch (JSONException e){}
        return json;
    }

    /**
     * list.remove matches with JSONObject equals, which org.json does not override, so exactly the
     * instances found by the filter are removed. The return value is the number removed, and the
     * key is set to a newly built array.
     */
    public static int removeObjects(JSONObject o, String key, Block block){
        try{
            List<JSONObject> list = arrayToList(o.optJSONArray(key));
            JSONArray filtered = filteredArray(o.optJSONArray(key), block);
            for(int i = 0; i < filtered.length(); i++){
                list.remove(filtered.optJSONObject(i));
            }
            o.put(key, listToArray(list));
            return filtered.length();
        }catch (JSONException e){
            return 0;
        }
    }

    /**
     * Elements that are not objects become null entries in the list.
     */
    public static List<JSONObject> arrayToList(JSONArray array){
        List<JSONObject> result = new ArrayList<JSONObject>();
        for(int i = 0;i < array.length();i++){
            result.add(array.optJSONObject(i));
        }
        return result;
    }
    public static JSONArray listToArray(List<JSONObject> list){
        JSONArray result = new JSONArray();

        for (JSONObject item : list){
            result.put(item);
        }

        return result;
    }

    /**
     * Returns null for a null or empty array, or when the first element is not an object.
     */
    public static JSONObject first(JSONArray array){
        if(array == null){
            return null;
        }else if(array.length() == 0){
            return  null;
        }

        try{
            return array.getJSONObject(0);
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Same rules as first, applied to the final element.
     */
    public static JSONObject last(JSONArray array){
        if(array == null){
            return null;
        }else if(array.length() == 0){
            return  null;
        }

        try{
            return array.getJSONObject(array.length()-1);
        }catch(Exception e){
            return null;
        }
    }
}
