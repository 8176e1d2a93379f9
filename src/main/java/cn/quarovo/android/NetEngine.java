/*
 * Keeps NetThread workers in a map under caller-chosen int keys and forwards each call to the
 * worker stored under that key. A request runs in this order: initThread, setMethod and the other
 * setters, startThread, then setRunning(true) per request. The caller then polls isRunning or
 * getNetSatus until the worker clears its flag and reads getResultData. Every method except
 * initThread and stopDestroyAllthreads looks the key up without a check, so an unregistered key
 * yields null and the call throws NullPointerException.
 */
package cn.quarovo.android;

import java.util.HashMap;

public class NetEngine {
	private static HashMap<Integer,NetThread> threads= new HashMap<Integer,NetThread>();
	
	public static void initThread(int mapKey,String url,int timeout){
		NetThread nt= new NetThread(url, timeout);
		// An existing key is overwritten, leaving the earlier worker as it was but no longer
		// reachable by key.
		threads.put(mapKey, nt);
	}
	/**
	 * Starts the worker loop, which only waits until setRunning(true) asks for a request. Starting
	 * the same worker twice throws IllegalThreadStateException.
	 */
	public static void startThread(int mapKey){
		NetThread nt=threads.get(mapKey);
		nt.start();
	}
	public static void stopThread(int mapKey){
		NetThread nt=threads.get(mapKey);
		nt.stop();
	}
	public static void destroyThread(int mapKey){
		NetThread nt=threads.get(mapKey);
		nt.destroy();
	}
	public static void resumeThread(int mapKey){
		NetThread nt=threads.get(mapKey);
		nt.resume();
	}
	public static void notifyThread(int mapKey){
		NetThread nt=threads.get(mapKey);
		synchronized(nt){
			nt.notify();
		}
	}
	public static boolean isRunning(int mapKey){
		NetThread nt=threads.get(mapKey);
		return nt.isRunning();
	}
	public static void setRunning(int mapKey,boolean flag){
		NetThread nt=threads.get(mapKey);
		nt.setRunning(flag);
	}
	/**
	 * threadSleep uses the static Thread.sleep, so this pauses the calling thread, not the worker.
	 */
	public static void sleepThread(int mapKey,int sleepTime){
		NetThread nt=threads.get(mapKey);
		nt.threadSleep(sleepTime);
	}
	/**
	 * The caller waits on the worker's monitor, the same one the idle worker waits on. A notify
	 * from notifyThread, setRunning or destroy wakes only one of the threads waiting there, which
	 * may be this caller or the worker. A time of 0 or less waits without limit.
	 */
	public static void waitThread(int mapKey,int time){
		try {
			NetThread nt=threads.get(mapKey);
			synchronized(nt){
				if(time<=0){
					nt.wait();
				}else{
					nt.wait(time);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns once run ends, which happens only after destroy or 50 failed attempts in a row. A
	 * time of 0 or less waits without limit.
	 */
	public static void joinThread(int mapKey,int time){
		try {
			NetThread nt=threads.get(mapKey);
			if(time<=0){
				nt.join();
			}else{
				nt.join(time);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public static void saveFile(int mapKey){
		NetThread nt=threads.get(mapKey);
		nt.getResultData();
	}
	public static void setUrl(int mapKey,String url){
		NetThread nt=threads.get(mapKey);
		nt.setUrl(url);
	}
	public static void setMethod(int mapKey, String method) {
		NetThread nt=threads.get(mapKey);
		nt.setMethod(method);
	}
	public static void setSaveFilename(int mapKey, String saveFilename) {
		NetThread nt=threads.get(mapKey);
		nt.setSaveFilename(saveFilename);
	}
	public static void setConTimeout(int mapKey, int conTimeout) {
		NetThread nt=threads.get(mapKey);
		nt.setConTimeout(conTimeout);
	}	
	public static void setPostContent(int mapKey, String content){
		NetThread nt=threads.get(mapKey);
		nt.setPostContent(content);
	}
	public static Object getResultData(int mapKey){
		NetThread nt=threads.get(mapKey);
		return nt.getResultData();
	}
	public static int getResultSize(int mapKey){
		NetThread nt=threads.get(mapKey);
		return nt.getResultSize();
	}	
	public static int getTotalContentSize(int mapKey){
		NetThread nt=threads.get(mapKey);
		return nt.getTotalContentSize();
	}
	public static int getOverContentSize(int mapKey){
		NetThread nt=threads.get(mapKey);
		return nt.getOverContentSize();
	}
	public static void setNetSatus(int mapKey,int netStatus){
		NetThread nt=threads.get(mapKey);
		nt.setNetStatus(netStatus);
	}
	public static int getNetSatus(int mapKey){
		NetThread nt=threads.get(mapKey);
		return nt.getNetStatus();
	}
	/**
	 * The map is empty afterwards, so keys must be registered again with initThread.
	 */
	public static void stopDestroyAllthreads(){
		for(NetThread nt: threads.values()){
			nt.stop();
			nt.destroy();
		}
		threads.clear();
	}
}
