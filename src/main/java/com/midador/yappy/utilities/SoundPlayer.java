/*
 * Plays the incoming-message sound through a lazily created static SoundPool. The first call
 * builds the pool and starts loading the sound; SoundPool ignores play on a sample that is not
 * loaded yet. So the load-complete listener calls PlayIncomingMessageSound again, and that call
 * plays it. Later calls reuse the pool and sample ID.
 */
package com.midador.yappy.utilities;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.R;

public class SoundPlayer
{
  private static SoundPool soundPool;
  private static int newMessagesoundID;
  
  @SuppressLint({"NewApi"})
  private static void Init()
  {
    if (soundPool != null) {
      return;
    }
    // The Builder path runs only on exactly API 21. Every other level uses the constructor,
    // allowing one stream at a time on the notification stream.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
    {
      SoundPool.Builder builder = new SoundPool.Builder();
      AudioAttributes.Builder attribute_builder = new AudioAttributes.Builder();
      attribute_builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
      AudioAttributes attributes = attribute_builder.build();
      builder.setAudioAttributes(attributes);
      soundPool = builder.build();
    }
    else
    {
      soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
    }
    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
    {
      @Override
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
      {
        SoundPlayer.PlayIncomingMessageSound();
      }
    });
    newMessagesoundID = soundPool.load(EJApp.getAppContext(), 
      R.raw.message, 1);
  }
  
  public static void PlayIncomingMessageSound()
  {
    Init();
    soundPool.play(newMessagesoundID, 1.0F, 1.0F, 1, 0, 1.0F);
  }
}
