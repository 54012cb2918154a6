package javax.microedition;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;

/**
 * Этот класс посвящен хранению ссылок на системные объекты и переменные.
 *
 */
public final class AppContextHolder {
	/** ссылка на контекст приложения. */
	public static Activity context;
	/** системные ресурсы. */
	public static Resources resources;
	
	/* ширина и высота. */
	private static int width = 320;
	/**
	 * These defaults are returned until init supplies the real size.
	 */
	private static int height = 480;

	/**
	 * Готовит Looper для текущего потока, если это не главный поток.
	 */
	public static void prepareLooper() {
		Looper mainLooper = Looper.getMainLooper();
		Looper myLooper = Looper.myLooper();
		// Only threads other than the main one get a Looper; Looper.prepare throws when the thread
		// already has one, and that is caught here.
		if (myLooper == null || !mainLooper.equals(myLooper)) {
			try {
				Looper.prepare();
			} catch (RuntimeException e) {
				/* у потока уже есть Looper. */
				e.printStackTrace();
			}
		}			
	}
	
	/**
	 * Сохраняет контекст приложения.
	 * @param context контекст
	 */
	public static void init(final Activity context, final int pWidth, final int pHeight) {
		// Other code reads these static fields directly, so init must run before they are used.
		AppContextHolder.context = context;
		resources = context.getResources();
		
		width =	pWidth;
		height = pHeight;
	}
	public static int getScreenWidth() {
		return width;
	}
	public static int getScreenHeight() {
		return height;
	}
	
}
