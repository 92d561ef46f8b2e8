/*
 * Drives exporting a workout as video from the screen's side. handleIntent, startPreviewLoad,
 * exportVideo and saveVideo each queue a task on one single-thread executor. postProgress brings
 * updates back to the main looper, and results are published through the state LiveData. Each task
 * is tagged with the requestCounter value at queue time, and resetTempFile and onCleared change
 * the outcome of isCurrentRequest, so results from older work can be told apart and dropped.
 * describeError turns failures into user-facing messages.
 */
package app.video;

import app.ble.ActionCallback;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import aiui.util.BindingSupport;

import com.example.relay_apk.ui.TaskRunnable;
import com.example.relay_apk.ui.ActionRunnable3;
import com.example.relay_apk.ui.MessageSink;

import app.session.SessionManager;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import app.workout.SwitchRunnable;

import app.backup.AppUtils;

import app.ble2.GattStateTask;

import app.achievements.AppSupport;

public final class MapExportViewModel extends AndroidViewModel {
  /**
   * Generation number. Incrementing it makes isCurrentRequest false for every tag taken before the
   * increment.
   */
  public final AtomicLong requestCounter = new AtomicLong();
  /**
   * One thread, so queued tasks run strictly in the order they were submitted.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final MutableLiveData<ExportState> state = new MutableLiveData<>(
      new ExportState(1, 0, "正在读取这次运动…"));
  public androidx.appcompat.app.u_2 mapSession = androidx.appcompat.app.u_2.B(null, null);
  /**
   * These volatile fields are shared between the executor thread and the main thread, so writes on
   * one become visible on the other.
   */
  public volatile VideoRecord offlineMap;
  public volatile File tempFile;
  public volatile File savedFile;
  /**
   * Makes handleIntent act only on its first call for this view model.
   */
  public boolean intentHandled;
  public String mapId;
  public String exportMode = "book";
  public int maxZoom = 8;
  public volatile String mapType = "gps";
  public boolean exportStarted;
  public boolean previewStarted;
  public volatile boolean loadingPreview;
  public volatile boolean saving;
  public volatile boolean cleared;
  public boolean cancelRequested;

  public MapExportViewModel(Application application) {
    super(application);
  }

  public void handleIntent(Intent intent) {
    // Later intents, for example after a configuration change, are ignored once the first has been
    // taken.
    if (intentHandled) return;
    intentHandled = true;
    // The copy gives the task its own Intent instance.
    Intent originalIntent = new Intent(intent);
    long request = requestCounter.incrementAndGet();
    executor.execute(new TaskRunnable(this, originalIntent, request, 23));
  }

  /**
   * flash works with any loaded record, book needs a segment break, and photos needs at least one
   * photo. Unknown modes, or no record, return false.
   */
  public boolean isModeSupported(String mode) {
    if (offlineMap == null) return false;
    if ("flash".equals(mode)) return true;
    if ("book".equals(mode)) return offlineMap.hasSegmentBreak();
    if ("photos".equals(mode)) return !offlineMap.photos.isEmpty();
    return false;
  }

  public void startPreviewLoad() {
    ExportState value = state.getValue();
    // The preview starts only at stage 2 with a valid map and a book/map pairing, when no map load
    // is pending, nothing is loading, no cancel was requested and the mode is supported.
    // previewStarted blocks repeats until resetTempFile clears it.
    if (value == null || value.stage != 2 || !hasValidMap()
        || !AppUtils.isBookMapPair(exportMode, mapType)
        || needsMapLoad() || loadingPreview || cancelRequested || previewStarted
        || !isModeSupported(exportMode)) return;
    previewStarted = true;
    loadingPreview = true;
    // Reads without incrementing, so the preview shares the current generation and the next
    // resetTempFile invalidates it.
    long request = requestCounter.get();
    // Snapshots the record so the task uses the map present now, even if the field is replaced
    // later.
    VideoRecord map = offlineMap;
    String sourceKey = getMapSourceKey();
    state.setValue(new ExportState(2, 0, "正在加载预览的真实地图…"));
    executor.execute(new RecordPostTask(this, map, request, sourceKey));
  }

  public void exportVideo(FileConsumer saveLauncher,
      MessageSink validateCallback) {
    long request = requestCounter.get();
    // The temp file is captured at call time, and resetTempFile may null the field afterwards.
    File output = tempFile;
    executor.execute(new ActionCallback(this, request, output, saveLauncher,
        validateCallback, 20));
  }

  public void saveVideo(File source, Uri targetUri, MessageSink successCallback,
      MessageSink errorCallback) {
    // Rejects the call while a save is running or after clearing. Even then, the target document
    // is handed to cleanup before the error message is sent.
    if (saving || cleared) {
      cleanupSharedDocument(targetUri);
      errorCallback.onMessage("正在保存，请稍候。");
      return;
    }
    saving = true;
    long request = requestCounter.get();
    ExportState value = state.getValue();
    // Keeps the current stage and progress and replaces only the message.
    if (value != null) state.setValue(new ExportState(value.stage, value.progress, "正在保存视频…"));
    executor.execute(new app.jaldaren.session.TaskRunnable(this, request, source, targetUri,
        successCallback, errorCallback, 11));
  }

  public void postProgress(int stage, int percent, long request, String message) {
    // The values are handed to the main looper, where LiveData may be set directly.
    mainHandler.post(new GattStateTask(this, request, stage, percent, message));
  }

  /** The application, as the export tasks read their context. */
  public Context getContext() {
    return getApplication();
  }

  /**
   * Example: a task tagged 5 gets false once resetTempFile raises the counter to 6, or once the
   * model is cleared.
   */
  public boolean isCurrentRequest(long request) {
    return !cleared && requestCounter.get() == request;
  }

  /**
   * Resetting first bumps the generation, so in-flight tasks from the finished export no longer
   * match. With no record the state goes to stage 6 and asks the user to reopen it; otherwise it
   * goes to stage 2 with an empty message.
   */
  public void reportCompletion() {
    prepareMap();
    resetTempFile();
    state.setValue(new ExportState(
        offlineMap == null ? 6 : 2, 0,
        offlineMap == null ? "请返回记录页重新打开。" : ""));
  }

  public void resetTempFile() {
    requestCounter.incrementAndGet();
    loadingPreview = false;
    previewStarted = false;
    File old = tempFile;
    tempFile = null;
    // The saved file is never handed off, so a file the user has kept is spared.
    if (old != null && !old.equals(savedFile)) executor.execute(new SwitchRunnable(1, old));
  }

  public boolean hasValidMap() {
    VideoRecord map = offlineMap;
    // The record must belong to the user of the current SessionManager; otherwise it counts as
    // missing.
    return map != null && AppSupport.isCurrentUser(
        new SessionManager(getApplication()), map.recordId);
  }

  /** Always returns null; the map-mode check has no effect. */
  public BindingSupport prepareMap() {
    "map".equals(mapType);
    return null;
  }

  /** A map background needs a prepared base map; without one the preview uses the GPS view. */
  public boolean isMapBackgroundEnabled() {
    return prepareMap() != null;
  }

  public boolean needsMapLoad() {
    // Returns true only when a record exists, its mode is supported, and exportMode with mapType
    // is not a book/map pair.
    if (offlineMap == null || !isModeSupported(exportMode)) return false;
    if (!AppUtils.isBookMapPair(exportMode, mapType)) return true;
    prepareMap();
    return false;
  }

  /**
   * Gives "gps" outside map mode and an empty string in map mode without a record. Otherwise it
   * gives "map:" plus the stored entry's class name and value for the record's id. Example: a
   * stored String "x" gives "map:java.lang.String:x", and no entry gives "map:".
   */
  public String getMapSourceKey() {
    if (!"map".equals(mapType)) return "gps";
    if (offlineMap == null) return "";
    SharedPreferences preferences = getApplication().getSharedPreferences(
        "aisportagent_offline_maps", Context.MODE_PRIVATE);
    Object pack = preferences.getAll().get(offlineMap.recordId);
    return "map:" + (pack != null ? pack.getClass().getName() + ":" + pack : "");
  }

  public void cleanupSharedDocument(Uri uri) {
    if (uri == null) return;
    // Uses its own thread rather than the executor, because after onCleared the executor is shut
    // down and would reject new tasks.
    new Thread(new ActionRunnable3(this, 22, uri),
        "share-video-document-cleanup").start();
  }

  @Override public final void onCleared() {
    // Resetting first queues the old temp file's task before shutdown, and shutdown still lets
    // queued tasks run. Setting cleared then makes every isCurrentRequest check fail.
    resetTempFile();
    cleared = true;
    executor.shutdown();
  }

  /**
   * Network exception types map to fixed messages. A service status message passes through, and so
   * does a known localized message. Every other message is replaced with a generic one, and every
   * result gets the same trailing hint.
   */
  public static String describeError(Throwable error) {
    String message = error.getMessage();

    if (error instanceof UnknownHostException) {
      return "无法连接地图服务，请检查网络\u3002也可返回选择数据速览\u3002";
    }
    // SocketTimeoutException is a subclass of InterruptedIOException, so both cases share this
    // message.
    if (error instanceof SocketTimeoutException || error instanceof InterruptedIOException) {
      return "地图连接超时，请重试\u3002也可返回选择数据速览\u3002";
    }
    if (error instanceof SSLException) {
      return "地图安全连接失败，请检查网络后重试\u3002也可返回选择数据速览\u3002";
    }
    // Matches a status code from 100 to 599, so "真实地图服务返回 503" passes and "真实地图服务返回 600" does not.
    if (message != null && message.matches("真实地图服务返回 [1-5][0-9]{2}")) {
      return message + "。也可返回选择数据速览。";
    }

    // 只展示已知的本地化说明，其余消息替换为通用提示。
    if (!Arrays.asList(
        "选中的离线地图配置无效，请重新选择地图",
        "选中的离线地图已失效，请重新选择地图",
        "地图可用缩放范围无法完整容纳轨迹，请选择数据速览",
        "地图纬度边界无法完整显示轨迹与版权，请选择数据速览",
        "地图坐标超出 Web Mercator 支持范围",
        "地图缓存目录无效",
        "地图服务未返回 PNG 瓦片",
        "地图瓦片过大",
        "地图瓦片为空或过大",
        "地图瓦片尺寸或图像格式无效",
        "地图瓦片解码失败",
        "地图预览编码失败",
        "真实地图无法读取，请重试或重新选择离线地图",
        "所选离线地图缺少当前范围的瓦片，请选择完整地图",
        "离线地图瓦片大小无效",
        "离线地图瓦片数据不唯一或无效",
        "离线地图版权信息过长或格式无效，无法完整展示",
        "离线地图版权信息不唯一",
        "离线地图版权字符串无效，无法完整展示",
        "离线地图版权格式无效",
        "离线地图许可链接无效",
        "离线地图许可链接必须是完整 HTTP(S) 地址",
        "离线地图版权字符串无效",
        "离线地图版权信息无法完整展示",
        "离线地图版权信息超过两行，无法完整展示",
        "正在处理本机数据，请稍后重试",
        "地图选择已变化，请重新预览",
        "地图服务未配置，请检查地图设置",
        "地图轨迹超出当前地图支持范围，请选择其他模板",
        "地图服务暂时不可用，请重试",
        "地图服务未返回有效图片，请检查服务设置",
        "地图服务密钥无效，请检查地图设置",
        "地图服务鉴权未通过，请检查授权设置",
        "地图服务功能未授权，请检查服务权限",
        "地图服务请求过于频繁，请稍后重试",
        "地图服务今日配额已用完，请稍后重试",
        "地图服务请求参数不合法，请重试",
        "地图服务错误信息过大，请重试",
        "地图图片过大，请重试",
        "地图连接失败，请检查网络后重试",
        "地图图片格式无效，请重试",
        "地图图片尺寸不匹配，请重试",
        "地图图片解码失败，请重试",
        "账号已变化，地图数据已丢弃",
        "地图加载超时，请重试",
        "账号已变化", "登录已失效", "运动记录已删除", "运动记录已变化",
        "云端运动记录已变化", "云端运动归属无效", "云端运动不可用，请重新打开记录",
        "读取云端运动超时，请重试", "运动尚未结束或已删除")
        .contains(message)) {
      // A null message also lands here, because the list holds no null entry.
      message = "真实地图或视频未完成，请检查网络或所选离线地图后重试";
    }
    return message + "。也可返回选择数据速览。";
  }
}
