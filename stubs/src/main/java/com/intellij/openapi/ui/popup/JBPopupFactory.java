/*
 * Stand-in for the platform class com.intellij.openapi.ui.popup.JBPopupFactory, for running the
 * plug-in without the IDE. Creates action list popups and message balloons.
 */
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.MessageType;

import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The factory of popups. */
public final class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  /** How the user picks an item of an action popup: by mnemonic or by typing part of its text. */
  public enum ActionSelectionAid { MNEMONICS, SPEEDSEARCH }

  private JBPopupFactory() {
  }

  public static @NotNull JBPopupFactory getInstance() {
    return INSTANCE;
  }

  /** A popup of {@code group}'s actions, updated in {@code context}; disabled ones only with {@code showDisabledActions}. */
  public @NotNull ListPopup createActionGroupPopup(@NotNull String title, @NotNull ActionGroup group,
                                                  @NotNull DataContext context, @NotNull ActionSelectionAid aid,
                                                  boolean showDisabledActions) {
    return new ListPopup(title, group, context, aid == ActionSelectionAid.SPEEDSEARCH, showDisabledActions);
  }

  /** A balloon showing {@code html} in the colours of {@code type}; {@code listener} hears its links. */
  public @NotNull BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String html, @NotNull MessageType type,
                                                             @Nullable HyperlinkListener listener) {
    return new BalloonBuilder(html, type, listener);
  }
}
