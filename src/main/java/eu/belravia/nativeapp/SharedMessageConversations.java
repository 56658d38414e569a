/*
 * Links message notifications on Android 11 and later to long-lived conversation shortcuts.
 * attach() runs under SharedPush.LOCK. It checks that the event is still current and derives a
 * stable hashed id. It publishes or updates the shortcut only when its label metadata or photo
 * fingerprint changed, then stamps that id and locus id on the notification builder. Known ids are
 * kept in a JSON list in shared preferences, oldest first and capped at 32, while in-memory maps
 * skip redundant updates. invalidate() clears the caches, sets a persisted cleanup flag and
 * removes every matching shortcut; if that fails, the next attach retries the cleanup first.
 */
package eu.belravia.nativeapp;

import android.app.Notification;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.LocusId;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

final class SharedMessageConversations {
    /**
     * PREFIX must match the pattern checked in ours(), or the shortcuts would never be recognised
     * for eviction or cleanup.
     */
    private static final String PREFS = "shared-message-conversations-v1", PREFIX = "belravia-msg-v1-";
    /**
     * LEDGER_LIMIT caps the persisted id list; DYNAMIC_LIMIT caps how many of these shortcuts are
     * published as dynamic at once.
     */
    private static final int LEDGER_LIMIT = 32, DYNAMIC_LIMIT = 4;
    /**
     * Maps each id to the metadata hash last published; it is held only in memory, so after a
     * process restart the first attach publishes again.
     */
    private static final Map<String,String> prepared = new HashMap<>();
    private static final Map<String,String> photos = new HashMap<>();
    private SharedMessageConversations(){}
    private static SharedPreferences prefs(Context c){return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);} 

    static boolean attach(Context context, Notification.Builder builder, SharedPushEvents.Event event, Bitmap largeIcon) {
        // Returns false below API 30, and the caller's builder is left without a shortcut.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R) return false;
        synchronized(SharedPush.LOCK){
            if(!current(context,event)) return false;
            try{
                ShortcutManager shortcuts=context.getSystemService(ShortcutManager.class);
                if(shortcuts==null) return false;
                // A cleanup left pending by invalidate() must succeed before any new shortcut is
                // published.
                if(prefs(context).getBoolean("cleanup",false)&&!clear(context,shortcuts)) return false;
                // Stable shortcut id per account, installation and thread (and sender in groups).
                String id=PREFIX+hash((event.recipient+"|"+event.installation+"|"+event.threadType+"|"+event.threadId+("group".equals(event.threadType)?"|"+event.senderId:"")).getBytes(StandardCharsets.UTF_8));
                // Groups use the group title and direct threads the sender name; a blank value
                // falls back to a fixed label.
                String label="group".equals(event.threadType)?event.groupTitle:event.senderName;
                if(label==null||label.trim().isEmpty())label="Розмова Своїх";
                String meta=hash((label+"|"+event.senderId+"|"+event.senderName+"|"+event.targetUrl).getBytes(StandardCharsets.UTF_8));
                String photo=largeIcon==null?null:fingerprint(largeIcon);
                // A photo counts as changed only when a bitmap is given and its fingerprint
                // differs, so a missing icon never forces an update.
                boolean metaChanged=!meta.equals(prepared.get(id)),photoChanged=photo!=null&&!photo.equals(photos.get(id));
                if(!metaChanged&&!photoChanged)return attachBuilt(builder,id,context,event);
                ArrayList<String> ids=read(context);
                if(!ids.contains(id)){
                    // Evicts from the front of the list, which is oldest first; with 32 ids, a new
                    // id removes index 0 and is then appended, keeping 32.
                    while(ids.size()>=LEDGER_LIMIT){String oldest=ids.get(0);remove(shortcuts,java.util.Collections.singletonList(oldest));ids.remove(0);prepared.remove(oldest);photos.remove(oldest);}
                    // The list is saved before publishing, so a later cleanup can find this id
                    // even if publishing fails.
                    ids.add(id);if(!save(context,ids,false))return false;
                }
                Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(event.targetUrl),context,SharedScreen.class)
                        .putExtra("sharedPushAccount",Long.toString(event.recipient)).putExtra("sharedPushInstallation",event.installation)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ShortcutInfo.Builder shortcut=new ShortcutInfo.Builder(context,id).setShortLabel(label).setLongLived(true)
                        .setLocusId(new LocusId(id)).setIntent(intent)
                        .setPerson(new Person.Builder().setName(event.senderName).setKey(Long.toString(event.senderId)).build());
                if(largeIcon!=null)shortcut.setIcon(Icon.createWithBitmap(largeIcon));
                boolean saved;
                // Only the photo changed, so the existing shortcut is updated in place.
                if(!metaChanged){
                    saved=shortcuts.updateShortcuts(java.util.Collections.singletonList(shortcut.build()));
                }else{
                    List<ShortcutInfo> dynamic=shortcuts.getDynamicShortcuts();boolean exists=false,visible=false;int ours=0;
                    for(ShortcutInfo item:dynamic){if(id.equals(item.getId()))exists=true;if(ours(item.getId()))ours++;}
                    if(!exists){
                        // An enabled cached shortcut with this id counts as visible and is updated
                        // instead of being added again.
                        for(ShortcutInfo item:shortcuts.getShortcuts(ShortcutManager.FLAG_MATCH_CACHED))if(id.equals(item.getId())&&item.isEnabled())visible=true;
                    }
                    if(!exists&&!visible){
                        // Evict older conversation shortcuts until there is room for a new one.
                        int total=dynamic.size()+shortcuts.getManifestShortcuts().size(),max=shortcuts.getMaxShortcutCountPerActivity();
                        // Walks the list oldest first, removing only dynamic shortcuts; with
                        // ours=4, total=4 and max=15, one removal leaves ours=3 and the loop
                        // stops.
                        for(String old:ids){
                            if(ours<DYNAMIC_LIMIT&&total<max)break;
                            if(id.equals(old)||!contains(dynamic,old))continue;
                            shortcuts.removeDynamicShortcuts(java.util.Collections.singletonList(old));prepared.remove(old);photos.remove(old);ours--;total--;
                        }
                        if(ours>=DYNAMIC_LIMIT||total>=max)return false;
                    }
                    saved=!exists&&!visible?shortcuts.addDynamicShortcuts(java.util.Collections.singletonList(shortcut.build())):shortcuts.updateShortcuts(java.util.Collections.singletonList(shortcut.build()));
                }
                // Checked again after the system calls because the event may have been dismissed
                // meanwhile; the caches change only on success.
                if(!saved||!current(context,event))return false;
                prepared.put(id,meta);if(photo!=null)photos.put(id,photo);
                return attachBuilt(builder,id,context,event);
            }catch(Exception error){return false;}
        }
    }
    private static boolean attachBuilt(Notification.Builder builder,String id,Context context,SharedPushEvents.Event event){
        if(!current(context,event))return false;
        builder.setShortcutId(id).setLocusId(new LocusId(id));return true;
    }
    static void invalidate(Context context){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return;
        synchronized(SharedPush.LOCK){
            // The cleanup flag is committed first, so if clear fails the next attach retries it.
            prepared.clear();photos.clear();prefs(context).edit().putBoolean("cleanup",true).commit();
            try{ShortcutManager shortcuts=context.getSystemService(ShortcutManager.class);if(shortcuts!=null)clear(context,shortcuts);}catch(Exception ignored){}
        }
    }
    private static boolean clear(Context context,ShortcutManager shortcuts){
        try{
            LinkedHashSet<String> all=new LinkedHashSet<>();
            try{all.addAll(read(context));}catch(Exception ignored){}
            // Adds every dynamic, pinned or cached shortcut that matches the id pattern, so ids
            // missing from the stored list are still removed.
            for(ShortcutInfo item:shortcuts.getShortcuts(ShortcutManager.FLAG_MATCH_DYNAMIC|ShortcutManager.FLAG_MATCH_PINNED|ShortcutManager.FLAG_MATCH_CACHED))if(ours(item.getId()))all.add(item.getId());
            if(!all.isEmpty())remove(shortcuts,new ArrayList<>(all));
            // Saving the empty list also resets the cleanup flag, which happens only when removal
            // did not throw.
            prepared.clear();photos.clear();return save(context,java.util.Collections.<String>emptyList(),false);
        }catch(Exception error){return false;}
    }
    private static void remove(ShortcutManager shortcuts,List<String> ids){
        // Disabling first makes pinned copies show this message instead of launching; then the
        // dynamic and long-lived entries are removed.
        shortcuts.disableShortcuts(ids,"Увійдіть у свій акаунт Своїх та відкрийте розмову в застосунку.");
        shortcuts.removeDynamicShortcuts(ids);shortcuts.removeLongLivedShortcuts(ids);
    }
    private static boolean current(Context context,SharedPushEvents.Event expected){
        if(expected==null||!"message".equals(expected.kind)||expected.threadId<1||expected.senderId<1)return false;
        SharedPushEvents.Event fresh=SharedPushEvents.getValid(context,expected.key);
        // The stored event must still exist, be undismissed and match the recipient, binding
        // generation and installation of the copy being attached.
        return fresh!=null&&!fresh.dismissed&&fresh.recipient==expected.recipient&&fresh.bindingGeneration==expected.bindingGeneration&&fresh.installation.equals(expected.installation);
    }
    private static boolean contains(List<ShortcutInfo> values,String id){for(ShortcutInfo value:values)if(id.equals(value.getId()))return true;return false;}
    private static boolean ours(String id){return id!=null&&id.matches("belravia-msg-v1-[a-f0-9]{64}");}
    /**
     * Drops entries that do not match or repeat, and keeps the original order.
     */
    private static ArrayList<String> read(Context context)throws Exception{ArrayList<String>out=new ArrayList<>();JSONArray input=new JSONArray(prefs(context).getString("ids","[]"));for(int index=0;index<input.length();index++){String id=input.optString(index);if(ours(id)&&!out.contains(id))out.add(id);}return out;}
    private static boolean save(Context context,List<String> ids,boolean cleanup){return prefs(context).edit().putString("ids",new JSONArray(ids).toString()).putBoolean("cleanup",cleanup).commit();}
    /**
     * Hashes the width, height and every pixel; bitmaps over 512 on either side throw, which
     * attach turns into false. A 512×512 bitmap needs 8 + 1,048,576 bytes.
     */
    private static String fingerprint(Bitmap bitmap)throws Exception{int width=bitmap.getWidth(),height=bitmap.getHeight();if(bitmap.isRecycled()||width<1||height<1||width>512||height>512)throw new IllegalArgumentException("Invalid conversation portrait");int[] pixels=new int[width*height];bitmap.getPixels(pixels,0,width,0,0,width,height);ByteBuffer data=ByteBuffer.allocate(8+(pixels.length*4)).putInt(width).putInt(height);for(int color:pixels)data.putInt(color);return hash(data.array());}
    /**
     * Writes each digest byte as two lowercase hex digits, high nibble first, giving 64
     * characters.
     */
    private static String hash(byte[] bytes)throws Exception{byte[] value=MessageDigest.getInstance("SHA-256").digest(bytes);StringBuilder result=new StringBuilder(64);for(byte item:value)result.append(Character.forDigit((item>>>4)&15,16)).append(Character.forDigit(item&15,16));return result.toString();}
}
