package net.dx.views.listener;

/**
 * Marks the object that a user grid (UserAdapter) reports to; the send dialog's builder is one.
 */
public interface UserItemListener {
}
