package net.quarafen.ida_step;

/**
 * The plug-in's own list of recently opened editors (the File menu's recent files). The
 * workbench's history class keeps the list, its order and size, and its memento.
 */
public class EditorHistory extends org.eclipse.ui.internal.EditorHistory {
}
