/*
 * Routes four dialog results (a message, a selection result, a positive and a negative answer) to
 * every hook name that stands for each one, in the order written. Overriding two names for one
 * event runs both, and overriding one of the four entry methods itself stops its hand-on.
 */
package app.util;

import app.model.Organization;

/**
 * Result hooks for dialogs; UpdateChecker acts only on onPositive.
 * MessageDialog reports through the first four methods. Implementations name their hooks in
 * several ways, so each of the four hands on to the other names it stands for, which do nothing
 * unless overridden.
 */
public interface UpdateDialogCallback
{
    /**
     * All seven text hooks receive the same label, one after another; overriding an earlier one
     * does not skip the later ones.
     */
    public default void onMessage(CharSequence label) {
        onInput(label); onTextInput(label); onTextEntered(label); onInputEntered(label);
        onTextChanged(label); onTextUrlClick(label); updateMessage(label);
    }
    /**
     * The onPositiveButtonClick called here is the four-argument overload, separate from the
     * no-argument one that onPositive calls.
     */
    public default void onResult(int resCode, String resultMessage, String featureCode, Organization org) {
        onItemSelected(resCode, resultMessage, featureCode, org); onUpdateSelected(resCode, resultMessage, featureCode, org);
        onPositiveButtonClick(resCode, resultMessage, featureCode, org); onInstallClick(resCode, resultMessage, featureCode, org);
    }
    /**
     * onDialogInit runs last on a positive answer, after the three click hooks.
     */
    public default void onPositive() {
        onPositiveClick(); onConfirm(); onPositiveButtonClick(); onDialogInit();
    }
    /**
     * onDismiss is reached only through onNegative, so a positive answer never calls it.
     */
    public default void onNegative() {
        onNegativeClick(); onCancel(); onDismiss(); onNegativeButtonClick(); onDontInstallClick();
    }

    default void onInput(CharSequence input) { }
    default void onTextInput(CharSequence input) { }
    default void onTextEntered(CharSequence input) { }
    default void onInputEntered(CharSequence input) { }
    default void onTextChanged(CharSequence input) { }
    default void onTextUrlClick(CharSequence input) { }
    default void updateMessage(CharSequence input) { }
    default void onItemSelected(int position, String selectData, String selectDataUrl, Organization organization) { }
    default void onUpdateSelected(int position, String selectData, String selectDataUrl, Organization organization) { }
    default void onPositiveButtonClick(int position, String selectData, String selectDataUrl, Organization organization) { }
    default void onInstallClick(int position, String selectData, String selectDataUrl, Organization organization) { }
    default void onPositiveClick() { }
    default void onConfirm() { }
    default void onPositiveButtonClick() { }
    default void onDialogInit() { }
    default void onNegativeClick() { }
    default void onCancel() { }
    default void onDismiss() { }
    default void onNegativeButtonClick() { }
    default void onDontInstallClick() { }
}
