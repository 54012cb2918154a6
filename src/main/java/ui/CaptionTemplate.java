package ui;

/**
 * What a form can be given with Form.setTemplate to fill its caption panel (the "up" area) when
 * the panel has no text of its own; copyFrom passes it on to the form that takes the content.
 */
public interface CaptionTemplate {
}
