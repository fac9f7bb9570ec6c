package rdp.android.androidRdp.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import rdp.android.androidRdp.rdpjni;

public class SoundPlayer {
public AudioTrack trackplayer = null;
public int packageNum = 0;
public Thread thread = null;
public int len = 0;
public byte[] newbf = new byte[10240];
public boolean isopen = false;
public byte[] temp = null;
public boolean threadrunning = false;
public void soundPlayerThread()
{
// A thread is created when none has been started or the last one has ended.
if(thread == null || !thread.isAlive())
{
thread = new Thread(){
public void run()
{
threadrunning = true;
// Positive length: play the data; zero: no data, pause; negative: stop
while(isopen)
{
try
{
len = rdpjni.getsnddata(newbf);
if(len < 0)
{
break;
}
else if(len > 0)
{
// A zero-length read paused the track, so resume before writing new data.
if(trackplayer.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
trackplayer.play();
trackplayer.write(newbf,0,len);
}
else if(len ==0)
{
if(trackplayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
trackplayer.pause();
}
}catch(Exception e)
{
break;
}
}
// The playback thread alone stops and releases the track, once the loop ends on a negative length,
// an exception or a cleared isopen.
trackplayer.stop();
trackplayer.release();
trackplayer = null;
threadrunning = false;
}
};
thread.start();
}
}
public SoundPlayer(int sampleRate,int nChannel,int pcmbit)
{
openAudioTrack(sampleRate,nChannel,pcmbit);
}
/**
* 打开AudioTrack
*/
public void openAudioTrack(int sampleRate,int nChannel,int pcmbit)
{
int pcm=AudioFormat.ENCODING_PCM_16BIT;
// Any width other than 8 plays as 16-bit PCM.
if(pcmbit == 8)
pcm = AudioFormat.ENCODING_PCM_8BIT;
try
{
if(trackplayer != null)
{
closeAudioTrack();
}
// The old thread stops and releases its own track before the new one is made.
if(thread != null)
thread.join();
int bufsize = AudioTrack.getMinBufferSize(sampleRate,
nChannel == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
pcm);
trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
nChannel == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
pcm,
bufsize,
AudioTrack.MODE_STREAM);
trackplayer.play();
isopen = true;
soundPlayerThread();
}catch(Exception e)
{
e.printStackTrace();
}
}
/**
* 播放音乐
* @param buffer
* @param buffersize
*/
public int playAudioTrack(byte[] buffer,int buffersize)
{
try {
if(trackplayer != null)
{
trackplayer.write(buffer, 0, buffersize);
}
} catch (Exception e) {
e.printStackTrace();
}
return buffersize;
}
/**
* 停止播放
*/
 public void closeAudioTrack() {
	try {
		if(trackplayer != null)
		{
			// Only signals the playback thread; the track is released there, not here.
			isopen = false;
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
}
public void stopAudioTrack()
{
if(trackplayer != null)
{
isopen = false;
}
}
}
