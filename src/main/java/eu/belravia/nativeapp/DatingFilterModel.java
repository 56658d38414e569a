/*
 * Builds Dating filter state from the "filters" array of forms, each holding a "fields" array.
 * Only eight known field names are kept: their plain-text values go to values, and the label of
 * the matching enabled option goes to labels. Both maps then feed DatingScreenPolicy, which
 * derives the city, the summary and the reset route.
 */
package eu.belravia.nativeapp;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Prepared Dating filter rows: selected values, their option labels and derived summary. */
final class DatingFilterModel {
    final JSONArray forms;
    final Map<String, String> values = new LinkedHashMap<>(), labels = new LinkedHashMap<>();
    final String city, summary, reset;
    DatingFilterModel(JSONObject data) {
        forms = data.optJSONArray("filters");
        if (forms != null) for (int i = 0; i < forms.length(); i++) {
            JSONObject f = forms.optJSONObject(i); if (f==null) continue; JSONArray fs=f.optJSONArray("fields"); if (fs==null) continue;
            // A later field with the same name overwrites the earlier value. If several enabled
            // options share the selected value, the last label wins.
            for (int j = 0; j < fs.length(); j++) { JSONObject fld = fs.optJSONObject(j); if(fld==null)continue; String name=fld.optString("name"); String value=ContentPolicy.plain(fld.optString("value")); if(!Arrays.asList("city","country","gender","goal","age_from","age_to","radius","tab").contains(name))continue; values.put(name,value); JSONArray options=fld.optJSONArray("options"); if(options!=null)for(int k=0;k<options.length();k++){JSONObject o=options.optJSONObject(k); if(o!=null && !o.optBoolean("disabled") && value.equals(o.optString("value")))labels.put(name,ContentPolicy.plain(o.optString("label")));}
            }
        }
        // The reset route uses the "tab" field when one was kept, otherwise the top-level "tab".
        city=DatingScreenPolicy.city(values,""); summary=DatingScreenPolicy.filterSummary(values,labels); reset=DatingScreenPolicy.resetRoute(values.getOrDefault("tab",data.optString("tab")));
    }
    /**
     * A non-null array holding no objects still counts as unavailable.
     */
    boolean available(){ if(forms==null)return false; for(int i=0;i<forms.length();i++) if(forms.optJSONObject(i)!=null)return true; return false; }
}
