package eu.belravia.nativeapp;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Same-surface Dating URI rules. */
final class DatingRoute {
    static Map<String,String>query(URI uri)throws Exception{
        Map<String,String>values=new LinkedHashMap<>();String q=uri.getRawQuery();
        // A later duplicate key overwrites an earlier one, and a key without "=" maps to an empty
        // string. Decoding turns "+" into a space.
        if(q!=null)for(String part:q.split("&")){String[]kv=part.split("=",2);values.put(
                URLDecoder.decode(kv[0],"UTF-8"),kv.length==2?URLDecoder.decode(kv[1],"UTF-8"):"");}
        return values;
    }

    /** Carries the discovery filters over to the feed route after an action; profile/match routes stay as requested. */
    static String afterAction(String before,String after,String action){
        // Other actions, including a null action, return the server route untouched.
        if(!Arrays.asList("dating_like","dating_favorite","dating_pass","dating_superlike").contains(action))return after;
        try{URI afterUri=URI.create(after),beforeUri=URI.create(before);
            Map<String,String>from=query(beforeUri),to=query(afterUri);
            // The rewrite happens only between two feed routes on the same tab, where a missing
            // tab counts as "discover". Any "view" parameter marks a profile route.
            if(!"dating".equals(from.get("p"))||!"dating".equals(to.get("p"))||from.containsKey("view")||to.containsKey("view")
                    ||!from.getOrDefault("tab","discover").equals(to.getOrDefault("tab","discover")))return after;
            // A target on another host is left unchanged.
            if(afterUri.getHost()!=null&&beforeUri.getHost()!=null&&!afterUri.getHost().equalsIgnoreCase(beforeUri.getHost()))return after;
            // Filters present before an action overwrite or add to the new route. Keys absent
            // before keep whatever the new route had.
            for(String key:Arrays.asList("city","country","gender","goal","age_from","age_to","radius"))if(from.containsKey(key))to.put(key,from.get(key));
            StringBuilder query=new StringBuilder();
            for(Map.Entry<String,String>entry:to.entrySet()){if(query.length()>0)query.append('&');
                query.append(URLEncoder.encode(entry.getKey(),"UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(),"UTF-8"));}
            // The base is everything before the first "?" or "#". The query is re-encoded pair by
            // pair, so its encoding may differ from the server's. Any parse error returns the
            // route unchanged.
            String base=after.split("[?#]",2)[0];
            return base+"?"+query+(afterUri.getRawFragment()==null?"":"#"+afterUri.getRawFragment());
        }catch(Exception ignored){return after;}
    }
}
