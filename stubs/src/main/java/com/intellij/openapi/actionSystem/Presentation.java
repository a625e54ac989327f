/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.Presentation, for running the
 * plug-in without the IDE. How an action shows: text (with its mnemonic), description, icon,
 * enabled and visible state, the selected state of a toggle and whether a popup stays open after
 * it. Texts may be suppliers, read each time, so a change of language shows at once. Each update
 * works on a copy of the action's template presentation.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.text.TextWithMnemonic;

import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The look and state of an action in one place. */
public final class Presentation implements Cloneable {
  private Supplier<String> text = () -> null;
  private boolean textMayContainMnemonic = true;
  private Supplier<String> description = () -> null;
  private Icon icon;
  private boolean enabled = true;
  private boolean visible = true;
  private boolean selected;
  private KeepPopupOnPerform keepPopupOnPerform = KeepPopupOnPerform.Never;

  public Presentation() {
  }

  /** The text without its mnemonic marker, or null. */
  public @Nullable String getText() {
    String value = text.get();
    return value == null || !textMayContainMnemonic ? value : TextWithMnemonic.parse(value).getText();
  }

  /** The text with its mnemonic position, or null when there is no text or it is shown literally. */
  public @Nullable TextWithMnemonic getTextWithMnemonic() {
    String value = text.get();
    return value == null || !textMayContainMnemonic ? null : TextWithMnemonic.parse(value);
  }

  /** Sets the text; a '&' or '_' in it marks the mnemonic. */
  public void setText(@Nullable String text) {
    setText(text, true);
  }

  /** Sets the text; with {@code mayContainMnemonic} false the text is shown literally. */
  public void setText(@Nullable String text, boolean mayContainMnemonic) {
    this.text = () -> text;
    this.textMayContainMnemonic = mayContainMnemonic;
  }

  /** Sets the text as a supplier read each time the text is shown. */
  public void setText(@NotNull Supplier<String> text) {
    this.text = text;
    this.textMayContainMnemonic = true;
  }

  public @Nullable String getDescription() {
    return description.get();
  }

  public void setDescription(@Nullable String description) {
    this.description = () -> description;
  }

  public void setDescription(@NotNull Supplier<String> description) {
    this.description = description;
  }

  public @Nullable Icon getIcon() {
    return icon;
  }

  public void setIcon(@Nullable Icon icon) {
    this.icon = icon;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** Whether a toggle action is on; set by ToggleAction's update. */
  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public @NotNull KeepPopupOnPerform getKeepPopupOnPerform() {
    return keepPopupOnPerform;
  }

  public void setKeepPopupOnPerform(@NotNull KeepPopupOnPerform keepPopupOnPerform) {
    this.keepPopupOnPerform = keepPopupOnPerform;
  }

  @Override
  public @NotNull Presentation clone() {
    try {
      return (Presentation) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
