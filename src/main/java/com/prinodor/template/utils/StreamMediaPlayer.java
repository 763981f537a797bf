/*
 * Wraps one MediaPlayer to stream audio from a URL and mirror its state on a SeekBar and a time
 * TextView. playUrl resets the player and starts async preparation. onPrepared then starts
 * playback and begins a self-reposting runnable that redraws the bar and the mm:ss text. Buffering
 * callbacks enable the bar and show the buffered share as secondary progress. Errors, preparation
 * and completion go to the optional observer, and stop releases the player for good, after which
 * playUrl does nothing.
 */
package com.prinodor.template.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.kit.utils.KitLog;
import com.prinodor.template.base.YRootActivity;

import java.io.IOException;
import java.text.DecimalFormat;

public class StreamMediaPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {
	public MediaPlayer mediaPlayer;
	public SeekBar skbProgress;
	public TextView curPrgText;
	/**
	 * May be null; each forwarding callback checks it first, and it can be replaced later through
	 * setStreamMediaPlayerObserver.
	 */
	StreamMediaPlayerObserver mObserver;
	
	public boolean isPlayed = false;//避免prepareAsync 和 complete 都没有执行时的错误情况

	/**
	 * The observer is stored before setup so that a failure here can still reach it as onError(1,
	 * 1). The bar starts disabled until the first buffering update.
	 */
	public StreamMediaPlayer(SeekBar skbProgress, TextView tv,
			StreamMediaPlayerObserver ob) {
		mObserver = ob;
		this.skbProgress = skbProgress;
		this.curPrgText = tv;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnInfoListener(this);

			skbProgress.setEnabled(false);
		} catch (Exception e) {
			onError(mediaPlayer, 1, 1);
		}
	}

	public void setStreamMediaPlayerObserver(StreamMediaPlayerObserver ob) {
		mObserver = ob;
	}

	public boolean isPlaying() {
		return mediaPlayer == null ? false : mediaPlayer.isPlaying();
	}

	/**
	 * Formats curPos in milliseconds as two-digit minutes and seconds, e.g. 125000 gives 125 s and
	 * "02:05"; minutes past 99 print in full, e.g. 6000000 gives "100:00".
	 */
	public void updateTime(int duration, int curPos) {
		int time = curPos / 1000;
		String pattern = "00";
		DecimalFormat df = new DecimalFormat(pattern);
		String curValue = df.format(time / 60) + ":" + df.format(time % 60);
		curPrgText.setText(curValue);
	}

	/**
	 * Resumes after pause; the callback is removed before posting so only one refresh loop runs at
	 * a time.
	 */
	public void play() {
		mediaPlayer.start();
		handler.removeCallbacks(runnable);
		handler.post(runnable);
	}

	public void playUrl(String url) {
		if (mediaPlayer != null) {
			try {
				isPlayed = false;
				// reset returns the player to idle so a new source can be set after earlier
				// playback; isPlayed was cleared just before so an early completion does not push
				// the bar to the end.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(url);
				// playback starts in onPrepared
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				onError(mediaPlayer, 1, 1);
			} catch (IllegalStateException e) {
				onError(mediaPlayer, 1, 1);
			} catch (IOException e) {
				onError(mediaPlayer, 1, 1);
			}
			
		}
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void stop() {
		if (mediaPlayer != null) {
			// Stopping also ends the refresh loop; nulling the field makes the runnable, isPlaying
			// and playUrl treat the player as gone.
			mediaPlayer.stop();
			mediaPlayer.release();
			handler.removeCallbacks(runnable);
			mediaPlayer = null;
		}
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mObserver != null) {
			mObserver.onError(what, extra);
		}

		// Returning false lets the platform player go on to call onCompletion, which is why
		// onCompletion checks isPlayed.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		KitLog.err("onPrepared~~~");
		isPlayed = true;
		mp.start();
		handler.post(runnable);
		if (mObserver != null) {
			mObserver.onPrepared();
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		KitLog.err("onCompletion~~~");
		// Only after a successful preparation are the bar and the text moved to the full duration;
		// otherwise only the observer is told.
		if (isPlayed && mp != null) {
			handler.removeCallbacks(runnable);
			skbProgress.setProgress(mp.getDuration());
			updateTime(mp.getDuration(), mp.getDuration());
		}

		if (mObserver != null) {
			mObserver.onCompletion();
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * Bound to the Looper of the constructing thread, so the runnable and its view updates run
	 * there.
	 */
	Handler handler = new Handler();
	// Refreshes progress bar and time text about once per second until stopped
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The SeekBar's context must be a YRootActivity or this cast throws; once that
			// activity's isDestroyed flag is set the player is released instead of reposting.
			if(((YRootActivity)skbProgress.getContext()).isDestroyed){
			    stop();
			}else if (mediaPlayer != null) {
				int position = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();
				KitLog.err("position"+position);
				KitLog.err("duration"+duration);
				if (duration > 0) {
					KitLog.err("刷新进度调");
					// Scales the position to the bar's range, e.g. max 100, position 30000 ms and
					// duration 120000 ms give 25; skipped while the duration is not yet positive.
					long pos = skbProgress.getMax() * position / duration;
					skbProgress.setProgress((int) pos);
					updateTime(duration, position);
				}
				// Reposts whenever the player exists, so the loop ends only through stop, a
				// destroyed activity or removeCallbacks.
				handler.postDelayed(runnable, 1001);
			}
		}
	};

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
		// bufferingProgress is a percentage; the first update makes the bar usable.
		if (mediaPlayer != null) {
			if (skbProgress != null) {
				skbProgress.setEnabled(true);
				skbProgress.setSecondaryProgress(bufferingProgress);
			}

		}
	}

	public interface StreamMediaPlayerObserver {
		public boolean onError(int what, int extra);

		public void onPrepared();

		public void onCompletion();
	}
}
