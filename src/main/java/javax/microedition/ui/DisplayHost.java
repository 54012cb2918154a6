package javax.microedition.ui;

import android.os.Handler;
import android.view.View;
import java.util.Vector;
import javax.microedition.AppContextHolder;

/**
 * Модальная панель с заголовком, текстом и командами.
 */

public final class DisplayHost implements ModalPanel {
	Ticker ticker;
	Displayable returnScreen;
	CommandDialog dialog;
	String title;
	int timeout;
	CommandListener commandListener;
	Vector items = new Vector(); // коллекция команд диалога
	/** сообщение, отображаемое в диалоге. */
	String text;
	private ActionKind style;
	/**
	 * Static, so all instances share it, and each first show replaces it with a handler for that
	 * panel.
	 */
	private static Handler handler;
	
	/** изображение, отображаемое в диалоге. */
	Image image;

	/** команда OK. */
	private static final Command okCommand = new Command("OK", 4, 0);

	/**
	 * Конструктор.
	 * @param pTitle заголовок диалога
	 */
	public DisplayHost(final String pTitle) {
		this(pTitle, (byte)0);
	}
	private DisplayHost(final String pTitle, byte inClass) {
		title = pTitle;
		timeout = 2000;
		text = null;
		style = null;
		image = null;
		// Does nothing until some show call has created the handler.
		notifyHandler();
		
		if (dialog != null) {
			dialog.updatePicture(image);
		}
	}
	
	private static void notifyHandler() {
		if (handler != null) handler.sendEmptyMessage(3145729);
	}
	
	/**
	 * Показать диалог, если не был показан ранее.
	 *
	 */
	final public void show() {
		// The first call builds the dialog from the current fields; later calls only ask the
		// handler to refresh it.
		if (dialog == null) {
			AppContextHolder.prepareLooper();
			dialog = new CommandDialog(title, text, image, style, this);
			dialog.setItems(items);
			dialog.setTimeout(timeout);
			CommandDialog.setCurrentScreen(returnScreen);
			CommandDialog.prepare();
			dialog.setListener(commandListener);
			handler = new MainHandler(this);
		} else {
			notifyHandler();
		}
		// Runs on every call, so commands added after the first show are tagged with this panel
		// too; null entries are skipped.
		for (final Object i : items) {
			final Command item = (Command) i;
			if (item != null) item.tag = this;
		}
		
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Установить текст.
	 * @param pText текст
	 */
	public final void setText(final String pText) {
		text = pText;
		notifyHandler();
	}

	/**
	 * Определить слушателя событий (изменения состояния в списке).
	 * @param value класс прослушивания или null
	 */
	final void attach(Displayable value) {
		if (value != null)		// null игнорируется
			returnScreen = value;
	}
	public final void resetTimeout() {
		synchronized (Display.displayLock) {
			timeout = 2000;
		}
		if (handler != null) handler.sendEmptyMessage(3149824);
	}
	public final void setTitle(final String newTitle) {
		title = newTitle;
		notifyHandler();
	}
	@Override
	final public Vector getItems() {
		// Returns the live vector, so changes made through it reach the dialog.
		return items;
	}
	@Override
	final public CommandListener getMenu() {
		return commandListener;
	}


	@Override
	final public View getView() {
		return null;
	}


	@Override
	public final void dismiss() {
		// Does nothing before show has created the dialog.
		if (dialog != null) dialog.dismiss();
	}
}
