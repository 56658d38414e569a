/*
 * Decides whether a server response confirms one specific like, favorite or pass. acknowledged()
 * first validates the local request fields and nonce, then requires the receipt to echo the
 * account, action, nonce, target and desired state. matchedRoute() builds on it and accepts a
 * match route only when the receipt names the liked target and the exact expected URL.
 * fingerprint() keys on the same action, target and state fields.
 */
package eu.belravia.nativeapp;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/** Validates Dating mutation requests against the server's receipt. */
final class DatingRequest {
    static boolean action(String action){
        return Arrays.asList("dating_like","dating_favorite","dating_pass").contains(action);
    }

    static String fingerprint(Map<String,String> fields) {
        // Missing fields become "", so the fingerprint never sees null.
        return SendKey.fingerprint(fields.getOrDefault("action",""), fields.getOrDefault("target_id",""),
                fields.getOrDefault("native_state",""));
    }

    // Only Integer or Long values count; anything else yields -1.
    private static long integer(JSONObject source, String name) {
        Object value=source.opt(name);
        return value instanceof Integer || value instanceof Long ? ((Number)value).longValue() : -1L;
    }

    /** Accepts success only when the server receipt matches this exact account, action, nonce and target. */
    static boolean acknowledged(JSONObject payload,int sessionUser,String action,String nonce,Map<String,String> fields){
        // The nonce must be exactly 32 lowercase hex characters. The confirmation flag must be
        // Boolean true, not the string "true".
        if(payload==null||fields==null||sessionUser<=0||!action(action)||nonce==null||!nonce.matches("[a-f0-9]{32}")
                ||!Boolean.TRUE.equals(payload.opt("nativeRequestConfirmed"))||!action.equals(fields.get("action")))return false;
        String target=fields.getOrDefault("target_id",""),state=fields.getOrDefault("native_state","");
        // target_id must be 1 to 10 digits with no leading zero, and the state must be "0" or "1".
        // A pass is only valid with state "1".
        if(!target.matches("[1-9][0-9]{0,9}")||!Arrays.asList("0","1").contains(state)
                ||"dating_pass".equals(action)&&!"1".equals(state))return false;
        JSONObject receipt=payload.optJSONObject("nativeDatingReceipt");if(receipt==null)return false;
        // The target is parsed as a long because ten digits can exceed int. For target "42" with
        // state "1", the receipt needs targetId 42 and desired 1.
        try{return integer(receipt,"account")==sessionUser&&action.equals(receipt.opt("action"))&&nonce.equals(receipt.opt("nonce"))
                &&integer(receipt,"targetId")==Long.parseLong(target)&&integer(receipt,"desired")==Integer.parseInt(state);
        }catch(NumberFormatException invalid){return false;}
    }

    /** Returns a target-specific view URL only for a server-confirmed new mutual match. */
    static String matchedRoute(JSONObject payload,int sessionUser,String action,String nonce,Map<String,String> fields){
        // Only a like with state "1" can produce a match route.
        if(!acknowledged(payload,sessionUser,action,nonce,fields)||!"dating_like".equals(action)||!"1".equals(fields.get("native_state")))return"";
        JSONObject receipt=payload.optJSONObject("nativeDatingReceipt");long matched=integer(receipt,"matchedPeerId");Object routeValue=receipt.opt("matchedRoute");
        String route="/?p=dating&view="+matched+"&from=matches";
        // For target 42, matchedPeerId must be 42 and matchedRoute must be exactly
        // "/?p=dating&view=42&from=matches". Otherwise the result is "".
        return matched>0&&String.valueOf(matched).equals(fields.get("target_id"))&&route.equals(routeValue)?route:"";
    }
}
