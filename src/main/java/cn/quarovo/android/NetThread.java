/*
 * Worker thread that performs one HTTP request each time its running flag is set, then goes back
 * to waiting on its own monitor. Other threads configure it through the setters and start a
 * request with setRunning(true). While it runs they can poll netStatus (3 begin, 4 reading, 1
 * done, 2 failed) and overContentSize. Once runningFlag is false again they read resultData, and
 * the body may also have been saved with NativeUtil.saveAppFile. Failed requests are retried after
 * failSleepTime until 50 fail in a row, and destroy ends the loop the same way.
 */
package cn.quarovo.android;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class NetThread extends Thread {
	private static final int StatusFail =2;
	private static final int StatusOK =1;
	private static final int StatusIsbegin =3;
	private static final int StatusReading =4;
	private static final int failSleepTime = 10000;//网络站点不可访问时线程的sleep时间
	private String saveFilename;
	private String reqUrl;
	private String method;
	private String postContent;	
	private volatile boolean runningFlag = false;
	private int conTimeout;
	private int totalContentSize;//服务器返回的
	private int resultSize;//服务器返回的resultData的实际大小
	private byte[] resultData;//服务器返回数据
	private int overContentSize;//接收了数据大小
	private volatile int netStatus;//默认为0//1为网络ok，2为网络无法连接//3的值为网络is begin //4的值为正在reading netStatus
	private boolean filterCMWAP;
	private volatile int failCount;
	
	public int getTotalContentSize() {
		return totalContentSize;
	}
	public int getOverContentSize() {
		return overContentSize;
	}
	

	public void setSaveFilename(String saveFilename) {
		this.saveFilename = saveFilename;
	}

	public void setPostContent(String postContent) {
		this.postContent = postContent;
	}

	public boolean isRunning(){
		return runningFlag;
	}
	
	/**
	 * Setting true wakes the idle worker and resets failCount, giving the new request a fresh 50
	 * attempts. Setting false is only seen when the worker next checks the flag.
	 */
	public synchronized void setRunning(boolean flag){
		runningFlag = flag;
		if(flag){
			notify();
			failCount= 0;
		}
	}
	
	/**
	 * Ends the loop, waking the worker if it waits, so that run() returns after any request in
	 * progress and the thread ends.
	 */
	public synchronized void destroy(){
		failCount = 50;
		notify();
	}
	
	public NetThread(String url, int conTimeout){
		this.reqUrl = url;
		this.conTimeout=conTimeout;
	}
	public void run(){
		while(failCount < 50){//防止被关闭的网络线程主程序不能得到释放
		try {
			// The request and the failure sleep run outside the monitor, so setRunning and destroy
			// never wait for them.
			synchronized(this){
			if(!runningFlag){
				// After destroy failCount is 50, so the wait is skipped and the while test ends
				// run.
				if(failCount < 50)wait();
				continue;
			}else{
				// A save name containing "sound" is answered without network access. Ten zero
				// bytes are saved under that name, and the status goes straight to StatusOK.
				if(this.saveFilename!=null && this.saveFilename.indexOf("sound")>=0){
						netStatus = StatusIsbegin;
						resultData = new byte[10];
						totalContentSize= 10;
						overContentSize = 10;
						resultSize = 10;
							NativeUtil.saveAppFile(saveFilename, resultData,"ww");
						netStatus = StatusOK;
						runningFlag=false;
						continue;
				}
			}
			}
			//解决移动cmwap无帐号访问连接
			netStatus = StatusIsbegin;
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			URL url = new URL(reqUrl);
			HttpURLConnection connection;
			filterCMWAP = false;
			boolean is3guu = false;
			// For URLs matching only the last pattern, ApnManager.prepareCMWAP is called unless
			// isCMWAPconned already reports true. If it returns false, the request is dropped with
			// runningFlag cleared and netStatus left at StatusIsbegin, and no failure is counted.
			if((reqUrl.indexOf("203.0.113")<0) && (reqUrl.indexOf("game-server.example")<0) && (reqUrl.indexOf("partner-gateway.example")>=0)){
				is3guu= true;
				if(!ApnManager.isCMWAPconned()){//尚未连接cmwap
					if(!ApnManager.prepareCMWAP()){
						runningFlag = false;
						continue;
					}
				}
			}
			// When connected, the request goes through an HTTP proxy taken from the
			// cmwap.proxyHost and cmwap.proxyPort system properties, with built-in defaults.
			if(ApnManager.isCMWAPconned()){//第一次判断 有可能耗时比较长
				//构建代理
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("cmwap.proxyHost", "10.0.0.172"), Integer.getInteger("cmwap.proxyPort", 80)));
				//使用代理打开连接
				connection = (HttpURLConnection)url.openConnection(proxy);
				filterCMWAP= true;
			}else{
				connection = (HttpURLConnection)url.openConnection();
			}
			
			connection.setUseCaches(false);
			// method must be set before the request runs. A null method throws here, and the catch
			// below counts that as a failure.
			connection.setDoOutput(method.equals("POST"));
			connection.setConnectTimeout(conTimeout);
			connection.setRequestMethod(method);
			connection.connect();
			//发送post方式消息
			if(method.equals("POST")){
				DataOutputStream out =  new DataOutputStream(connection.getOutputStream());
				out.write(postContent.getBytes("UTF-8"));
				out.flush();
				out.close(); 
			}	
			InputStream input = connection.getInputStream();
			//初始化
			totalContentSize = connection.getContentLength();
			overContentSize = 0;
			netStatus = StatusReading;
			int bsize;
			byte buf[]=new byte[128];		
			while((bsize=input.read(buf))!=-1){
				baos.write(buf,0,bsize);
				overContentSize = overContentSize+bsize;
			}
			resultData = baos.toByteArray();
			// Through the proxy, a reply containing that marker is not treated as data.
			// runningFlag stays true and the loop requests again at once.
			if(filterCMWAP && new String(resultData).indexOf("onenterforward")>=0){
				//收到cmwap的提示页，重新请求
				runningFlag=true;
				continue;	
			}
			resultSize = resultData.length;
			// The save name is used once and then cleared, so the next request saves nothing
			// unless setSaveFilename is called again.
			if(saveFilename!=null && !"".equals(saveFilename)){
				NativeUtil.saveAppFile(saveFilename, resultData,"ww");
				saveFilename= null;
			}
			netStatus = StatusOK;
			runningFlag=false;
			baos.flush();
			baos.close();
			connection.disconnect();
			if(is3guu)ApnManager.destroyCMWAP();//立即释放CMWAP
		} catch (InterruptedException e) {
			netStatus = StatusFail;
			failCount++;
			threadSleep(failSleepTime);
		}catch (Exception e) {
			netStatus = StatusFail;
			failCount++;
			threadSleep(failSleepTime);
		}
	}
		}
	public void setUrl(String url){
		this.reqUrl = url;
	}
	public void setMethod(String method){
		this.method = method;
	}
	public void setConTimeout(int conTimeout) {
		this.conTimeout = conTimeout;
	}
	public byte[] getResultData(){
		return resultData;
	}
	public void setNetStatus(int netStatus){
		this.netStatus = netStatus;
	}
	public int getNetStatus(){
		return netStatus;
	}
	/**
	 * sleep is static on Thread, so it pauses whichever thread calls it: the worker when called
	 * from run, the caller when reached through NetEngine.sleepThread.
	 */
	public void threadSleep(int time){
		try {
			sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public int getResultSize(){
		return resultSize;
	}
}
