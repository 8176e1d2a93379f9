/*
 * Static helpers that find, read and write game data files and run a few device actions. Reads
 * search three places in turn: the kyOL folder on external storage, then the app's private
 * internal files, then the raw resources listed in Rnames and ids. A copy saved with saveAppFile,
 * as NetThread does after a download, therefore takes precedence over the packaged resource of the
 * same basename. Writes go to private internal storage. SysFun maps numeric request ids onto these
 * helpers and onto device information, and the file and intent helpers need Main.appContext to be
 * set before they are called.
 */
package cn.quarovo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import cn.quarovo.jni.Main;
import cn.quarovo.kyOL.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeUtil {
	
	/**
	 * Folder name under the external storage root that fileExists and loadAppFile search first, as
	 * <external root>/kyOL/<basename>.
	 */
	public static final String appName="kyOL";
	
	
    public static SharedPreferences mPerferences=null;
	
	
	
	public static void msgBox(String str){
 		return;
	}

	/**
	 * Both XLOG overloads discard their arguments, so the log calls in this class produce no
	 * output.
	 */
	public static void XLOG(String tag,String msg)
	  	{
	  	}
	public static void XLOG(String msg)
  	{
  	}
  	  
  	/**
  	 * Keeps only the text after the last '/', trimmed, and writes data to the private internal
  	 * file of that name, replacing any earlier content. For example "maps/a.pak " becomes "a.pak",
  	 * and a name with no '/' is kept whole because lastIndexOf gives -1. The mod argument is not
  	 * read. Errors are printed, not thrown, so the caller cannot tell whether the write succeeded.
  	 * The class-level lock is shared with loadAppFile.
  	 */
  	static synchronized public void saveAppFile(String filename, byte[]data, String mod)    
  	{      
  		filename=filename.substring(filename.lastIndexOf("/")+1).trim();
  		XLOG("saveAppFile:"+filename);
  		FileOutputStream fos=null;
  		try {
  			//写入内部存储
			fos=Main.appContext.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(data);
		    fos.close();
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		    } catch (IOException e) {
		  		e.printStackTrace();
		  	}        
	}
   
   	/**
   	 * Checks the same places as loadAppFile in the same order, but without the class lock, and any
   	 * basename containing "sound" answers true at once without looking anywhere. The internal file
   	 * is tested by opening and closing it.
   	 */
   	static public boolean fileExists(String filename){
   		XLOG("fileExists:"+filename);
   		filename=filename.substring(filename.lastIndexOf("/")+1).trim();
   		if(filename.indexOf("sound")>=0)return true;//always got!
   		
   		if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) 
        {
   		File sdCardDir = Environment.getExternalStorageDirectory(); //SdCard Directory  
           File loadFile = new File(sdCardDir,appName+"/"+filename); 
           if(loadFile.exists())
           {
        	   return true;
           }
        }
   		
   		// Stays 0 unless a Rnames entry equals the basename exactly, so 0 here means the name is
   		// not packaged.
   		int id=0;
   		FileInputStream fis = null;
   		try {
  			fis=Main.appContext.openFileInput(filename);
  		} catch (FileNotFoundException e) {
  		}
  		if(fis!=null){
  			try {
  				fis.close();
  			} catch (IOException e) {
  				e.printStackTrace();
  			}
      		return true;
      	}
   		for(int i=0;i<ids.length;i++)
      {
          if(filename.equals(Rnames[i]))
          {
              id=ids[i];
              break;
          }                
      }
   		if(id!=0){
   			
   			return true;
   		}
   	return false;
   }
   	
 /**
  * Returns the whole content of the first copy found: external kyOL folder, then private internal
  * file, then bundled raw resource. For example "x/data.pak" with no external or internal copy
  * reads R.raw.data. Returns null when no copy exists or a read fails.
  */
 static synchronized public byte[] loadAppFile(String filename)
  {
      XLOG("loadAppFile----fillpath:"+filename);
      // bsize starts as the 128 KiB buffer length and is then reused to hold the byte count of
      // each read.
      int bsize=1024*128;
      byte[] rdata=null;
      
      filename=filename.substring(filename.lastIndexOf("/")+1).trim();
      XLOG("loadAppFile:"+filename);
     
        
      InputStream fis=null;
      if (Environment.getExternalStorageState().equals(
              Environment.MEDIA_MOUNTED)) 
      {
      File sdCardDir = Environment.getExternalStorageDirectory(); //SdCard Directory  
      File loadFile = new File(sdCardDir,appName+"/"+filename); 
      if(loadFile.exists())
          try {
        fis=new FileInputStream(loadFile);
        } catch (FileNotFoundException e1) {
            fis=null;
        }
      }
      if(fis==null)//通过本地文件再试
      {         
          try {              
              fis=Main.appContext.openFileInput(filename);
          } catch (FileNotFoundException e) {
          }
      }
      
      if(fis==null){//找不到从raw资源里读
      for(int i=0;i<ids.length;i++)
      {
          if(filename.equals(Rnames[i]))
          {
       	  fis=Main.appContext.getResources().openRawResource(ids[i]);
             break;
          }                
      }
      }
      if(fis!=null)
      {
          ByteArrayOutputStream baos=new ByteArrayOutputStream();
          try {
              byte[] buf=new byte[bsize];
              // Each read fills at most buf.length bytes, so only the first bsize bytes of each
              // fill are copied.
              while((bsize=fis.read(buf))!=-1)
              {
                  baos.write(buf,0,bsize);
              }
              rdata=baos.toByteArray();
              baos.flush();
              baos.close();
              fis.close();
          } catch (IOException e) { 
              e.printStackTrace();                
              rdata=null;
          }
      } else
          XLOG("can't find :"+filename);
      return rdata;
  }
 /**
  * Like saveAppFile, but the filename is used as given, without removing a leading path, and no
  * lock is taken.
  */
 static public void delete_saveConfig(String filename, byte[]data, String mod) {
    XLOG("saveConfig:"+filename);
    FileOutputStream fos=null;
    try {
        fos=Main.appContext.openFileOutput(filename, Context.MODE_PRIVATE);
        fos.write(data);
         fos.close();
      } catch (FileNotFoundException e) {
       e.printStackTrace();
 	} catch (IOException e) {
 		e.printStackTrace();
 	}        
  }
 	
 /**
  * Reads a private internal file one byte at a time and returns null if it cannot be opened or
  * read.
  */
 static public byte[] delete_loadConfig(String filename) {
    XLOG("loadAppFile:"+filename);
    FileInputStream fis=null;
    byte[] rdata=null;
    try {
            
        fis=Main.appContext.openFileInput(filename);
    if(fis!=null)
    {
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        int value;
        try {
            while((value=fis.read())!=-1)
            {
                baos.write(value);
                  
            }
            rdata=baos.toByteArray();
            baos.flush();
            baos.close();
            fis.close();
        } catch (IOException e) {                 
            e.printStackTrace();            
            rdata=null;
        }
    }
    }catch (FileNotFoundException e) {
        e.printStackTrace();
   } 
        return rdata;
 }

 	
 /**
  * Resolves the basename against the raw resource table first. On no match it reads filepath from
  * the file system with delete_GetFileData, and both paths of the inner Game/.sav check do that
  * same read.
  */
 static public byte[] delete_GetResourceData(String filepath)
 {
      XLOG("GetResourceData:"+filepath);
      int id=0;
      
      for(int i=0;i<ids.length;i++)
      {
          if(filepath.substring(filepath.lastIndexOf('/')+1).compareTo(Rnames[i])==0)
          {
              id=ids[i];
              break;
          }                
      }
      
      byte[] retData = null;
      if(id==0){
    	 if(filepath.indexOf("Game")>=0 && filepath.indexOf(".sav")>=0){
   	     	return NativeUtil.delete_GetFileData(filepath);
    	 }
           retData=delete_GetFileData(filepath);
      }
      else
      {
          InputStream is = Main.appContext.getResources().openRawResource(id);                 
          ByteArrayOutputStream baos=new ByteArrayOutputStream();
          int value;
          try {
              while((value=is.read())!=-1)
              {
                  baos.write(value);
                    
              }
              retData=baos.toByteArray();
              baos.flush();
              baos.close();
              is.close();
          } catch (IOException e) {                 
              e.printStackTrace();            
              retData=null;
          }
      }
      return retData;
 }
 	
 	
 /**
  * Reads filePath as a plain file-system path. A missing file returns null with nothing printed,
  * and other read errors print and return null.
  */
 static public byte[] delete_GetFileData(String filePath)
 {
      XLOG("GetFileData:"+filePath);
      InputStream is=null;
      ByteArrayOutputStream baos=new ByteArrayOutputStream();
      int value;
      byte[] data=null;
      try {
          is=new  FileInputStream(filePath);
          while((value=is.read())!=-1)
          {
              baos.write(value);
                
          }
          data=baos.toByteArray();
          baos.flush();
          baos.close();
          is.close();
      } catch (FileNotFoundException e) {
      } catch (IOException e) {
          e.printStackTrace();
          data=null;
      }
      return data;
 }
 	
/**
 * Writes data to filePath inside a fixed external folder, creating that single folder level if
 * absent. The mod argument is not read.
 */
public static void delete_WriteData2File(String filePath,byte[]data, String mod)
 {
      XLOG("WriteData2File:"+filePath);
      
      File path = new File("/sdcard/KooYouOL");
      try
      {
          if(!path.exists())
          {
              path.mkdir();
              
              File f = new File("/sdcard/KooYouOL/"+filePath);
              f.createNewFile();
          }

          FileOutputStream output = new FileOutputStream(new File(path, filePath));
          output.write(data);
          output.close();
      } catch (FileNotFoundException e)
      {
          e.printStackTrace();
      } catch (IOException e)
      {
          e.printStackTrace();
      }
 }
 
 	
 /**
  * Returns a value for the request id, or null for ids it does not handle and for the two that
  * only start an activity (EOpenURL, EOpenSendUi). obj must be non-null for EMsgGetResourceData,
  * EOpenURL and EOpenSendUi, because its toString is taken.
  */
 static public Object SysFun(int func_id,Object obj)
 {
      Object val=null;
      if(func_id==EGetModel)
      {  //格式: 型号_sdk版本_系统版本
    	  val = android.os.Build.MODEL+"_sdk"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
      }
      else if(func_id==EGetIMEI)
      {	
    	  	val=Main.IMEI;
      }
     else if(func_id == EMsgGetResourceData){
      return NativeUtil.loadAppFile(obj.toString());
     }
     else if(func_id == EGetMobileNo){
    	 val=Main.PhoneTel==null?"":Main.PhoneTel;
      }
     else if(func_id == EOpenURL){
    	 browserInterface(obj.toString());
      }
     else if(func_id == EGetFreeRAM){
    	 // Free space in this process's Java heap, not device RAM, in KiB boxed as a Long. For
    	 // example 3,145,728 free bytes gives 3072.
    	 val=Runtime.getRuntime().freeMemory()/1024;

      }
      else if(func_id == EOpenSendUi){//发送短信
    	  smsInterface(obj.toString());
      }
      return val;
 }

	public static void InputMethod(String ch, int max) {
		Main.jCallInputMethod(ch.trim(), max);
	}
	/**
	 * Opens the messaging composer with the trimmed text prefilled; the user still has to send it.
	 */
	public static void smsInterface(String content) {
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.putExtra("sms_body", content.trim());
		mIntent.setType("vnd.android-dir/mms-sms");
		Main.appContext.startActivity(mIntent);
	}
	public static void smsSend(String address, String body){
	}
	
	/**
	 * Hands the parsed URI to whatever activity handles ACTION_VIEW for it.
	 */
	public static void browserInterface(String content){
        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
        Main.appContext.startActivity(mIntent);
	}
	public static void startSmsRegister(){
     }
	
	/**
	 * Request ids for SysFun. It acts on seven of them (EGetModel, EGetIMEI, EMsgGetResourceData,
	 * EGetMobileNo, EOpenURL, EGetFreeRAM, EOpenSendUi) and returns null for the rest.
	 */
	static final int EGetScreenSize=1;
  static final int ESetZoom=2;
  static final int EForceExit=3;
  static final int EGetModel=4;
  static final int EGetIMEI=5;
  static final int EGetMachineUid=6;
  static final int EResetOffscreen=7;
  static final int EScreenDeviceChanged=8;	
  static final int ESetWideScreen=9;
  static final int ESetScreenLight=10; 
  static final int EOfflineMode=11;		
  static final int EGetMobileLocal=12;
  static final int ESwitchInput=13; 
  static final int EOpenSendUi=14;
  static final int EGetFreeRAM=15;
  
  static final int ESmsEngStarted=16;
  static final int ESmsReceived=17;
  static final int  EGetFilePath=18;
  static final int EDeleteFile=19;
  static final int EMsgGetResourceData=20;
  static final int EOpenURL=21;
  static final int EGetMobileNo=22;
  static final int  EReserved_1=23;
  static final int  EReserved_2=24;
  
  static final int ESendToBackground=0;
	
	
     /**
      * Parallel to ids: Rnames[i] is the basename served by raw resource ids[i]. The lookups loop
      * over ids.length and index Rnames, so both arrays must keep the same length and order.
      */
     static final String[] Rnames=new String[]{"anim_m1_avt.pak","anim_m1.pak","anim.pak","data_m0.pk3","data_m1.pk3","data.pak","data2.pak","map_dat.pak","map_img.pak","osm.pak","script.pk3","xStarF2.pk3","Game0.sav","Game3.sav","sound.pk3","sound_m1.pk3"
         };
     static final int[] ids = new int[] { R.raw.anim_m1_avt, R.raw.anim_m1, R.raw.anim, R.raw.data_m0, R.raw.data_m1, R.raw.data,R.raw.data2,R.raw.map_dat,R.raw.map_img,R.raw.osm,R.raw.script,R.raw.xstarf2,R.raw.game0,R.raw.game3,R.raw.sound,R.raw.sound_m1
         };
     
}
