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

    /** A known tab name, or "discover" for anything else (null included). */
    static String tab(String value) { return value != null && DatingScreenPolicy.TABS.contains(value) ? value : "discover"; }

    /**
     * True only for a positive id and a route that, resolved against origin, stays on that origin
     * and is exactly ?p=dating&view=id with an optional known from tab.
     */
    static boolean profileRoute(int id, String route, String origin) {
        if (id <= 0 || route == null || route.isEmpty()) return false;
        try {
            URI base = new URI(origin), uri = base.resolve(route); String path = uri.getRawPath();
            if (!base.getScheme().equalsIgnoreCase(String.valueOf(uri.getScheme())) || !base.getHost().equalsIgnoreCase(String.valueOf(uri.getHost()))
                    || base.getPort() != uri.getPort() || path != null && !path.isEmpty() && !path.equals("/") || uri.getRawQuery() == null) return false;
            Map<String, String> query = query(uri);
            // A repeated key would be collapsed by query(), so the pair count must match.
            if (query.size() != uri.getRawQuery().split("&").length || !"dating".equals(query.get("p")) || !String.valueOf(id).equals(query.get("view"))) return false;
            for (String key : query.keySet()) if (!key.equals("p") && !key.equals("view") && !key.equals("from")) return false;
            return !query.containsKey("from") || DatingScreenPolicy.TABS.contains(query.get("from"));
        } catch (Exception ignored) { return false; }
    }

    /** The feed of the tab the route came from. */
    static String returnRoute(String route) { return "/?p=dating&tab=" + DatingScreenPolicy.sourceTab(route); }
}
