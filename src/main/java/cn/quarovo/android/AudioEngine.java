package cn.quarovo.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;

public class AudioEngine {
	static AudioTrack audioTrack ;	
	
	/**
	 * Each call releases the shared track, builds a new 16000 Hz mono stream track in its place
	 * and starts it.
	 */
	public static void play(){
		if(audioTrack!=null)audioTrack.release();
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,  	
	            16000,                                		//设置采样率 
	            AudioFormat.CHANNEL_CONFIGURATION_MONO,		//采样通道数
	            AudioFormat.ENCODING_DEFAULT,        		// 采样精度
	            6400,                                 		//缓冲区大小
	            AudioTrack.MODE_STREAM                 		//数据加载模式
	            );
		audioTrack.play();
	}
	
	/**
	 * play() must have run first, because audioTrack starts out null.
	 */
	public void write(byte[] buffer, int offsetInBytes, int sizeInBytes) throws IOException{
		audioTrack.write(buffer, offsetInBytes, sizeInBytes);
	}
}
