/*
 * Keeps an account's files in local storage in one of three modes: a GPX route library, a folder
 * of checked raster MBTiles map packs, or a one-shot location lookup. In the route library each
 * route has an optional .sport file that records its sport and draft flag, and the store's
 * activity limits which routes it can see or change. For map packs, the active map's file name is
 * kept in shared preferences under the account. Route and map changes take a data lease from
 * AppUtils, and route changes hold the shared LOCK; restoreRouteMeta skips the lease and instead
 * requires a data transfer to be busy. Route, metadata and map files are first written to a random
 * .partial file, synced, then atomically moved into place.
 */
package app.route;

import app.run.dao.PermissionChecker;

import app.achievements.AppSupport;

import app.backup.AppUtils;

import app.session.SessionManager;

import app.sport.ActivityChoice;

import app.util.EventStoreAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.example.relay_apk.ui.TaskRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

public final class RouteStore {
    /**
     * Static, so route and metadata changes are serialized across every RouteStore instance in the
     * process, not just within one store.
     */
    public static final Object LOCK=new Object();
    /**
     * Null only in the location-only mode.
     */
    private final File dir;
    /** The store's directory as the map screens read it (null for a location-only store). */
    public final File directory;
    // Application context of the offline map store
    private final android.content.Context appContext;
    /**
     * Set only by the map-store constructor; checkAccount compares it with the signed-in user.
     */
    private final String account;
    /**
     * Non-null only for route libraries built with a checker; sportMatches needs it before a
     * trail-running store can see selected running routes.
     */
    private final PermissionChecker access;
    // Context used only for location lookups
    private final android.content.Context locationContext;

    /**
     * Builds a route library under the no-backup files directory, e.g. account "user:42" maps to
     * local_routes/user_42.
     */
    public static RouteStore create(android.content.Context context,String account,String activity) throws IOException {
        android.content.Context app=context.getApplicationContext();return new RouteStore(new File(app.getNoBackupFilesDir(),"local_routes"),account,activity,new PermissionChecker(app,account));
    }

    /**
     * Normalized sport that scopes this store; when null, all routes are visible and new routes
     * get no sport metadata.
     */
    private final String activity;
    // Offline map store of an account
    public RouteStore(android.content.Context context,String account) throws IOException {
        appContext=context.getApplicationContext();
        this.account=account;
        activity=null;
        access=null;
        locationContext=null;
        if(!AppSupport.isGuestOrLocalUser(account)) throw new IOException("请先选择账号或游客模式");
        // Colons become underscores so the account is a single folder name, e.g. "guest:local"
        // gives offline_maps/guest_local.
        dir=new File(context.getNoBackupFilesDir(),"offline_maps/"+account.replace(':','_'));
        if(!dir.exists()&&!dir.mkdirs()) throw new IOException("无法创建离线地图目录");
        // Checked after mkdirs, so a link already standing in for the folder is also refused.
        if(Files.isSymbolicLink(dir.toPath())) throw new IOException("invalid_map_directory");
        directory=dir;
    }
    // Local route library of an account, optionally limited to one sport
    public RouteStore(File root,String account,String activity,PermissionChecker access) throws IOException {
        appContext=null;
        this.account=null;
        locationContext=null;
        // Accepts only "guest:local" or "user:" plus a number without a leading zero, e.g.
        // "user:7" passes and "user:07" fails.
        if(account==null||!account.matches("guest:local|user:[1-9][0-9]*")) throw new IOException("请先选择账号或游客模式");
        // A sport that was given but does not normalize is an error, rather than silently meaning
        // all sports.
        this.activity=activity==null?null:SportType.normalizeSport(activity);this.access=access;if(activity!=null&&this.activity==null) throw new IOException("请选择支持的路线运动");
        dir=new File(root,account.replace(':','_'));
        if(!dir.exists()&&!dir.mkdirs()) throw new IOException("无法创建本地路线库");
        // The canonical comparison rejects a folder that resolves anywhere other than directly
        // inside root.
        if(Files.isSymbolicLink(dir.toPath())||!dir.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) throw new IOException("invalid_route_scope");
        directory=dir;
    }
    // Location lookups only
    public RouteStore(android.content.Context context) {
        locationContext=context;
        dir=null;
        directory=null;
        appContext=null;
        account=null;
        activity=null;
        access=null;
    }

    /**
     * deepVerify also scans every tile and is used before an import is accepted; reopening a
     * stored map uses the cheaper header checks only.
     */
    public static MapFileRef openMbtiles(File f,boolean deepVerify) throws IOException {
        // Size must lie between 100 bytes and 256 MiB (268435456 bytes), the same per-map cap that
        // importMbtiles applies while copying.
        if(Files.isSymbolicLink(f.toPath())||f.length()<100||f.length()>268435456L) throw new IOException("地图文件无效");
        try(SQLiteDatabase d=SQLiteDatabase.openDatabase(f.getAbsolutePath(),null,SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS)){
            // Missing rows fall back, so a file without scheme or crs counts as TMS in EPSG:3857,
            // while a missing format fails because the empty fallback is not an allowed format.
            String format=meta(d,"format",""),scheme=meta(d,"scheme","tms"),crs=meta(d,"crs","EPSG:3857");
            if(!("png".equals(format)||"jpg".equals(format)||"jpeg".equals(format)||"webp".equals(format))||!"tms".equalsIgnoreCase(scheme)) throw new IOException("请选择栅格 MBTiles 地图（PNG/JPG/WebP，TMS）");
            // GCJ-02 maps are accepted and flagged through the china value; EPSG:3857 and WGS84
            // are accepted unflagged.
            boolean china="GCJ-02".equalsIgnoreCase(crs);if(!china&&!"EPSG:3857".equalsIgnoreCase(crs)&&!"WGS84".equalsIgnoreCase(crs)) throw new IOException("地图坐标系不受支持");
            int min,max;try(Cursor c=d.rawQuery("SELECT min(zoom_level),max(zoom_level),count(*) FROM tiles",null)){
                // Requires 1 to 500000 tiles, with min and max zoom then inside 0 to 22.
                if(!c.moveToFirst()||c.getLong(2)<1||c.getLong(2)>500000L) throw new IOException("地图没有有效瓦片或数量过多");
                min=c.getInt(0);max=c.getInt(1);if(min<0||max>22||min>max) throw new IOException("地图缩放范围无效");
            }
            if(deepVerify){
                // Rejects the file if any tile lies outside the 2^zoom grid for its level (e.g.
                // column 8 at zoom 3) or has data under 12 bytes or over 2 MiB.
                try(Cursor c=d.rawQuery("SELECT count(*) FROM tiles WHERE zoom_level<0 OR zoom_level>22 OR tile_column<0 OR tile_row<0 OR tile_column >= (1 << zoom_level) OR tile_row >= (1 << zoom_level) OR length(tile_data)>2097152 OR length(tile_data)<12",null)){
                    if(!c.moveToFirst()||c.getLong(0)!=0) throw new IOException("地图瓦片坐标或大小无效");
                }
                // Reads at most one byte past the 2 MiB limit, so an oversized blob is still
                // caught, then decodes only the bounds and requires a square of 1 to 1024 pixels
                // per side.
                try(Cursor c=d.rawQuery("SELECT substr(tile_data,1,2097153) FROM tiles",null)){while(c.moveToNext()){byte[] b=c.getBlob(0);if(b==null||b.length>2097152) throw new IOException("地图瓦片过大");BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(b,0,b.length,o);if(o.outWidth<1||o.outHeight<1||o.outWidth>1024||o.outHeight>1024||o.outWidth!=o.outHeight) throw new IOException("地图瓦片格式无效");}}
            }
            // Name is cut to 120 characters and attribution to 500.
            String name=meta(d,"name","离线地图"),attr=meta(d,"attribution","");
            return new MapFileRef(f,name.substring(0,Math.min(name.length(),120)),attr.substring(0,Math.min(attr.length(),500)),china,min,max);
        } catch(IOException e){throw e;} catch(Exception e){throw new IOException("无法读取 MBTiles 地图",e);}
    }
    /**
     * Returns at most the first 500 characters of the value, or fallback when no row has that
     * name.
     */
    public static String meta(SQLiteDatabase d,String name,String fallback){try(Cursor c=d.rawQuery("SELECT substr(value,1,500) FROM metadata WHERE name=? LIMIT 1",new String[]{name})){return c.moveToFirst()?c.getString(0):fallback;}}

    /**
     * A route already tagged with another sport cannot be moved; assigning the same sport again
     * keeps its draft flag.
     */
    public void assignSport(String id,String sport) throws IOException{
        if(!SportType.supportedSports.contains(sport))throw new IOException("请选择支持的路线运动");if(!AppUtils.acquireDataLease())throw new IOException("正在处理本机数据，请稍后重试");
        // Parsing the GPX inside the lock confirms a readable route exists before metadata is
        // attached to it.
        try{synchronized(LOCK){File file=routeFile(id);if(!Files.isRegularFile(file.toPath(),java.nio.file.LinkOption.NOFOLLOW_LINKS))throw new IOException("路线不存在或已损坏");try(InputStream in=new FileInputStream(file)){RouteUtils.parseGpx(in);}ActivityChoice meta=readRouteMeta(id);if(meta.activity!=null&&!sport.equals(meta.activity))throw new IOException("路线已属于另一运动");writeMeta(id,new ActivityChoice(sport,meta.draft));}}finally{AppUtils.releaseDataLease();}
    }
    /**
     * The scope check runs first, so another sport's route reports unreadable even if its file is
     * sound; otherwise it needs a regular non-link file of 1 byte to 10 MiB.
     */
    public boolean isReadable(String id) throws IOException{if(activity!=null&&!sportMatches(id,activity,readRouteMeta(id).activity))return false;File file=routeFile(id);return Files.isRegularFile(file.toPath(),java.nio.file.LinkOption.NOFOLLOW_LINKS)&&file.length()>0&&file.length()<=10485760L;}

    /**
     * Uses exact sport equality rather than sportMatches, so a trail-running store cannot delete a
     * running route it can list; the GPX is removed before its metadata.
     */
    public void delete(String id) throws IOException { if(!AppUtils.acquireDataLease())throw new IOException("正在处理本机数据，请稍后重试");try{synchronized(LOCK){if(AppUtils.isDataBusy())throw new IOException("正在处理本机数据，请稍后重试");if(activity!=null&&!activity.equals(readRouteMeta(id).activity))throw new IOException("路线不属于当前运动或尚未分类");Files.deleteIfExists(routeFile(id).toPath());Files.deleteIfExists(metaFile(id).toPath());}}finally{AppUtils.releaseDataLease();} }

    /**
     * Only lowercase UUID text is accepted, matching what saveNew produces, so an id cannot carry
     * path separators.
     */
    public File routeFile(String id) throws IOException {
        if(id==null||!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) throw new IOException("invalid_route_id");
        File file=new File(dir,id+".gpx");if(Files.isSymbolicLink(file.toPath())) throw new IOException("invalid_route_file");return file;
    }
    /**
     * Synchronized on this instance rather than LOCK; the copied map is verified and then made the
     * active map.
     */
    public synchronized void importMbtiles(InputStream source) throws IOException {
        // With four maps stored, the import is refused; the copy stops once this file passes 256
        // MiB or all maps together pass 512 MiB, e.g. 400 MiB stored leaves 112 MiB. The account
        // is checked again after verification in case it switched during the copy, and once the
        // move succeeds the finally delete has nothing to remove.
        if(!AppUtils.acquireDataLease())throw new IOException("正在处理本机数据，请稍后重试");try{checkAccount();File[] maps=dir.listFiles((d,n)->n.endsWith(".mbtiles"));if(maps!=null&&maps.length>=4) throw new IOException("最多保存4个离线地图包");long current=0;if(maps!=null)for(File m:maps)current+=m.length();File tmp=new File(dir,UUID.randomUUID()+".partial");try{byte[] buf=new byte[65536];long total=0;try(FileOutputStream o=new FileOutputStream(tmp)){for(int n;(n=source.read(buf))!=-1;){total+=n;if(total>268435456L||current+total>536870912L) throw new IOException("单地图限256 MB，总计限512 MB");o.write(buf,0,n);}o.getFD().sync();}openMbtiles(tmp,true);checkAccount();File dest=new File(dir,UUID.randomUUID()+".mbtiles");Files.move(tmp.toPath(),dest.toPath(),StandardCopyOption.ATOMIC_MOVE);setActiveMap(openMbtiles(dest,false).directory);}finally{Files.deleteIfExists(tmp.toPath());}}finally{AppUtils.releaseDataLease();}
    }

    /**
     * unclaimedOnly keeps only routes without sport metadata, otherwise the store's sport filter
     * applies; any file whose id, metadata or GPX fails is skipped, but more than 100 GPX files
     * fails the whole listing, and results sort by name ignoring case.
     */
    public ArrayList<RouteSummary> listRoutes(boolean unclaimedOnly) throws IOException {
        File[] files=dir.listFiles((d,n)->n.endsWith(".gpx"));ArrayList<RouteSummary> result=new ArrayList<>();if(files==null)return result;if(files.length>100)throw new IOException("路线数量超限");for(File file:files){String id=file.getName().replace(".gpx","");try{ActivityChoice meta=readRouteMeta(id);if(unclaimedOnly?meta.activity!=null:(activity!=null&&!sportMatches(id,activity,meta.activity)))continue;try(InputStream in=new FileInputStream(routeFile(id))){result.add(new RouteSummary(id,RouteUtils.parseGpx(in),meta.activity));}}catch (IOException ignored){}}result.sort(Comparator.comparing(r->r.name.toLowerCase(Locale.ROOT)));return result;
    }

    /**
     * Applies the store's sport scope, then requires a regular file of at most 10 MiB before
     * parsing.
     */
    public Route readRoute(String id) throws IOException {
        if(activity!=null&&!sportMatches(id,activity,readRouteMeta(id).activity))throw new IOException("路线不属于当前运动或尚未分类");File file=routeFile(id);if(!Files.isRegularFile(file.toPath(),java.nio.file.LinkOption.NOFOLLOW_LINKS)||file.length()>10485760L)throw new IOException("路线不存在或已损坏");
        try(InputStream in=new FileInputStream(file)){return RouteUtils.parseGpx(in);}
    }
    /**
     * The requested sport is checked against the route's metadata and then readRoute still applies
     * this store's scope; an unknown requested sport or an unclassified route skips the first
     * check.
     */
    public Route readRouteAs(String id,String requestedActivity)throws IOException{String sport=SportType.normalizeSport(requestedActivity);ActivityChoice meta=readRouteMeta(id);if(sport!=null&&meta.activity!=null&&!sportMatches(id,sport,meta.activity))throw new IOException("路线属于另一运动，请重新选择");return readRoute(id);}
    /**
     * A trail-running request also matches a running route that the permission checker marks as a
     * selected trail route; a null actual sport never matches.
     */
    public boolean sportMatches(String id,String requested,String actual){
        if(requested.equals(actual))return true;
        return "trail_running".equals(requested)&&"running".equals(actual)&&access!=null&&RouteUtils.isSelectedTrailRoute(access.context,access.permission,id);
    }

    /**
     * Validating the id through routeFile first means the metadata name is always built from a
     * checked id.
     */
    public File metaFile(String id) throws IOException{routeFile(id);File m=new File(dir,id+".sport");if(Files.isSymbolicLink(m.toPath()))throw new IOException("invalid_route_metadata");return m;}
    /**
     * No file means unclassified and not a draft. Otherwise it must be at most 64 ASCII bytes of
     * three newline-terminated lines, e.g. "1\nrunning\nroute\n" splits into "1", "running",
     * "route" and an empty tail; a missing final newline or an extra line is rejected.
     */
    public ActivityChoice readRouteMeta(String id)throws IOException{File f=metaFile(id);if(!f.exists())return new ActivityChoice(null,false);if(!Files.isRegularFile(f.toPath(),java.nio.file.LinkOption.NOFOLLOW_LINKS)||f.length()>64)throw new IOException("invalid_route_metadata");String[]p=new String(Files.readAllBytes(f.toPath()),java.nio.charset.StandardCharsets.US_ASCII).split("\\n",-1);if(p.length!=4||!"1".equals(p[0])||!SportType.supportedSports.contains(p[1])||!("draft".equals(p[2])||"route".equals(p[2]))||!p[3].isEmpty())throw new IOException("invalid_route_metadata");return new ActivityChoice(p[1],"draft".equals(p[2]));} 
    /**
     * Writes the same three-line format that readRouteMeta expects, atomically replacing any
     * existing file.
     */
    public void writeMeta(String id,ActivityChoice meta)throws IOException{File f=metaFile(id),t=new File(dir,UUID.randomUUID()+".partial");byte[]b=("1\n"+meta.activity+"\n"+(meta.draft?"draft":"route")+"\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII);try{try(FileOutputStream o=new FileOutputStream(t)){o.write(b);o.getFD().sync();}Files.move(t.toPath(),f.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}finally{Files.deleteIfExists(t.toPath());}}

    public void renameRoute(String id,String newName) throws IOException {
        // Length is checked on the trimmed name, but the name is stored as given, and any control
        // character including tab is refused. The quota subtracts the old file's size, so renaming
        // a 2 MiB route to 2.1 MiB needs only 0.1 MiB free under the 100 MiB total.
        if(!AppUtils.acquireDataLease())throw new IOException("正在处理本机数据，请稍后重试");try{if(newName.trim().isEmpty()||newName.trim().length()>120||newName.chars().anyMatch(c->c<32||c==127))throw new IOException("路线名称需为1–120个字符，且不含换行或控制字符");synchronized(LOCK){if(activity!=null&&!activity.equals(readRouteMeta(id).activity))throw new IOException("路线不属于当前运动或尚未分类");Route source=readRoute(id);byte[]out=RouteUtils.toGpxBytes(new Route(newName,source.points));File target=routeFile(id);File[]all=dir.listFiles((d,n)->n.endsWith(".gpx"));long total=0;if(all!=null)for(File f:all)total+=f.length();if(out.length>10485760||total-target.length()+out.length>104857600L)throw new IOException("本地路线存储空间已达上限");File temporary=new File(dir,java.util.UUID.randomUUID()+".partial");try{try(FileOutputStream stream=new FileOutputStream(temporary)){stream.write(out);stream.getFD().sync();}java.nio.file.Files.move(temporary.toPath(),target.toPath(),java.nio.file.StandardCopyOption.ATOMIC_MOVE,java.nio.file.StandardCopyOption.REPLACE_EXISTING);}finally{java.nio.file.Files.deleteIfExists(temporary.toPath());}} }finally{AppUtils.releaseDataLease();}
    }

    private static final String PREF="aisportagent_offline_maps";
    /**
     * Depends on appContext and account, which only the map-store constructor sets; it fails
     * during a data transfer or once another account is signed in.
     */
    public void checkAccount()throws IOException{if(AppUtils.isDataBusy())throw new IOException("正在处理本机数据，请稍后重试");if(!AppSupport.isCurrentUser(new SessionManager(appContext),account))throw new IOException("账号已切换，请重新打开");}
    // Only allowed while a data transfer holds the store
    public void restoreRouteMeta(String id,String sport,boolean draft) throws IOException{if(!AppUtils.isDataBusy())throw new IOException("route_metadata_requires_transfer");synchronized(LOCK){if(sport!=null){if(!SportType.supportedSports.contains(sport)||!Files.isRegularFile(routeFile(id).toPath(),java.nio.file.LinkOption.NOFOLLOW_LINKS))throw new IOException("invalid_route_metadata");writeMeta(id,new ActivityChoice(sport,draft));return;}Files.deleteIfExists(metaFile(id).toPath());}}
    /**
     * Stores only the file name under the account key, and "" clears it; the canonical-parent
     * check requires the file to sit directly in this account's map folder. apply writes
     * asynchronously.
     */
    public void setActiveMap(File map) throws IOException{if(!AppUtils.acquireDataLease())throw new IOException("正在处理本机数据，请稍后重试");try{checkAccount();if(map!=null&&!map.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()))throw new IOException("invalid_map_scope");SharedPreferences.Editor e=appContext.getSharedPreferences(PREF,0).edit();e.putString(account,map==null?"":map.getName());e.apply();}finally{AppUtils.releaseDataLease();}}
    /**
     * Only a name shaped like a UUID plus .mbtiles is used, and it is reopened with the quick
     * check; a bad or missing file yields null rather than an error.
     */
    public MapFileRef getActiveMap(){String name=appContext.getSharedPreferences(PREF,0).getString(account,"");if(name==null||!name.matches("[a-f0-9-]{36}\\.mbtiles"))return null;try{return openMbtiles(new File(dir,name),false);}catch(IOException ignored){return null;}}

    /**
     * Kept between requestLocation and stopLocation so that pending updates can be cancelled.
     */
    private LocationManager mgr; private LocationFixListener listener;
    /**
     * Cancels any earlier request, then posts a copy of the newest cached fix that
     * LocationSession.isFreshFix accepts from GPS, network or passive providers. Without such a
     * fix it registers on GPS and network at one-second intervals on the main looper, skipping
     * providers that throw, and throws location_unavailable if none registered.
     */
    public void requestLocation(EventStoreAdapter callback){stopLocation();mgr=(LocationManager)locationContext.getSystemService(android.content.Context.LOCATION_SERVICE);if(mgr==null||!mgr.isLocationEnabled())throw new IllegalStateException("location_disabled");long now=SystemClock.elapsedRealtimeNanos();Location best=null;for(String p:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER,LocationManager.PASSIVE_PROVIDER}){try{if(mgr.isProviderEnabled(p)){Location l=mgr.getLastKnownLocation(p);if(LocationSession.isFreshFix(l,now)&&(best==null||l.getElapsedRealtimeNanos()>best.getElapsedRealtimeNanos()))best=l;}}catch(SecurityException|IllegalArgumentException ignored){}}if(best!=null){Location copy=new Location(best);LocationSession session=(LocationSession)callback.target;session.mainHandler.post(new TaskRunnable(session,callback.nextRequestMs,copy,18));return;}listener=new LocationFixListener(0,callback);boolean any=false;for(String p:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER}){try{if(mgr.isProviderEnabled(p)){mgr.requestLocationUpdates(p,1000L,0f,listener,android.os.Looper.getMainLooper());any=true;}}catch(SecurityException|IllegalArgumentException ignored){}}if(!any)throw new IllegalStateException("location_unavailable");}
    /**
     * Can be called repeatedly; with nothing registered it only clears the fields.
     */
    public void stopLocation(){if(mgr!=null&&listener!=null)try{mgr.removeUpdates(listener);}catch(SecurityException|IllegalArgumentException ignored){}mgr=null;listener=null;}

    /**
     * A fresh random id names no file, so writeRoute takes the new-route path and tags the route
     * with the store's sport, if any, as non-draft.
     */
    public String saveNew(Route route) throws IOException {
        String id=UUID.randomUUID().toString();
        writeRoute(id,route,false,false);
        return id;
    }
    /**
     * An existing route can be replaced only when imported is true and it already has this store's
     * sport; with force it must also be a draft, so a running draft may be force-imported over but
     * a finished running route may not.
     */
    public void writeRoute(String id,Route route,boolean force,boolean imported) throws IOException {
        // A new id that already has metadata must be a draft of this store's sport. Limits are 100
        // routes for new ids, 10 MiB per file and 100 MiB overall, with the replaced file's size
        // counted out. Metadata is written before the GPX and takes force as its draft flag; a
        // store with no sport writes none.
        if(!AppUtils.acquireDataLease())throw new IOException("正在处理本机数据，请稍后重试");try{if(AppUtils.isDataBusy())throw new IOException("正在处理本机数据，请稍后重试");synchronized(LOCK){File target=routeFile(id);boolean existed=Files.isRegularFile(target.toPath(),java.nio.file.LinkOption.NOFOLLOW_LINKS);ActivityChoice meta=readRouteMeta(id);if(existed&&(!imported||activity==null||!activity.equals(meta.activity)||(force&&!meta.draft)))throw new IOException("不能覆盖其他路线或未分类历史路线");if(!existed&&meta.activity!=null&&(activity==null||!activity.equals(meta.activity)||!meta.draft))throw new IOException("路线草稿不属于当前运动");File[] old=dir.listFiles((d,n)->n.endsWith(".gpx"));long used=0;if(old!=null){if(!existed&&old.length>=100)throw new IOException("本地路线已达100条，请先清理不需要的路线");for(File f:old)used+=f.length();}byte[] out=RouteUtils.toGpxBytes(route);long replacing=existed?target.length():0;if(out.length>10485760||used-replacing+out.length>104857600L) throw new IOException("本地路线存储空间已达上限");if(activity!=null)writeMeta(id,new ActivityChoice(activity,force));File tmp=new File(dir,UUID.randomUUID()+".partial");try{try(FileOutputStream o=new FileOutputStream(tmp)){o.write(out);o.getFD().sync();}Files.move(tmp.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}finally{Files.deleteIfExists(tmp.toPath());}}}finally{AppUtils.releaseDataLease();}
    }
}
