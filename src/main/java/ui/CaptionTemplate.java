package ui;

/**
 * What a form can be given with Form.setTemplate to fill its caption panel (the "up" area) when
 * the panel has no text of its own. Form.render hands it the panel's rectangle.
 */
public interface CaptionTemplate {
}
