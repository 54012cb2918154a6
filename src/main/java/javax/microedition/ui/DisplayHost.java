package javax.microedition.ui;

import android.os.Handler;
import android.view.View;
import java.util.Vector;
import javax.microedition.AppContextHolder;

/**
 * Модальная панель с заголовком, текстом и командами.
 */

public final class DisplayHost implements ModalPanel {
	Ticker screen;
	Displayable listener;
	CommandDialog dialog;
	String title;
	int timeout;
	CommandListener owner;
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
	Image model;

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
		model = null;
		// Does nothing until some show call has created the handler.
		notifyHandler();
		
		if (dialog != null) {
			dialog.updatePicture(model);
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
			dialog = new CommandDialog(title, text, model, style, this);
			dialog.setItems(items);
			dialog.setTimeout(timeout);
			CommandDialog.setCurrentScreen(listener);
			CommandDialog.prepare();
			dialog.setListener(owner);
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
			listener = value;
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
		return owner;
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
