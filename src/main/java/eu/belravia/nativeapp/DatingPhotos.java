package eu.belravia.nativeapp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery rules for Dating card, edit, and viewer.
 *
 * <p>Identity rule: a positive photo id is the identity. Without it, the normalized
 * source is the fallback identity. Duplicate entries collapse, and the main image is
 * used only when photos[] yields nothing.</p>
 */
final class DatingPhotos {
    static String source(Object value) {
        if(!(value instanceof String))return"";
        return PhotoGalleryPolicy.source((String)value);
    }

    /** Rebuilds one unambiguous source gallery for public discovery/detail views. */
    static JSONArray gallery(JSONObject profile) {
        LinkedHashSet<String> item = new LinkedHashSet<>();
        JSONArray raw = profile == null ? null : profile.optJSONArray("photos");
        if(raw!=null)for(int j=0;j<raw.length();j++){
            Object photo=raw.opt(j);
            // Entries may be objects with a "url" or bare strings. Insertion order is kept and
            // equal sources collapse.
            String url=source(photo instanceof JSONObject?((JSONObject)photo).opt("url"):photo);
            if(!url.isEmpty())item.add(url);
        }
        String main=profile==null?"":source(profile.opt("image"));
        // The main image is a fallback only; it is never added beside real photos.
        if(item.isEmpty() && !main.isEmpty())item.add(main);
        JSONArray out=new JSONArray();for(String url:item)out.put(url);return out;
    }

    /** Builds one safe editable entry per visible photo. */
    static List<JSONObject> editor(JSONArray photos){
        List<JSONObject> out=new ArrayList<>();
        Set<String> seen=new HashSet<>();
        if(photos==null)return out;
        for(int i=0;i<photos.length();i++){
            JSONObject photo=photos.optJSONObject(i);
            if(photo==null)continue;
            String url=source(photo.opt("url"));
            if(url.isEmpty())continue;
            int id=DatingOwnProfile.id(photo);
            // Positive ids take precedence as the dedup key, so two entries with the same id but
            // different urls collapse to the first. Each kept entry is a copy made through
            // toString, so putting the normalized url leaves the input untouched. A failed copy
            // drops the entry.
            if(seen.add(id>0?"id:"+id:"url:"+url))try{out.add(new JSONObject(photo.toString()).put("url",url));}catch(JSONException ignored){}
        }
        return out;
    }

    static JSONArray editorGallery(List<JSONObject> photos){
        LinkedHashSet<String> item=new LinkedHashSet<>();
        for(JSONObject p:photos)item.add(p.optString("url"));
        JSONArray out=new JSONArray();for(String url:item)out.put(url);return out;
    }

    static boolean main(JSONArray photos, JSONObject target){
        JSONObject first=photos==null?null:photos.optJSONObject(0);
        if(first==null||source(first.opt("url")).isEmpty())return false;
        int firstId=DatingOwnProfile.id(first),targetId=DatingOwnProfile.id(target);
        // With a positive first id, the match is by id only. Otherwise the target must also lack
        // an id and share the normalized source.
        return firstId>0?firstId==targetId:targetId<1&&source(first.opt("url")).equals(source(target.opt("url")));
    }

    /**
     * An unknown source, or an empty array, yields 0, so the viewer opens at the first photo.
     */
    static int index(JSONArray photos,String source){for(int i=0;i<photos.length();i++)if(source.equals(photos.opt(i)))return i;return 0;}
}
