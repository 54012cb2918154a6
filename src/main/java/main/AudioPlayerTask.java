/*
 * Plays one asset file through a MediaPlayer on a worker thread that play starts. The worker opens
 * and prepares the asset, starts it, then wakes every 3 s while state stays 1. stop, the end of
 * the track and player errors each set state 3 and notify lock, and the worker then stops and
 * releases the player. play may be called again after that to start a fresh worker.
 */
package main;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public final class AudioPlayerTask implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Runnable
{
	/**
	 * Holds 0 before the first play, 1 while playback is wanted, and 3 once the track is stopped
	 * or has ended.
	 */
	private int state;
	private boolean playing;
	private boolean completed;
	private boolean nearEnd;
	private boolean looping;
	private int bufferPercent;
	private String assetPath;
	private Thread thread;
	private MediaPlayer player;
	private Object lock;
	private Context context;

	public AudioPlayerTask(Context context, String assetPath)
	{
		state = 0;
		lock = new Object();
		this.assetPath = assetPath;
		this.context = context;
	}

	public final void play()
	{
		try
		{
			synchronized (lock)
			{
				if (looping && player != null)
				{
					state = 3;
					player.stop();
					player.release();
					player = null;
				}

				// A play call while state is 1 is ignored, so a running track doesn't restart.
				if (state == 1)
				{
					return;
				}

				// A worker still ending after a stop or the track's end is waited for, so it cannot
				// set state 3 over this play or release the player the new worker takes.
				while (thread != null && thread.isAlive())
				{
					lock.wait(50);
				}

				looping = false;
				completed = false;
				state = 1;
				thread = new Thread(this);
				thread.start();
				lock.notifyAll();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void stop()
	{
		synchronized (lock)
		{
			looping = false;
			state = 3;
			lock.notifyAll();
		}
	}

	@Override
	protected final void finalize() throws Throwable
	{
		synchronized (lock)
		{
			looping = false;
			state = 3;
			lock.notifyAll();
		}

		try
		{
			thread.join();
		}
		catch (InterruptedException ex)
		{
		}

		super.finalize();
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		synchronized (lock)
		{
			bufferPercent = percent;
		}
	}

	@Override
	public final void onCompletion(MediaPlayer mp)
	{
		synchronized (lock)
		{
			state = 3;
			lock.notifyAll();
		}
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra)
	{
		synchronized (lock)
		{
			state = 3;
			lock.notifyAll();
		}

		// Returning false makes MediaPlayer go on to call onCompletion.
		return false;
	}

	@Override
	public final void run()
	{
		synchronized (lock)
		{
			if (player == null)
			{
				player = new MediaPlayer();
			}
		}

		try
		{
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnBufferingUpdateListener(this);

			synchronized (lock)
			{
				// assetPath is set in the constructor, so this wait only runs when it was null; it
				// then lasts until a stop.
				while (assetPath == null && (state == 0 || state == 1))
				{
					lock.wait(250);
				}
			}

			if (assetPath == null)
			{
				// Play task was stopped.
				synchronized (lock)
				{
					state = 3;
				}
			}
			else
			{
				final String resourceName = assetPath;
				final boolean looping = this.looping;

				synchronized (lock)
				{
					try
					{
						AssetFileDescriptor fd = context.getAssets().openFd(resourceName);
						player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
						player.prepare();
						player.setLooping(looping);
						fd.close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

					lock.notifyAll();
				}
			}

			// Wait until it is playable
			synchronized (lock)
			{
				// play sets state 1 before starting the thread, so this wait normally passes at
				// once.
				while (state == 0)
				{
					lock.wait();
				}
			}

			// Start playing the track
			int s;

			synchronized (lock)
			{
				s = state;
			}

			// A stop that arrives during prepare leaves state at 3, and the track never starts.
			if (s == 1)
			{
				player.start();
			}

			synchronized (lock)
			{
				playing = true;

				while (state == 1)
				{
					if (!nearEnd)
					{
						int duration = player.getDuration();
						int position = player.getCurrentPosition();

						if (duration > 0)
						{
							// Example: a duration of 60000 and a position of 51000 give 61000,
							// which exceeds the duration and sets nearEnd.
							position += 10000;
							if (position > duration)
							{
								nearEnd = true;
							}
						}
					}

					lock.wait(3000);
				}

				playing = false;
			}

			player.stop();
			player.release();

			synchronized (lock)
			{
				player = null;
			}
		}
		catch (Exception ex)
		{
		}

		// We are done playing the track
		synchronized (lock)
		{
			// Exceptions also end up here, so a failed worker still leaves state 3 and play can
			// start a new one.
			state = 3;
		}
	}
}
