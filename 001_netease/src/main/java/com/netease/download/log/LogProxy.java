/*
 * Queues log strings and writes them, on one background thread, to download_log.txt in the app's
 * external cache directory. init opens the file, and start launches the writer, which takes
 * entries in queue order. finish queues a "finish" marker after a delay, and the writer then
 * closes the file and stops. add puts entries on a bounded queue shared by all producers. Entries
 * taken while no file is open are dropped, so init should run before entries are added.
 */
package com.netease.download.log;

import android.content.Context;

import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 日志代理类，使用单例模式。
 * 日志内容，先写队列，再由写线程写入文件
 * */
public class LogProxy {
	
	
	//全局单例
	private static LogProxy sLogProxy = null;
	//单线程线程池
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	//回调ArrayList
	private ArrayList<Future<Integer>> mFutures =new ArrayList<Future<Integer>>();
	//缓冲区，保证顺序
	private BlockingQueue<String> mQueue = new ArrayBlockingQueue<String>(2000);
	//文件句柄
	private File mFile = null;
	/**
	 * Opened by init in append mode; it stays null when there is no external cache directory or
	 * the open fails.
	 */
	private BufferedWriter mOut = null;
	private LogProxy(){
		
	}
	
	public static LogProxy getInstances(){
		if(null == sLogProxy){
			sLogProxy = new LogProxy();
		}
		return sLogProxy;
	}
	
	public void init(Context context){
		// Without external storage there is no file, and the writer drops the entries.
		if(null == context.getExternalCacheDir()){
			return;
		}
		mFile = new File(context.getExternalCacheDir().getAbsolutePath() + "/download_log.txt");
		// Any log from an earlier run is deleted, so each init starts with an empty file.
		if(mFile.exists()){
			mFile.delete();
		}
		if(!mFile.getParentFile().exists()){
			mFile.getParentFile().mkdirs();
		}
		if(!mFile.exists()){
			try {
				mFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			mOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mFile,true)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void add(String info){
		// ArrayBlockingQueue.add throws IllegalStateException once 2000 entries are pending,
		// rather than waiting for space.
		mQueue.add(info);
	}
	
	/*
	 * 日志打印启动
	 */
	public void start(){
		//写日志文件
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					while(true){
						String info = mQueue.take();//此处会阻塞
						// An entry equal to "finish" closes the writer and ends the thread;
						// entries queued behind it are never written.
						if(info.equals("finish")){
							try {
								mOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}finally{
								break;
							}
						}
						// No file could be opened: the entry is dropped.
						if(null == mOut){
							continue;
						}
						try {
							// Entries are written as given, with no separator, so callers add
							// their own line breaks, as test does with \n.
							mOut.write(info);
							// Flushed once the queue runs dry, so the file holds every entry so far.
							if (mQueue.isEmpty()) {
								mOut.flush();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (InterruptedException e1) {
					// An interruption ends the thread without closing the file.
					e1.printStackTrace();
				}
				
			}
		}).start();
	
	}
	
	/**
	 * Three threads each queue 50 numbered lines, sleep 4 seconds, then queue 50 more, 300 lines
	 * in all. The counter carries over, so each thread's numbers run from 0 to 99.
	 */
	public void test(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				for(i = 0; i < 50; i++){
					mQueue.add(" 线程1，第"+i+"个任务启动\n");
				}
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for(;i<100;i++) {
					mQueue.add(" 线程1，第"+i+"个任务启动\n");
				} 
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				for(i = 0; i < 50; i++){
					mQueue.add(" 线程2，第"+i+"个任务启动\n");
				}
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for(;i<100;i++) {
					mQueue.add(" 线程2，第"+i+"个任务启动\n");
				} 
			}
		}).start();
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				for(i = 0; i < 50; i++){
					mQueue.add(" 线程3，第"+i+"个任务启动\n");
				}
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for(;i<100;i++) {
					mQueue.add(" 线程3，第"+i+"个任务启动\n");
				} 
			}
		}).start();		
	}
	
	/**
	 * Returns at once, because the marker is queued on a separate thread.
	 */
	public void finish(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This thread waits 10 seconds before the finish marker is queued. Entries
					// added in that time are still written.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LogUtil.i("devlog","发起结束命令");
				mQueue.add("finish");
			}
		});
		thread.start();
		
	}
	
	private void supportPatch(){
		LogUtil.v("patch", ReplacebyPatch.class.toString());
	}

}
