/*
 * Keeps the app's downloads as a list of DownloadInfo records stored in an xUtils database named
 * "download", plus a map from each record to its running DownloadTask. One lazily created instance
 * owns both. start looks up or creates the record, then either reuses a live task that accepts the
 * new callback or sends a new xUtils HTTP GET on a shared priority executor. List positions are
 * the indexes that getInfo, cancelAt and removeAt take. On load, unfinished records are marked
 * stopped, since no task exists for them yet.
 */
package com.pritarel.ebalance.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.LogUtil;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 下载管理类
 */
public final class DownloadManager {

    private static final int MAX_THREADS = 2;
    private static DownloadManager instance;
    /**
     * Every request sent by start runs on this executor, whose pool is sized by MAX_THREADS.
     */
    private final Executor executor = new PriorityExecutor(MAX_THREADS, true);
    private final List<DownloadInfo> downloads;
    /**
     * Keyed by DownloadInfo, so lookups depend on DownloadInfo's equals and hashCode. start adds
     * an entry each time it runs, and no method in this class removes one.
     */
    private final ConcurrentHashMap<DownloadInfo, DownloadTask> tasks;
    private DbManager db;

    //注册下载状态的列转换器
    static {
        // Registered in the static initializer so the converter is in place before the
        // constructor's first query reads a DownloadState column.
        ColumnConverterFactory.registerColumnConverter(DownloadState.class, new DownloadStateConverter());
    }

    @SuppressWarnings("unchecked")
    private DownloadManager() {
        downloads = new ArrayList<DownloadInfo>();
        tasks = new ConcurrentHashMap<DownloadInfo, DownloadTask>(5);
        try {
            // xUtils 3.8 opens the database with a checked DbException, handled below.
            db = x.getDb(new DbManager.DaoConfig().setDbName("download").setDbVersion(1));
            List<DownloadInfo> list = db.selector(DownloadInfo.class).findAll();
            if (list != null) {
                for (DownloadInfo info:list) {//未完成的任务设为停止状态
                    // Compares numeric state values, so any state whose value is below FINISHED's
                    // counts as unfinished.
                    if (info.getState().value()<DownloadState.FINISHED.value()) {
                        info.setState(DownloadState.STOPPED);
                    }
                    downloads.add(info);
                }
            }
        } catch (DbException ex) {
            // A failed open or query is only logged, and the list keeps whatever records were
            // added before the failure.
            LogUtil.e(ex.getMessage(), ex);
        }
    }

    /**
     * The first caller builds the instance, which also loads the list from the database.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 更新数据库
     */
    public void updateInfo(DownloadInfo info) throws DbException {
        // Writes info's current fields back to its existing row.
        db.update(info);
    }

    /**
     * 获取下载个数
     */
    public int getCount() {
        return downloads.size();
    }

    /**
     * 获取当前位置的info
     */
    public DownloadInfo getInfo(int i) {
        // i is a list position, and start keeps that position when it re-runs a record; an
        // out-of-range i throws IndexOutOfBoundsException.
        return downloads.get(i);
    }

    /**
     * 启动下载任务
     *
     * @param url
     * 下载的地址
     * @param label
     * 下载任务的标签，与保存路径一起确定已有的下载任务
     * @param target
     * 下载文件保存到本地的路径
     * @param autoResume
     * 自动恢复已经下载的
     * @param autoRename
     * 命名来源为响应头
     * @param callback
     * 下载的回调
     * @throws DbException
     */
    public synchronized void start(String url, String label, String target, boolean autoResume, boolean autoRename, BaseDownloadCallback callback) throws DbException {
        //将路径转换为绝对路径
        target = new File(target).getAbsolutePath();
        // A download is identified by label plus absolute save path, so the same label saved to
        // another path gives a separate record.
        DownloadInfo info = db.selector(DownloadInfo.class).where("label", "=", label).and("fileSavePath", "=", target).findFirst();
        if (info != null) {
            DownloadTask task = tasks.get(info);
            // A running task keeps going if it accepts the new callback; otherwise it is cancelled
            // and a new task replaces it below.
            if (task != null) {
            	//设置下载回调，如果设置失败重启下载任务
            	if(callback==null){
            		// Without a caller callback, a default one is made with no view; it only shows
            		// toasts.
            		callback=new ViewDownloadCallback(null, info);
            	}
                if (task.switchViewHolder(callback)) {
                    return;
                } else {
                    task.cancel();
                }
            }
        }
        if (info == null) {
            // Only new records are saved here, and saveBindingId writes the generated id back into
            // info.
            info = new DownloadInfo();//没有重新建个下载任务
            info.setUrl(url);
            info.setAutoRename(autoRename);
            info.setAutoResume(autoResume);
            info.setLabel(label);
            info.setFileSavePath(target);
            db.saveBindingId(info);
        }
        if (callback==null) {
			callback=new ViewDownloadCallback(null, info);
		}else{
			// A caller's callback is pointed at the record, whether it was found or just created.
			callback.setInfo(info);
		}
        DownloadTask task = new DownloadTask(callback);
        task.setDownloadManager(this);
        task.switchViewHolder(callback);
        //启动下载任务
        RequestParams params = new RequestParams(url);
        params.setAutoResume(info.isAutoResume());//断点续传
        params.setAutoRename(info.isAutoRename());//确定文件名
        params.setSaveFilePath(info.getFileSavePath());//确定保存路径
        params.setExecutor(executor);//使用下载专用的线程池
        params.setCancelFast(true);//遇到相同的请求时立即取消
        // The Cancelable returned by the GET is kept in the task, so cancelling the task reaches
        // the request.
        task.setCancelable(x.http().get(params, task));
        // Replaces any older task for this record.
        tasks.put(info, task);
        // Removing and re-adding at the same index keeps the record's position while the list now
        // holds this info instance; for example, a record at position 3 stays at 3.
        if (downloads.contains(info)) {
            int index = downloads.indexOf(info);
            downloads.remove(info);
            downloads.add(index, info);
        } else {
            downloads.add(info);
        }
    }

    /**
     * 取消第i个的下载任务
     */
    public void cancelAt(int i) {
        DownloadInfo info = downloads.get(i);
        cancel(info);
    }

    /*
     * 取消指定info的下载任务
     */
    public void cancel(DownloadInfo info) {
        // Nothing happens when the record has had no task since load, such as records loaded as
        // stopped.
        Callback.Cancelable cancelable = tasks.get(info);
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    /**
     * 取消所有的下载任务
     */
    public void cancelAll() {
        // Cancels the task of each listed record and skips records that have none.
        for (DownloadInfo info : downloads) {
            Callback.Cancelable cancelable = tasks.get(info);
            if (cancelable != null) {
                cancelable.cancel();
            }
        }
    }

    /**
     * 移除第i个下载任务
     */
    public void removeAt(int i) throws DbException {
        DownloadInfo info = downloads.get(i);
        // The row is deleted first; if that throws DbException, the task keeps running and the
        // list entry stays.
        db.delete(info);
        cancel(info);
        downloads.remove(i);
    }

    /**
     * 移除指定下载任务
     */
    public void remove(DownloadInfo downloadInfo) throws DbException {
        // Same order as removeAt, but the list entry is found by equals rather than by position.
        db.delete(downloadInfo);
        cancel(downloadInfo);
        downloads.remove(downloadInfo);
    }
}
