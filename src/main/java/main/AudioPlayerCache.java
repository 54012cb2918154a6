/*
 * Keeps one AudioPlayerTask per asset path, so a repeated path replays its existing player instead
 * of creating one. Once more than 50 are held, one entry is evicted; getInstance returns the
 * single shared cache.
 */
package main;

import android.content.Context;

import java.util.HashMap;

public final class AudioPlayerCache
{
	private static AudioPlayerCache instance;

	private int count;
	private boolean closed;
	private HashMap players;
	private AudioPlayerTask lastPlayer;

	private AudioPlayerCache()
	{
		players = new HashMap(50);
		count = 0;
	}

	public static final AudioPlayerCache getInstance()
	{
		if (instance == null)
		{
			instance = new AudioPlayerCache();
		}

		return instance;
	}

	public final synchronized void playCached(Context context, String assetPath)
	{
		if (!closed)
		{
			if (players.containsKey(assetPath))
			{
				((AudioPlayerTask) players.get(assetPath)).play();
			}
			else
			{
				// Eviction drops the last key in the HashMap's iteration order, which is not
				// insertion order. The map holds 51 players before the first drop.
				if (count > 50)
				{
					int k = players.size() - 1;
					String dropped = ((String) players.keySet().toArray()[k]);

					((AudioPlayerTask) players.remove(dropped)).stop();
					count--;
				}

				lastPlayer = new AudioPlayerTask(context, assetPath);
				lastPlayer.play();

				players.put(assetPath, lastPlayer);
				count++;
			}
		}
	}

	public final synchronized void stopCurrent()
	{
		if (lastPlayer != null)
		{
			lastPlayer.stop();
		}
	}
}
